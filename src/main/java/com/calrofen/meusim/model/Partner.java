package com.calrofen.meusim.model;

/**
 * A partner of the app in the city, shown with its logo.
 */
public class Partner {

	private String Nome;
	private String Descricao;
	private String UrlImage;

	public String getNome() {
		return Nome;
	}

	public String getDescricao() {
		return Descricao;
	}

	public String getUrlImage() {
		return UrlImage;
	}
}
