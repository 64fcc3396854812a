/*
 * Handles geofence transition intents from Location Services on the IntentService worker thread.
 * An error intent only has its code logged. Otherwise the first triggering geofence and the
 * transition type go to sendNotification. That method records the fence's request id, creates a
 * VolleyConnection that reports back to this service, and logs whether the fence was entered,
 * exited or dwelled in. Results that arrive through inboundProcessFinish are logged, and those
 * reporting an error are counted.
 */
package com.calrofen.meusim.inbound.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.calrofen.meusim.server.OnInboundTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;

import java.util.List;
import java.util.Map;

public class GeofenceActionService extends IntentService implements OnInboundTaskCompleted {
    private static final String LOG_TAG = "GeofenceActionService";
    private String id;
    private static String CONN_FENCES = "fences";
    private VolleyConnection conn;


    public GeofenceActionService() {
        super("GeofenceActionService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LocationClient.hasError(intent)) {
            int errorCode = LocationClient.getErrorCode(intent);
            Log.e(LOG_TAG, "Location Services error: " + errorCode);
        } else {
            List<Geofence> fencesList = LocationClient.getTriggeringGeofences(intent);
            int transitionType = LocationClient.getGeofenceTransition(intent);


            // Only the first triggering geofence is handled; any others in the same event get no
            // processing.
            sendNotification(transitionType, fencesList.get(0));

        }
    }

    private int errorCount = 0;

    private void sendNotification(int transitionType, Geofence geofence) {
        id = geofence.getRequestId();
        conn=new VolleyConnection(getBaseContext());
        // Makes this service the inbound delegate, so the connection's results come back through
        // inboundProcessFinish.
        conn.delegateInbound = this;

        String transitionDetails = null;

        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionDetails = "Entered " + geofence.getRequestId();
                Log.d(LOG_TAG, "Received geofence ENTER event");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionDetails = "Exited " + geofence.getRequestId();
                Log.d(LOG_TAG, "Received geofence EXIT event");
                break;

            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transitionDetails = "Dwelled in " + geofence.getRequestId();
                Log.d(LOG_TAG, "Received geofence DWELL event");
                break;
        }

        Log.d("TAG", transitionDetails);
    }

    @Override
    public void inboundProcessFinish(Map<String, Object> output) {

        Log.d("teste", "retorno: "+output);
        // The count grows only while it is at most 2, so it stops at 3: successive errors take it
        // 0, 1, 2, 3, and any further errors leave it at 3.
        if("erro".equals(output.get("retorno")) && errorCount <= 2){
            errorCount++;
        }
    }
}
