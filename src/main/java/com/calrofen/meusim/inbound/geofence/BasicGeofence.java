package com.calrofen.meusim.inbound.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A circular fence that never expires, turned into a Location Services Geofence on demand. The
 * name is not kept: the request id identifies the fence.
 */
public class BasicGeofence {

	private String id;
	private double lat;
	private double lon;
	private double radius;
	private int transitions;

	public BasicGeofence(String id, String name, double lat, double lon, double radius, int transitions) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.radius = radius;
		this.transitions = transitions;
	}

	public String getId() {
		return id;
	}

	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(id)
				.setCircularRegion(lat, lon, (float) radius)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setTransitionTypes(transitions)
				.build();
	}
}
