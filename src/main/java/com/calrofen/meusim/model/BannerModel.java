package com.calrofen.meusim.model;

import java.io.Serializable;

/**
 * A banner of the slideshow: its image, the link it opens and how many seconds it shows.
 */
public class BannerModel implements Serializable {

	private int TempoVisualizacao;
	private String URL;
	private String UrlImage;

	public int getTempoVisualizacao() {
		return TempoVisualizacao;
	}

	public void setTempoVisualizacao(int tempoVisualizacao) {
		TempoVisualizacao = tempoVisualizacao;
	}

	public String getUrl() {
		return URL;
	}

	public void setUrl(String url) {
		URL = url;
	}

	public String getUrlImage() {
		return UrlImage;
	}

	public void setUrlImage(String urlImage) {
		UrlImage = urlImage;
	}
}
