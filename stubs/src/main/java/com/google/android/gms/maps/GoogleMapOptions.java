// Stand-in for Google Maps' GoogleMapOptions: options of a map view.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	private boolean zOrderOnTop;

	public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
		this.zOrderOnTop = zOrderOnTop;
		return this;
	}

	public boolean getZOrderOnTop() {
		return zOrderOnTop;
	}
}
