package com.calrofen.meusim.inbound;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.calrofen.meusim.inbound.geofence.GeofenceActionService;
import com.calrofen.meusim.inbound.geofence.GeofenceManager;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.util.FilesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the device location under "location" in the "data" file while it runs, and registers the
 * stored "fences" as geofences whose transitions go to GeofenceActionService.
 */
public class LocationBackgroundService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	private LocationClient locationClient;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (locationClient == null) {
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (locationClient != null)
			locationClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Map<String, Object> file = saveLocation(locationClient.getLastLocation());
		locationClient.requestLocationUpdates(LocationRequest.create(), this);

		if (file != null && file.get("fences") != null) {
			GeofenceManager manager = new GeofenceManager(this);
			List<Geofence> geofences = manager.buildGeofences();
			PendingIntent intent = PendingIntent.getService(this, 0, new Intent(this, GeofenceActionService.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			locationClient.addGeofences(geofences, intent, manager);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		saveLocation(location);
	}

	private Map<String, Object> saveLocation(Location location) {
		Map<String, Object> file = (Map<String, Object>) FilesUtil.readFile("data", this);
		if (location != null) {
			if (file == null)
				file = new HashMap<String, Object>();
			file.put("location", new LocationModel(location.getLatitude(), location.getLongitude()));
			FilesUtil.writeFile(this, "data", file);
		}
		return file;
	}

	@Override
	public void onDisconnected() {
		locationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("LocationBackgroundService", "Location Services connection failed: " + result);
	}
}
