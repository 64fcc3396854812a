// Stand-in for Google Maps' PolylineOptions: the points, colour and width of a line added to a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private int color = 0xff000000;
	private float width = 10;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
