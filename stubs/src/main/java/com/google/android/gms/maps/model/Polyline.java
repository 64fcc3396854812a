// Stand-in for Google Maps' Polyline: a line on a GoogleMap, held by a View tagged with this Polyline in the map's view.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}
}
