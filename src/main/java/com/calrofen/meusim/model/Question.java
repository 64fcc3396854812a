/*
 * A read-only Serializable survey entry with an ID and a description, both Strings.
 */
package com.calrofen.meusim.model;

import java.io.Serializable;

/**
 * A survey of the city.
 */
public class Question implements Serializable {

	private String ID;
	private String Descricao;

	public String getID() {
		return ID;
	}

	public String getDescricao() {
		return Descricao;
	}
}
