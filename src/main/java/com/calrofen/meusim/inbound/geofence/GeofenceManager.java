/*
 * Turns the fence records stored in the app's "data" file into geofences for Location Services.
 * The constructor loads them once into a list of BasicGeofence, each set to fire on enter, exit
 * and dwell. buildGeofences and getGeofenceIds then produce fresh lists of Geofence objects and
 * request ids from that list, in the same order. The add and remove result callbacks only log the
 * status and the ids involved, and change no state.
 */
package com.calrofen.meusim.inbound.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationStatusCodes;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.model.FenceModel;
import com.calrofen.meusim.util.FilesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Controlador de Geofence.
 * Obtem dados de uma lista de Geofence e configura os geofences engine. Também cria as transições
 */
public class GeofenceManager implements IGeofenceManager {

    /**
     * Filled once by the constructor; later changes to the stored file are not picked up until a
     * new manager is built.
     */
    List<BasicGeofence> basicGeofences;
    /**
     * Tag held for callers; nothing else in this class reads it.
     */
    private String geofenceTag = "";

    private Context ctx;

    public GeofenceManager(Context ctx) {
        this.ctx = ctx;
        fillList();
    }

    public String getGeofenceTag() {
        return geofenceTag;
    }

    public void setGeofenceTag(String newTag) {
        this.geofenceTag = newTag;
    }

    private void fillList() {
        basicGeofences = new ArrayList<BasicGeofence>();
        // The file is read through the application-wide MeuSimApp.ctx, and its content is cast
        // unchecked to a map keyed by string.
        Map<String, Object> fileData = (Map<String, Object>)FilesUtil.readFile("data", MeuSimApp.ctx);
        // Without the file or a "fences" entry the list stays empty, and buildGeofences and
        // getGeofenceIds return empty lists.
        if(fileData != null && fileData.get("fences") != null) {
            List<FenceModel.FenceResource> fences = (List<FenceModel.FenceResource>) fileData.get("fences");
            for (FenceModel.FenceResource fence : fences) {
                // Each fence keeps its _id as the request id and takes its centre from loc's lat
                // and lon; the three transition flags are ORed so one geofence reports entry, exit
                // and dwell.
                basicGeofences.add(new BasicGeofence(fence.get_id(), "", fence.getLoc().lat, fence.getLoc().lon, fence.getRadius(), Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL));
            }
            for (BasicGeofence b : basicGeofences) {
                Log.d("TAG", "ha" + b.getId());
            }
        }
    }

    /**
     * Retorna o geofence na posição i (começando em 1), ou null fora do intervalo.
     */
    public BasicGeofence get(int i){
        return i >= 1 && i <= basicGeofences.size() ? basicGeofences.get(i-1) : null;
    }

    /**
     * Constrói a lista de geofences disponiveis
     * @return List<Geofence> lista de geofences
     */
    @Override
    public List<Geofence> buildGeofences(){
        // Collections2.transform gives a lazy view that calls toGeofence on each read, so the
        // result is copied into an ArrayList to convert every fence once and detach it from
        // basicGeofences.
        Collection<Geofence> temp = Collections2.transform(basicGeofences, new Function<BasicGeofence, Geofence>() {
            @Override
            public Geofence apply(BasicGeofence input) {
                return input.toGeofence();
            }
        });
        List<Geofence> result = new ArrayList<Geofence>();
        result.addAll(temp);
        return result;
    }

    @Override
    public List<String> getGeofenceIds() {
        // Same lazy view and copy as buildGeofences, giving ids in the same order as the geofences
        // built there.
        Collection<String> temp = Collections2.transform(basicGeofences, new Function<BasicGeofence, String>() {
            @Override
            public String apply(BasicGeofence input) {
                return input.getId();
            }
        });
        List<String> result = new ArrayList<String>();
        result.addAll(temp);
        return result;
    }

    @Override
    public void onAddGeofencesResult(int statusCode,
                                     String[] geofenceRequestIds) {
        // Each known status code gets its own log message; any other code is logged with its
        // number.
        switch (statusCode) {
            case LocationStatusCodes.GEOFENCE_NOT_AVAILABLE:
                Log.d("Android Dev", "Unable to add geofences. Not available.");
                break;

            case LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                Log.d("Android Dev", "Unable to add geofences. Too many geofences. ");
                break;

            case LocationStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                Log.d("Android Dev", "Unable to add geofences. Too many intents.");
                break;

            case LocationStatusCodes.SUCCESS:
                Log.d("Android Dev", "Add geofences success. ");
                break;

            default:
                Log.d("Android Dev", "Add geofences error. (" + statusCode + ")");
        }
        // The request ids are logged whatever the status.
        Log.d("Android Dev", Arrays.toString(geofenceRequestIds));
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode,
                                                    String[] geofenceRequestIds) {
        switch (statusCode) {

            case LocationStatusCodes.SUCCESS:
                Log.d("Android Dev", "Remove geofences success. ");
                break;
            case LocationStatusCodes.GEOFENCE_NOT_AVAILABLE:
                Log.d("Android Dev", "Unable to remove geofences. Not available.");
                break;
            default:
                Log.d("Android Dev", "Remove geofences error. (" + statusCode + ")");
        }
        Log.d("Android Dev", Arrays.toString(geofenceRequestIds));
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode,
                                                       PendingIntent pendingIntent) {
        // Only the status code is logged; the pending intent is not used.
        Log.d("Android Dev", "Remove geofences pending intent result (" + statusCode + ")");
    }
}
