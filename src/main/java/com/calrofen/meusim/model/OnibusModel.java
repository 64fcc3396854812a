package com.calrofen.meusim.model;

import java.io.Serializable;

/**
 * A bus departure or passage at a stop: id is the stop, horario "HH:mm:ss", nolocal "1" when the
 * bus position is known.
 */
public class OnibusModel implements Serializable {

	private String coditi;
	private String id;
	private String horario;
	private String carro;
	private String bandeira;
	private String lat;
	private String lon;
	private String nolocal;

	public String getCoditi() {
		return coditi;
	}

	public String getId() {
		return id;
	}

	public String getHorario() {
		return horario;
	}

	public String getCarro() {
		return carro;
	}

	public String getBandeira() {
		return bandeira;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getNolocal() {
		return nolocal;
	}
}
