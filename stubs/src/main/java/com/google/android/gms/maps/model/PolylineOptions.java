// Stand-in for Google Maps' PolylineOptions: the points of a line added to a GoogleMap (colour and width are not kept).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
