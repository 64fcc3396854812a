/*
 * An ORMLite row of the "ponto" table, keyed by id, that also carries non-persisted data.
 * itinerarios arrives from the backend and has no setter. itinerariosPersist is a separate list
 * that callers set themselves. onibus, busDist and onRoute describe live bus state that is lost
 * when the object is reloaded from the table. Coordinates are kept as Strings and must be parsed
 * before any distance maths.
 */
package com.calrofen.meusim.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * A bus stop. The backend sends it with its itineraries; distance is the stored distance to the
 * user, busDist and onibus are filled on screen.
 */
@DatabaseTable(tableName = "ponto")
public class PontoModel implements Serializable {

	/**
	 * Primary key taken as given, so saving a stop whose id already exists refers to the same row.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String codponto;
	@DatabaseField
	private String endereco;
	@DatabaseField
	private String referencia;
	/**
	 * lat and lon are text as received, so callers parse them to double before building map
	 * positions.
	 */
	@DatabaseField
	private String lat;
	@DatabaseField
	private String lon;
	@DatabaseField(columnName = "cidade_id")
	private String cityID;
	/**
	 * A stored double, so it keeps the last computed value until setDistance is called again.
	 */
	@DatabaseField
	private double distance;
	@DatabaseField
	private boolean favorite;
	/**
	 * Not a column and has no setter in this class; it is filled only when the object is
	 * deserialized.
	 */
	private List<ItinerarioModel> itinerarios;
	/**
	 * Kept apart from itinerarios so code can hold the itineraries meant for saving without
	 * touching the received list.
	 */
	private List<ItinerarioModel> itinerariosPersist;
	/**
	 * The bus matched to this stop on screen; it is not persisted and stays null until setOnibus
	 * is called.
	 */
	private OnibusModel onibus;
	private double busDist;
	/**
	 * Transient flag, false by default, that callers set through setOnRoute.
	 */
	private boolean onRoute;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCodponto() {
		return codponto;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getReferencia() {
		return referencia;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getCityID() {
		return cityID;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public List<ItinerarioModel> getItinerarios() {
		return itinerarios;
	}

	public List<ItinerarioModel> getItinerariosPersist() {
		return itinerariosPersist;
	}

	public void setItinerariosPersist(List<ItinerarioModel> itinerariosPersist) {
		this.itinerariosPersist = itinerariosPersist;
	}

	public OnibusModel getOnibus() {
		return onibus;
	}

	public void setOnibus(OnibusModel onibus) {
		this.onibus = onibus;
	}

	public double getBusDist() {
		return busDist;
	}

	public void setBusDist(double busDist) {
		this.busDist = busDist;
	}

	public boolean isOnRoute() {
		return onRoute;
	}

	public void setOnRoute(boolean onRoute) {
		this.onRoute = onRoute;
	}
}
