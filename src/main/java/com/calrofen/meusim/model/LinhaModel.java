/*
 * An ORMLite row of the "linha" table. codlinha is the primary key, and its getters expose the
 * backend's values read-only. Only the city id and the favorite flag can be changed, by setters.
 */
package com.calrofen.meusim.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A bus line of a city; codlinha, linha and nome come from the backend.
 */
@DatabaseTable(tableName = "linha")
public class LinhaModel implements Serializable {

	/**
	 * Primary key taken as given, so a second line with the same codlinha refers to the same row.
	 */
	@DatabaseField(id = true)
	private String codlinha;
	@DatabaseField
	private String linha;
	@DatabaseField
	private String nome;
	@DatabaseField(columnName = "cidade_id")
	private String cityID;
	/**
	 * Stored with the line, so a favorite mark persists only once the row is saved after
	 * setFavorite.
	 */
	@DatabaseField
	private boolean favorite;

	public String getCodlinha() {
		return codlinha;
	}

	public String getLinha() {
		return linha;
	}

	public String getNome() {
		return nome;
	}

	public String getCityID() {
		return cityID;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
