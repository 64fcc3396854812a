// Stand-in for Google Play services' LocationClient (2013 API): location from the platform LocationManager, geofences watched on its fixes.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationClient implements GooglePlayServicesClient {

	/** Extras of a geofence transition Intent: error code (int), transition (int), request ids (String[]). */
	private static final String EXTRA_ERROR = "gms_error_code";
	private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	private final Context context;
	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
	private final Map<String, PendingIntent> geofenceIntents = new HashMap<String, PendingIntent>();
	private final Set<String> inside = new HashSet<String>();
	private boolean watching;

	private final android.location.LocationListener geofenceWatcher = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (Geofence g : new ArrayList<Geofence>(geofences.values())) {
				if (SystemClock.elapsedRealtime() > g.expiresAt) {
					continue;
				}
				float[] distance = new float[1];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.latitude, g.longitude, distance);
				boolean in = distance[0] <= g.radius;
				if (in == inside.contains(g.requestId)) {
					continue;
				}
				int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				if (in) {
					inside.add(g.requestId);
				} else {
					inside.remove(g.requestId);
				}
				if ((g.transitionTypes & transition) != 0) {
					Intent fill = new Intent().putExtra(EXTRA_TRANSITION, transition)
							.putExtra(EXTRA_GEOFENCE_IDS, new String[] { g.requestId });
					try {
						geofenceIntents.get(g.requestId).send(context, 0, fill);
					} catch (PendingIntent.CanceledException e) {
						geofences.remove(g.requestId);
					}
				}
			}
		}
	};

	/**
	 * The failure listener is ignored: connect() always succeeds here, while Play services calls
	 * onConnectionFailed when it cannot connect.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = connectionCallbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener l : listeners.values()) {
			manager.removeUpdates(l);
		}
		listeners.clear();
	}

	public Location getLastLocation() {
		// Returns any GPS fix, even a stale one, before network; Play services gives its freshest
		// fused location.
		Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener l = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		removeLocationUpdates(listener);
		listeners.put(listener, l);
		// Only the interval is used, and updates go to the main looper rather than the caller's
		// looper.
		requestPlatformUpdates(request.getInterval(), l);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener l = listeners.remove(listener);
		if (l != null) {
			manager.removeUpdates(l);
		}
	}

	public void addGeofences(List<Geofence> fences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		String[] ids = new String[fences.size()];
		for (int i = 0; i < ids.length; i++) {
			Geofence g = fences.get(i);
			ids[i] = g.requestId;
			geofences.put(g.requestId, g);
			geofenceIntents.put(g.requestId, pendingIntent);
			inside.remove(g.requestId);
		}
		if (!watching) {
			watching = true;
			requestPlatformUpdates(0, geofenceWatcher);
		}
		// Always succeeds at once, with no geofence limit; Play services answers later and may
		// report an error code.
		listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
	}

	private void requestPlatformUpdates(long interval, android.location.LocationListener l) {
		for (String provider : PROVIDERS) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, interval, 0, l, Looper.getMainLooper());
			}
		}
	}

	/**
	 * The stub never adds this extra to the intents it sends.
	 */
	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> result = new ArrayList<Geofence>();
		for (String id : ids) {
			result.add(new Geofence.Builder().setRequestId(id).build());
		}
		return result;
	}
}
