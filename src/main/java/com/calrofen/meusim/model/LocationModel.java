package com.calrofen.meusim.model;

import java.io.Serializable;

/**
 * The device's last known position, kept under "location" in the "data" file.
 */
public class LocationModel implements Serializable {

	private double lat;
	private double lng;

	public LocationModel(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
