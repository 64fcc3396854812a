package com.calrofen.meusim.inbound.geofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.List;

/**
 * Controlador de geofence: constrói os geofences e recebe os resultados de adição e remoção.
 */
public interface IGeofenceManager extends LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {

    List<Geofence> buildGeofences();

    /**
     * In GeofenceManager, ids come in the same order as buildGeofences, one per geofence.
     */
    List<String> getGeofenceIds();

}
