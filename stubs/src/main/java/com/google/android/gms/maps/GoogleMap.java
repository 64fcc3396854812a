// Stand-in for Google Maps' GoogleMap: keeps the camera and renders markers, polylines and the info window as child views (tagged with their Marker/Polyline) of the map fragment's FrameLayout.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final FrameLayout view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private Marker infoWindowMarker;

	GoogleMap(FrameLayout view) {
		this.view = view;
	}

	/**
	 * The type is ignored in this stub, while Google Maps switches the base map to it.
	 */
	public void setMapType(int type) {
	}

	public Marker addMarker(MarkerOptions options) {
		ImageView icon = new ImageView(view.getContext());
		if (options.getIcon() != null) {
			icon.setImageResource(options.getIcon().getResourceId());
		}
		final Marker marker = new Marker(this, options);
		icon.setTag(marker);
		icon.setContentDescription(options.getTitle());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
			}
		});
		view.addView(icon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		View line = new View(view.getContext());
		line.setTag(polyline);
		// This stub draws no line: the zero-size View only carries the Polyline as its tag, while
		// Google Maps draws it.
		view.addView(line, 0, 0);
		return polyline;
	}

	/** Used by Marker.showInfoWindow: closes any other info window and shows this marker's; tapping it reports an info window click. */
	public View openInfoWindow(final Marker marker) {
		if (infoWindowMarker != null && infoWindowMarker != marker) {
			infoWindowMarker.hideInfoWindow();
		}
		infoWindowMarker = marker;
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		// When the adapter gives no view, Google Maps' default window shows both title and
		// snippet, but this stub shows only the title; contents from getInfoContents also become
		// the whole window here, without the frame Google Maps puts round them.
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getTitle());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		view.addView(window);
		return window;
	}

	public void clear() {
		if (infoWindowMarker != null) {
			infoWindowMarker.hideInfoWindow();
			infoWindowMarker = null;
		}
		view.removeAllViews();
	}

	/** Sets the camera; the OnCameraChangeListener is told afterwards, from the main looper. */
	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.cameraChangeListener = listener;
	}
}
