/*
 * Maps one row of the "evento" table through ORMLite and also travels between screens as a
 * Serializable extra. It holds only fields with plain getters and setters, with no checks or
 * conversions.
 */
package com.calrofen.meusim.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An event of the city's cultural agenda; start and end are kept as epoch milliseconds.
 */
@DatabaseTable(tableName = "evento")
public class Event implements Serializable {

	/**
	 * ID is the primary key exactly as set, not generated, so two events with the same ID map to
	 * one row.
	 */
	@DatabaseField(id = true)
	private String ID;
	/**
	 * Column cidade_id ties the event to a city, with the id kept as a String.
	 */
	@DatabaseField(columnName = "cidade_id")
	private String IDCidade;
	@DatabaseField
	private String TituloEvento;
	/**
	 * EventContentActivity turns this value into a Date with new Date(...), so a value given in
	 * seconds would show a day in January 1970.
	 */
	@DatabaseField(columnName = "data_inicial")
	private long DataInicial;
	@DatabaseField(columnName = "data_final")
	private long DataFinal;
	@DatabaseField
	private String Local;
	@DatabaseField
	private String ObsLocal;
	@DatabaseField
	private String Sala;
	@DatabaseField
	private String DescricaoEvento;
	@DatabaseField
	private String Duracao;
	@DatabaseField
	private String Horario;
	@DatabaseField
	private String DiaSemana;
	@DatabaseField
	private String UrlImage;
	@DatabaseField
	private String UrlThumnail;
	/**
	 * Shown as plain text in the detail screen, not as a clickable link.
	 */
	@DatabaseField
	private String URLLink;
	/**
	 * favorite is a stored column, so a change made through setFavorite lasts only if the row is
	 * saved again afterwards.
	 */
	@DatabaseField
	private boolean favorite;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getIDCidade() {
		return IDCidade;
	}

	public void setIDCidade(String IDCidade) {
		this.IDCidade = IDCidade;
	}

	public String getTituloEvento() {
		return TituloEvento;
	}

	public void setTituloEvento(String tituloEvento) {
		TituloEvento = tituloEvento;
	}

	public long getDataInicial() {
		return DataInicial;
	}

	public void setDataInicial(long dataInicial) {
		DataInicial = dataInicial;
	}

	public long getDataFinal() {
		return DataFinal;
	}

	public void setDataFinal(long dataFinal) {
		DataFinal = dataFinal;
	}

	public String getLocal() {
		return Local;
	}

	public void setLocal(String local) {
		Local = local;
	}

	public String getObsLocal() {
		return ObsLocal;
	}

	public void setObsLocal(String obsLocal) {
		ObsLocal = obsLocal;
	}

	public String getSala() {
		return Sala;
	}

	public void setSala(String sala) {
		Sala = sala;
	}

	public String getDescricaoEvento() {
		return DescricaoEvento;
	}

	public void setDescricaoEvento(String descricaoEvento) {
		DescricaoEvento = descricaoEvento;
	}

	public String getDuracao() {
		return Duracao;
	}

	public void setDuracao(String duracao) {
		Duracao = duracao;
	}

	public String getHorario() {
		return Horario;
	}

	public void setHorario(String horario) {
		Horario = horario;
	}

	public String getDiaSemana() {
		return DiaSemana;
	}

	public void setDiaSemana(String diaSemana) {
		DiaSemana = diaSemana;
	}

	public String getUrlImage() {
		return UrlImage;
	}

	public void setUrlImage(String urlImage) {
		UrlImage = urlImage;
	}

	public String getUrlThumnail() {
		return UrlThumnail;
	}

	public void setUrlThumnail(String urlThumnail) {
		UrlThumnail = urlThumnail;
	}

	public String getURLLink() {
		return URLLink;
	}

	public void setURLLink(String URLLink) {
		this.URLLink = URLLink;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
