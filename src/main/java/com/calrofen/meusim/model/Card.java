package com.calrofen.meusim.model;

import java.io.Serializable;

/**
 * A transit card of the logged-in holder, with the credentials used to ask for its statement.
 */
public class Card implements Serializable {

	public static final String CONST_ESPECIE_CIDADAO = "1";
	public static final String CONST_ESPECIE_TRANSP = "2";

	private String Numero;
	private String PAN;
	private String Saldo;
	private String CodEspecie;
	private String login;
	private String CPF;
	private String password;

	public String getNumero() {
		return Numero;
	}

	public void setNumero(String numero) {
		Numero = numero;
	}

	public String getPAN() {
		return PAN;
	}

	public void setPAN(String PAN) {
		this.PAN = PAN;
	}

	public String getSaldo() {
		return Saldo;
	}

	public void setSaldo(String saldo) {
		Saldo = saldo;
	}

	public String getCodEspecie() {
		return CodEspecie;
	}

	public void setCodEspecie(String codEspecie) {
		CodEspecie = codEspecie;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getCPF() {
		return CPF;
	}

	public void setCPF(String CPF) {
		this.CPF = CPF;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
