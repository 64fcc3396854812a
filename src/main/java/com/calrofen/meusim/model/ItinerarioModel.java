/*
 * An ORMLite entity whose backend shape and table shape differ. The backend fills coditi and
 * pontos, while codigo and points are the columns actually stored. No conversion happens in this
 * class, so callers must copy the values across through setCodigo and setPoints before saving, or
 * those columns stay null.
 */
package com.calrofen.meusim.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * An itinerary of a line. The backend sends coditi and the stop ids in pontos; the table keeps
 * them as codigo and the comma-joined "pontos" column, per stop (ponto_id) or per line (no stop).
 */
@DatabaseTable(tableName = "itinerario")
public class ItinerarioModel implements Serializable {

	/**
	 * generatedId means every new object saved gets a fresh row, so saving the same itinerary
	 * twice as new objects creates duplicates.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String codigo;
	/**
	 * Not a column: coditi is lost on save unless it has also been passed to setCodigo.
	 */
	private String coditi;
	@DatabaseField
	private String codlinha;
	@DatabaseField
	private String bandeira;
	@DatabaseField
	private String tipo;
	/**
	 * The list itself is never stored. Only its joined form, set through setPoints, reaches the
	 * pontos column.
	 */
	private List<String> pontos;
	@DatabaseField(columnName = "pontos")
	private String points;
	@DatabaseField
	private boolean favorite;
	@DatabaseField(columnName = "cidade_id")
	private String cityID;
	/**
	 * Left null for an itinerary stored per line, so queries for a stop's itineraries must filter
	 * on this column.
	 */
	@DatabaseField(columnName = "ponto_id")
	private String pontoID;
	/**
	 * In-memory link to a stop only; it is not persisted and is not restored when rows are loaded.
	 */
	private PontoModel ponto;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getCoditi() {
		return coditi;
	}

	public void setCoditi(String coditi) {
		this.coditi = coditi;
	}

	public String getCodlinha() {
		return codlinha;
	}

	public String getBandeira() {
		return bandeira;
	}

	public String getTipo() {
		return tipo;
	}

	public List<String> getPontos() {
		return pontos;
	}

	public void setPontos(List<String> pontos) {
		this.pontos = pontos;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public void setPontoID(String pontoID) {
		this.pontoID = pontoID;
	}

	public void setPonto(PontoModel ponto) {
		this.ponto = ponto;
	}
}
