// Stand-in for Google Maps' GoogleMapOptions: options of a map view.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
		return this;
	}
}
