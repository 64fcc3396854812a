/*
 * Draws a travel route on a Google map between an origin and a destination passed in the
 * activity's "places" extra. retriveRoute posts the coordinates to a route API, and processFinish
 * hands the reply to Route. Route either draws one direct path ("GoogleOrigemDestino") or three
 * parts: a path to a stop, the bus segments from "RotaUltran" with stop and bus markers, and a
 * path from a stop to the destination. configMap draws the paths from steps whose encoded
 * polylines decodePolyline expands, while insertPointMap draws the bus segments in colours
 * alternated by the shared flag field. The refresh menu item clears the map and repeats the
 * request.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.selrolin.fontify.CheckBox;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.OnibusModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.model.Steps;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.Alert;
import com.calrofen.meusim.util.FilesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesMapFragment extends Fragment implements OnTaskCompleted {

    private static final String TAG = PlacesMapFragment.class.getSimpleName();
    private GoogleMap map;
    private SharedPreferences sharedpreferences;
    private Marker marker;
    /**
     * Object map read from the "data" file, from which only the "location" entry is taken.
     */
    private Map file;
    private LocationModel mLocation;
    private ProgressDialog progressDialog;
    private SupportMapFragment mapFrag;
    private HashMap<String, Double> places;
    /**
     * Number of bus segments in the last route, passed to the Alert dialog.
     */
    private int lengthItinerary;
    private LayoutInflater inflate;
    /**
     * Chooses the colour of the next bus segment and is flipped after each one.
     */
    private boolean flag = true;
    /**
     * Whether the Alert opens by itself after a bus route, read from the "msg" preference with a
     * default of true.
     */
    private boolean showMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.activity_map, container, false);

        GoogleMapOptions options = new GoogleMapOptions();
        options.zOrderOnTop(true);

        sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        showMsg = sharedpreferences.getBoolean("msg", true);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        inflate = inflater;
        // The map lives in a child fragment of this one, and getMap hands back its GoogleMap
        // synchronously for use right away.
        mapFrag = ((SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.fragment_map));
        map = mapFrag.getMap();

        file = (Map) FilesUtil.readFile("data", MeuSimApp.ctx);
        mLocation = (LocationModel) file.get("location");

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        // A route is requested only when the activity was started with the "places" extra, so
        // otherwise the map stays empty.
        if (getActivity().getIntent().hasExtra("places")) {
            this.retriveRoute();
        }

        return rootView;
    }

    public void retriveRoute() {

        // The key names, including their mixed casing, must match those used when the extra was
        // filled.
        places = (HashMap<String, Double>) getActivity().getIntent().getSerializableExtra("places");

        JSONObject json = new JSONObject();
        try {
            json.put("latitude_origem", places.get("starLocation_Lat"));
            json.put("longitude_origem", places.get("starLocation_Lng"));
            json.put("latitude_destino", places.get("EndLocation_Lat"));
            json.put("longitude_destino", places.get("EndLocation_Lng"));

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        Map<String, String> post = new HashMap<String, String>();
        // The whole coordinate JSON travels as one form field named "dados".
        post.put("dados", json.toString());

        // processFinish dismisses this dialog on both success and error.
        this.progressDialog.show();

        VolleyConnection connection = new VolleyConnection(getActivity());
        connection.delegate = this;
        connection.connAdmin("https://api.example/api/comochegar", Request.Method.POST, post, null);
    }

    public void Route(String jsonResult) {

        try {
            JSONObject jsonObj = new JSONObject(jsonResult);

            if (jsonObj.has("GoogleOrigemDestino")) {

                // Each key holds a string that is parsed again as a JSON array. The "steps" of its
                // first object are mapped one by one into Steps with Gson.
                JSONArray resultStepsOrigem = new JSONArray(jsonObj.getString("GoogleOrigemDestino")).getJSONObject(0).getJSONArray("steps");
                List<Steps> stepsListOrigem = new ArrayList<Steps>();

                for (int i = 0; i < resultStepsOrigem.length(); i++) {
                    Steps s = new Gson().fromJson(resultStepsOrigem.get(i).toString(), Steps.class);
                    stepsListOrigem.add(s);
                }

                // Mode 2 marks both the start and the end of this single path.
                this.configMap(stepsListOrigem, 2);

            } else {

                JSONArray resultStepsOrigem = new JSONArray(jsonObj.getString("GoogleOrigemPonto")).getJSONObject(0).getJSONArray("steps");
                List<Steps> stepsListOrigem = new ArrayList<Steps>();

                for (int i = 0; i < resultStepsOrigem.length(); i++) {
                    Steps s = new Gson().fromJson(resultStepsOrigem.get(i).toString(), Steps.class);
                    stepsListOrigem.add(s);
                }

                // Mode 1 marks only the start, because the route continues by bus from the stop.
                this.configMap(stepsListOrigem, 1);

                // An array of arrays, in which each inner array is one bus segment given as an
                // ordered list of stops.
                JSONArray resultUltran = new JSONArray(jsonObj.getString("RotaUltran"));

                List<PontoModel> pontossss;
                // Reset so a refresh starts again from the first colour and a count of zero.
                lengthItinerary = 0;
                flag = true;
                for (int j = 0; j < resultUltran.length(); j++) {
                    pontossss = new ArrayList<>();
                    PontoModel p;
                    for (int i = 0; i < resultUltran.getJSONArray(j).length(); i++) {
                        p = new PontoModel();
                        // getString throws JSONException for a missing key, so a stop without any
                        // of these keys ends Route, keeping whatever was already drawn.
                        p.setId(resultUltran.getJSONArray(j).getJSONObject(i).getString("IDPonto"));
                        p.setEndereco(resultUltran.getJSONArray(j).getJSONObject(i).getString("Endereco"));
                        p.setLat(resultUltran.getJSONArray(j).getJSONObject(i).getString("Lat"));
                        p.setLon(resultUltran.getJSONArray(j).getJSONObject(i).getString("Lon"));
                        p.setOnRoute(resultUltran.getJSONArray(j).getJSONObject(i).optBoolean("onRoute", false));
                        p.setOnibus(new Gson().fromJson(resultUltran.getJSONArray(j).getJSONObject(i).getString("onibus"), OnibusModel.class));

                        pontossss.add(p);
                    }

                    insertPointMap(pontossss);
                    // Alternates colours by segment: with three segments, the first and third use
                    // line_map and the second uses line_map2.
                    flag = !flag;
                    lengthItinerary += 1;
                }

                // The segment count is shown automatically only when the "msg" preference allows
                // it.
                if(showMsg) {
                    final Alert alert = Alert.show(getActivity(), lengthItinerary);

                    alert.findViewById(R.id.fechar).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                }

                JSONArray resultSteps = new JSONArray(jsonObj.getString("GooglePontoDestino")).getJSONObject(0).getJSONArray("steps");
                List<Steps> stepsListDestino = new ArrayList<Steps>();

                for (int i = 0; i < resultSteps.length(); i++) {
                    Steps s = new Gson().fromJson(resultSteps.get(i).toString(), Steps.class);
                    stepsListDestino.add(s);
                }

                // Mode 0 marks only the end, which is the final destination. This configMap call
                // also runs last, so its camera move is the one that stays.
                this.configMap(stepsListDestino, 0);

            }

        } catch (JSONException e) {
            // Only JSON errors are caught here, and they are logged with whatever had already been
            // drawn left on the map.
            Log.e(TAG, "Cannot process JSON results", e);
        }

    }

    /**
     * Adds one marker per stop, coloured when onRoute and grey otherwise, with the bus forecast
     * time as its title when bus data exists. When getNolocal equals "1", it adds a bus marker at
     * the same spot stamped with the current time. It then joins the stops with one polyline.
     */
    public void insertPointMap(List<PontoModel> points) {


        List<LatLng> routeList = new ArrayList<LatLng>();

        for (int i = 0; i < points.size(); i++) {
            double latitude = Double.parseDouble(points.get(i).getLat());
            double longitude = Double.parseDouble(points.get(i).getLon());
            LatLng location = new LatLng(latitude, longitude);

            routeList.add(location);

            if (points.get(i).getOnibus() != null) {
                this.customAddMarker(location, points.get(i).getId() + " - " + points.get(i).getEndereco(), "Previsão: " + points.get(i).getOnibus().getHorario(), points.get(i).isOnRoute() ? R.drawable.icon_ponto : R.drawable.icon_ponto_cinza);
            } else {
                this.customAddMarker(location, points.get(i).getId() + " - " + points.get(i).getEndereco(), null, points.get(i).isOnRoute() ? R.drawable.icon_ponto : R.drawable.icon_ponto_cinza);
            }
            if (points.get(i).getOnibus() != null) {
                if (points.get(i).getOnibus().getNolocal().equals("1"))
                    this.customAddMarker(location, "Bandeira: " + points.get(i).getOnibus().getBandeira(), "Horário: " + (new SimpleDateFormat("HH:mm:ss").format(new Date())), R.drawable.icon_bus_branco);
            }
        }

        this.drawRoute(routeList, flag ? R.color.line_map : R.color.line_map2);
    }

    /**
     * The title drops the last three characters of timeBus, so "Horário: 12:34:56" shows as
     * "Horário: 12:34". A null timeBus gives a marker with no title.
     */
    public void customAddMarker(LatLng latLng, String snippet, String timeBus, int imageMarker) {

        MarkerOptions options = new MarkerOptions();
        options.position(latLng)
                .snippet(snippet)
                .draggable(true);

        options.position(latLng)
                .title(timeBus != null ? timeBus.substring(0, timeBus.length() - 3) : null)
                .draggable(true);

        options.icon(
                BitmapDescriptorFactory
                        .fromResource(imageMarker));

        // The marker field is overwritten by every call, so it only holds the latest marker.
        marker = map.addMarker(options);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            // clear removes all markers and polylines before the route is requested and drawn
            // again.
            case R.id.action_refresh:
                map.clear();
                this.retriveRoute();
                break;
            case R.id.action_info:
                final Alert alert = Alert.show(getActivity(), lengthItinerary);
                // Rereads "msg" when the info item is chosen. When it is false, the alert's
                // show_message checkbox is shown ticked.
                showMsg = sharedpreferences.getBoolean("msg", true);

                if(!showMsg) {
                    final CheckBox checkBox = (CheckBox) alert.findViewById(R.id.show_message);
                    checkBox.setChecked(true);
                }

                alert.findViewById(R.id.fechar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                break;
        }
        // Super is still called after each handled item, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag parameter shadows the colour field and selects the markers: 0 for the end only, 1
     * for the start only, 2 for both. stepsList must hold at least one step, or get(0) throws.
     */
    public void configMap(List<Steps> stepsList, int flag) {

        map = mapFrag.getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Every call moves the camera to its first step's start at zoom 15, so the last call made
        // decides the final view.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(stepsList.get(0).getStart_location())
                .zoom(15).bearing(0).tilt(90).build();

        CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(update);

        List<LatLng> list = new ArrayList<LatLng>();

        for (int i = 0; i < stepsList.size(); i++) {

            // A null step returns at once, so no line is drawn and the info window adapter is not
            // set for that call.
            if (stepsList.get(i) == null) return;

            switch (flag) {
                case 0:
                    if (i == stepsList.size() - 1) {
                        this.customAddMarker(stepsList.get(i).getEnd_location(), stepsList.get(i).getHtml_instructions(), R.drawable.icon_location);
                    }
                    break;
                case 1:
                    if (i == 0) {
                        this.customAddMarker(stepsList.get(i).getStart_location(), stepsList.get(i).getHtml_instructions(), R.drawable.icon_minha_localizacao);
                    }
                    break;
                case 2:
                    if (i == 0) {
                        this.customAddMarker(stepsList.get(i).getStart_location(), stepsList.get(i).getHtml_instructions(), R.drawable.icon_minha_localizacao);
                    }
                    if (i == stepsList.size() - 1) {
                        this.customAddMarker(stepsList.get(i).getEnd_location(), stepsList.get(i).getHtml_instructions(), R.drawable.icon_location);
                    }
                    break;
            }

            // Each step adds its start point, its decoded polyline points, and its end point,
            // giving one continuous line through all the steps.
            list.add(stepsList.get(i).getStart_location());
            list.addAll(decodePolyline(stepsList.get(i).getPolyline().getPoints()));
            list.add(stepsList.get(i).getEnd_location());

        }

        this.drawRoute(list, android.R.color.holo_orange_light);

        // The adapter is replaced on every call. Because getInfoWindow returns a view, the Maps
        // API uses it for the whole window, with the snippet rendered as HTML and the title shown
        // as the bus time.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                TextView txtDescription = new TextView(getActivity());
                txtDescription.setText(marker.getSnippet());
                return txtDescription;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                View view = inflate.inflate(R.layout.custom_info_window, null);


                TextView txtDescription = (TextView) view.findViewById(R.id.snippet);
                txtDescription.setText(Html.fromHtml(marker.getSnippet()));
                TextView txtTimeBus = (TextView) view.findViewById(R.id.time_bus);
                txtTimeBus.setText(marker.getTitle());
                return view;
            }
        });

        // Clicking an open info window closes it.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                }
            }
        });

    }

    /**
     * Same as the other overload but sets no title, so a step marker's window shows an empty time
     * field.
     */
    public void customAddMarker(LatLng latLng, String snippet, int imageMarker) {

        MarkerOptions options = new MarkerOptions();
        options.position(latLng)
                .snippet(snippet)
                .draggable(true);

        options.icon(
                BitmapDescriptorFactory
                        .fromResource(imageMarker));

        marker = map.addMarker(options);
    }

    /**
     * Resolves the colour resource and draws the points in order as one polyline 15 pixels wide.
     */
    public void drawRoute(List<LatLng> route, int color) {

        PolylineOptions po = new PolylineOptions();
        int tam = route.size();
        for (int i = 0; i < tam; i++) {
            po.add(route.get(i));
        }
        po.color(getResources().getColor(color)).width(15);
        map.addPolyline(po);

    }

    /**
     * Decodes the encoded polyline format. Each value is a run of 5-bit chunks taken from a
     * character code minus 63, where bit 0x20 means more chunks follow, and the low bit of the
     * result gives the sign. Values are deltas added to the previous point and scaled by 1e-5. For
     * example, "AA" gives 'A' minus 63 = 2, which is even, so each delta is 1 and the point is
     * (0.00001, 0.00001). A string that ends mid-value throws StringIndexOutOfBoundsException.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> decoded = new ArrayList<LatLng>();
        int index = 0;
        int len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            // gets the latitude
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            // An odd result is negative: ~(result >> 1) turns result 3 into -2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            // gets the longitude
            shift = result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            decoded.add(new LatLng(lat * 1e-05,
                    lng * 1e-05));
        }
        return decoded;
    }

    @Override
    public void processFinish(Map<String, Object> output) {
        // "erro" is only logged and leaves the map untouched, while any other value is parsed and
        // drawn by Route.
        if (output.get("retorno").equals("erro"))
            Log.e(TAG, output.toString());
        else
            Route(output.get("retorno").toString());


        // The dialog is closed after Route returns, so it stays up while drawing happens on this
        // thread.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
