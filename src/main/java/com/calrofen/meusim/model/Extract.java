/*
 * Holds one statement line as three raw Strings: date, merchant and amount. No persistence
 * annotations and no parsing, so any arithmetic or date ordering needs conversion by the caller.
 */
package com.calrofen.meusim.model;

import java.io.Serializable;

/**
 * One transaction of a card statement.
 */
public class Extract implements Serializable {

	private String DataTransacao;
	private String Estabelecimento;
	private String Valor;

	public String getDataTransacao() {
		return DataTransacao;
	}

	public void setDataTransacao(String dataTransacao) {
		DataTransacao = dataTransacao;
	}

	public String getEstabelecimento() {
		return Estabelecimento;
	}

	public void setEstabelecimento(String estabelecimento) {
		Estabelecimento = estabelecimento;
	}

	public String getValor() {
		return Valor;
	}

	public void setValor(String valor) {
		Valor = valor;
	}
}
