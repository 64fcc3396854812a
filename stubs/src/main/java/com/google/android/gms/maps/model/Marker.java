// Stand-in for Google Maps' Marker: a marker on a GoogleMap, shown by an ImageView tagged with this Marker in the map's view.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final MarkerOptions options;
	private View infoWindow;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public void showInfoWindow() {
		hideInfoWindow();
		infoWindow = map.openInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
			infoWindow = null;
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindow != null;
	}
}
