package com.calrofen.meusim.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A city served by the app; the selected one ("selecionado") scopes the stored data.
 */
@DatabaseTable(tableName = "cidade")
public class City {

	@DatabaseField(id = true)
	private String ID;
	@DatabaseField
	private String Nome;
	@DatabaseField
	private double latitude;
	@DatabaseField
	private double longitude;
	@DatabaseField
	private String distance;
	@DatabaseField(columnName = "selecionado")
	private boolean selected;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setNome(String nome) {
		Nome = nome;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
