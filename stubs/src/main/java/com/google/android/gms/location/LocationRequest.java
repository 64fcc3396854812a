// Stand-in for Google Play services' LocationRequest: how often a LocationClient reports locations (one hour unless set).
package com.google.android.gms.location;

public final class LocationRequest {

	private long interval = 3600000L;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public long getInterval() {
		return interval;
	}
}
