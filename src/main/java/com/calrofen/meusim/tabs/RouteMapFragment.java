/*
 * Shows a bus map in one of two modes, chosen by whether the host activity's intent carries an
 * "itinerario" extra. In itinerary mode it requests the route's stops and bus times. processFinish
 * then pairs each stop with that route's buses, keeps one record per vehicle, and hands the result
 * to configMap, which draws the stops, the route line, the buses and the user. Otherwise the map
 * centers on the saved location or the current city, and each camera move at zoom above 15 fetches
 * nearby stops for insertPointMap. The map, the marker table and the bus list are shared by
 * listeners and the server callback, so they are cleared before each request.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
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
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.OnibusModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives server replies through processFinish, because it registers itself as the connection's
 * delegate in onCreateView.
 */
public class RouteMapFragment extends Fragment implements  OnTaskCompleted  {
    private GoogleMap map;
    private VolleyConnection conn;
    private ProgressDialog progressDialog;
    private LocationModel mLocation;
    private ItinerarioModel itinerario;
    /**
     * Links each stop marker to its stop, so that a tap on an info window can open that stop's
     * details. Only markers created with a non-null stop are added. The table must be cleared
     * whenever map.clear() removes the markers.
     */
    private Map<Marker, PontoModel> mapMarker;
    /**
     * Stop ids of the itinerary joined by commas, sent as the idlist parameter on the first load
     * and on every refresh.
     */
    private String csv;
    private SupportMapFragment mapFrag;
    private List<String> pontos;
    private View rootView;
    /**
     * Copies of itinerary stops, each with one bus attached. processFinish appends to this list,
     * so it is replaced by an empty list before every itinerary request.
     */
    private List<PontoModel> onibus = new ArrayList<>();
    private Map file;
    /**
     * Marker whose info window was built most recently. The camera listener checks it so the map
     * is not wiped while that window is open.
     */
    private Marker currentMarker;
    private static final String TAG = RouteMapFragment.class.getSimpleName();
    private LayoutInflater inflate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // The inflated view is kept across calls, so a later onCreateView reuses the layout
        // instead of inflating it again.
        if (rootView == null)
            rootView = inflater.inflate(com.calrofen.meusim.R.layout.activity_map, container, false);
        inflate = inflater;
        GoogleMapOptions options = new GoogleMapOptions();
        options.zOrderOnTop(true);
        mapMarker = new HashMap<>();
        mapFrag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map));
        map = mapFrag.getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Every info window uses the custom layout: the snippet is shown as the description, and
        // the title is shown as the time line.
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
                TextView txtDescription = (TextView)view.findViewById(R.id.snippet);
                txtDescription.setText(marker.getSnippet());
                TextView txtTimeBus = (TextView)view.findViewById(R.id.time_bus);
                txtTimeBus.setText(marker.getTitle());

                // Outside itinerary mode the markers are stops, not buses, so the info button is
                // shown and the time line is hidden.
                if(!getActivity().getIntent().hasExtra("itinerario")){
                    view.findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
                    txtTimeBus.setVisibility(View.GONE);
                }
                currentMarker = marker;
                return view;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if(marker.isInfoWindowShown())
                    marker.hideInfoWindow();

                // Only stop markers are registered in mapMarker, so taps on the user or bus
                // markers open nothing. In itinerary mode the tap does nothing at all.
                if (mapMarker.containsKey(marker) && !getActivity().getIntent().hasExtra("itinerario")) {
                    Intent i = new Intent(new Intent(getActivity(), PontoItinerarioActivity.class));
                    i.putExtra("ponto", mapMarker.get(marker));
                    startActivity(i);
                }
            }
        });

        progressDialog = new ProgressDialog(getActivity());
        progressDialog
                .setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        conn = new VolleyConnection(getActivity());
        conn.delegate = this;

        // The saved "data" map supplies the last stored user location, if any, which later decides
        // the camera target and the stop distances.
        file = (Map)FilesUtil.readFile("data", MeuSimApp.ctx);
        if(file.get("location") != null)
            mLocation = (LocationModel)file.get("location");

        if(getActivity().getIntent().hasExtra("itinerario")){
            itinerario = (ItinerarioModel) getActivity().getIntent().getSerializableExtra("itinerario");

            getActivity().getActionBar().setTitle(itinerario.getCoditi() + " - " + itinerario.getBandeira());

            pontos = itinerario.getPontos();

            // A list's toString gives "[a, b, c]", so removing the brackets and the ", "
            // separators turns it into "a,b,c".
            String csvWithHashTag = pontos.toString();
            csv = csvWithHashTag.substring(1, csvWithHashTag.length() - 1).replace(", ", ",");

            // the tab's view is created again on each return to it
            map.clear();
            onibus = new ArrayList<>();
            progressDialog.show();
            conn.connAdmin("http://transit.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-3&idlist="+csv,Request.Method.GET,null,"itinerario-pontos");
        }else {

            if(mLocation != null) {
                // Returning true consumes the click, so the map neither recenters nor opens the
                // window by itself. The listener toggles the window instead, and a second tap on
                // the same marker hides it.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    Marker currentShown;

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker.equals(currentShown)) {
                            marker.hideInfoWindow();
                            currentShown = null;
                        } else {
                            marker.showInfoWindow();
                            currentShown = marker;
                        }
                        return true;
                    }
                });
                LatLng latLng = new LatLng(mLocation.getLat(), mLocation.getLng());
                customAddMarker(latLng, "Minha Posição", null, R.drawable.icon_minha_localizacao, null);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(16)
                        .bearing(0)
                        .tilt(0)
                        .build();
                CameraUpdate cameraUpdate =
                        CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.moveCamera(cameraUpdate);
            }else {
                // Without a saved location, the camera starts one zoom level further out, on the
                // current city's coordinates.
                City city = new CustomerDataManager(getActivity()).getCurrentCity();
                LatLng latLng = new LatLng(city.getLatitude(), city.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(15)
                        .bearing(0)
                        .tilt(0)
                        .build();
                CameraUpdate cameraUpdate =
                        CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.moveCamera(cameraUpdate);
            }

            // Every camera move rebuilds the stop layer around the new center. While the
            // last-built info window is still open, the map is left untouched so the window is not
            // lost.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if(!(currentMarker != null && currentMarker.isInfoWindowShown())) {
                        // Clearing the map removes every marker, so the marker table is emptied
                        // too, and the user's own marker is drawn again right after.
                        map.clear();
                        mapMarker.clear();

                        if (mLocation != null) {
                            LatLng latLng = new LatLng(mLocation.getLat(), mLocation.getLng());
                            customAddMarker(latLng, "Minha Posição", null, R.drawable.icon_minha_localizacao, null);
                        }
                        // Stops are fetched only when zoomed in past 15, within a 500 radius of
                        // the camera target. At lower zooms the user is asked to zoom in instead.
                        if (cameraPosition.zoom > 15) {
                            conn.connAdmin("http://transit.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=0&lat=" + cameraPosition.target.latitude + "&lon=" + cameraPosition.target.longitude + "&dist=500", Request.Method.GET, null, "pontos");
                        } else {
                            Toast toast = Toast.makeText(getActivity(), "Aproxime o mapa para visualizar os pontos", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            });
        }

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the saved location on every return to the fragment, so later distance
        // calculations use the newest position.
        file = (Map)FilesUtil.readFile("data", MeuSimApp.ctx);
        if(file.get("location") != null)
            mLocation = (LocationModel)file.get("location");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);

        // Refresh only makes sense for an itinerary, so the item is hidden in nearby-stops mode.
        if(!getActivity().getIntent().hasExtra("itinerario"))
            menu.findItem(R.id.action_refresh).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.action_refresh:
                // Repeats the itinerary request from onCreateView, resetting the map and the bus
                // list first for the same reason.
                map.clear();
                onibus = new ArrayList<>();
                progressDialog.show();
                conn.connAdmin("http://transit.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-3&idlist=" + csv, Request.Method.GET, null, "itinerario-pontos");
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     *
     * @param allPointMap = itinerary points, drawn with the route line
     * @param activeRoute = points whose bus positions are drawn
     * @param myLocation =  user location to mark, or null
     */
    public void configMap(List<PontoModel> allPointMap, List<PontoModel> activeRoute, LocationModel myLocation){
        // The camera target ends up as the last position set here. That is the user's location
        // when one is given; otherwise it is the last bus in activeRoute.
        insertPointMap(allPointMap, true);
        LatLng latLng = null;
        for(PontoModel pontoModel : activeRoute) {
            latLng = new LatLng(Double.parseDouble(pontoModel.getLat()),Double.parseDouble(pontoModel.getLon()));
            // The bus marker is placed at its stop's coordinates. Its title is the current time;
            // for example, "14:25:30" is shown as "14:25" once customAddMarker cuts the seconds.
            customAddMarker(latLng, "Bandeira: " + pontoModel.getOnibus().getBandeira(), "Horário: "+new SimpleDateFormat("HH:mm:ss").format(new Date()), R.drawable.icon_bus_branco, null);
        }
        if(myLocation != null) {
            latLng = new LatLng(myLocation.getLat(), myLocation.getLng());
            customAddMarker(latLng, "Minha Posição", null, R.drawable.icon_minha_localizacao, null);
        }
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .bearing(0)
                .tilt(0)
                .build();
        CameraUpdate cameraUpdate =
                CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);
    }
    public void insertPointMap(List<PontoModel> allPoints, boolean drawRoute) {
        List<LatLng> routeList = new ArrayList<>();
        for (int i = 0; i < allPoints.size(); i++) {
            double latitude = Double.parseDouble(allPoints.get(i).getLat());
            double longitude = Double.parseDouble(allPoints.get(i).getLon());
            LatLng location = new LatLng(latitude, longitude);
            routeList.add(location);
            // Stops with a bus get the title "Previsão: " plus the bus time. For example,
            // "Previsão: 14:25:30" becomes "Previsão: 14:25". Each stop is also passed in, so its
            // marker is registered for taps.
            customAddMarker(location, allPoints.get(i).getId() + " - " + allPoints.get(i).getEndereco(), allPoints.get(i).getOnibus() != null ? "Previsão: " + allPoints.get(i).getOnibus().getHorario() : null, R.drawable.icon_ponto, allPoints.get(i));
        }
        // The coordinates are collected in list order, so the line joins the stops in the order
        // they were given.
        if(drawRoute)
            drawRoute(routeList);
    }
    public void customAddMarker(LatLng latLng, String snippet, String timeBus, int imageMarker, PontoModel ponto){
        MarkerOptions options = new MarkerOptions();
        options.position(latLng).snippet(snippet).draggable(true);
        // A non-null time must be at least three characters long: the last three, normally ":ss",
        // are cut before it becomes the marker title.
        options.position(latLng).title(timeBus != null ? timeBus.substring(0, timeBus.length() - 3): null).draggable(true);
        options.icon(BitmapDescriptorFactory.fromResource(imageMarker));

        Marker marker = map.addMarker(options);
        // The marker returned by addMarker is used as the key, linking this exact marker to its
        // stop for the info-window tap.
        if (ponto != null && !mapMarker.containsKey(marker)) {
            mapMarker.put(marker, ponto);
        }
    }

    public void drawRoute(List<LatLng> route) {
        PolylineOptions po = new PolylineOptions();
        int tam = route.size();
        for (int i = 0; i < tam; i++) {
            po.add(route.get(i));
        }
        po.color(getResources().getColor(R.color.line_map)).width(15f);
        map.addPolyline(po);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processFinish(Map<String, Object> output) {
        // Whatever the reply, the loading dialog shown before an itinerary request is closed
        // first.
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        // The connection reports a failed request by putting "erro" in place of the response body.
        if("erro".equals(output.get("retorno")))
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
        else {
            try {
                final JSONObject retorno = new JSONObject(output.get("retorno").toString());
                // A "pontos" key marks a nearby-stops reply. Any other reply is read as an
                // itinerary reply with "infoponto", "partidas" and "passagens" arrays.
                if(retorno.has("pontos")){
                    new AsyncTask<Void, Void, Void>() {
                        // These field initializers run when the task is constructed on the calling
                        // thread, so the activity and current city are read there and not in the
                        // background.
                        List<PontoModel> pontoModelList = new ArrayList<>();
                        CustomerDataManager dataManager = new CustomerDataManager(getActivity());
                        String cityId = dataManager.getCurrentCity().getID();

                        @Override
                        protected Void doInBackground(Void... params) {
                            try{
                                JSONArray array = new JSONArray(retorno.get("pontos").toString());
                                for (int i = 0; i < array.length(); i++) {
                                    PontoModel p = new Gson().fromJson(array.get(i).toString(), PontoModel.class);
                                    p.setCityID(cityId);
                                    // With no saved location, each stop gets the distance
                                    // 99999999.0 in place of a real one. Stops with no itinerary
                                    // are dropped.
                                    if(file.get("location") == null)
                                        p.setDistance(99999999.0);
                                    else
                                        p.setDistance(Tools.distFrom((float) mLocation.getLat(), (float) mLocation.getLng(), Float.valueOf(p.getLat()), Float.valueOf(p.getLon())));
                                    if(!p.getItinerarios().isEmpty())
                                        pontoModelList.add(p);
                                }
                            }catch (JSONException e){
                                Log.e(TAG, e.getMessage());
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // onPostExecute runs back on the main thread, where markers may be
                            // added. No route line is drawn, because these stops are not an
                            // ordered route.
                            insertPointMap(pontoModelList, false);
                        }
                    }.execute();

                } else {
                    JSONArray infoponto = new JSONArray(retorno.get("infoponto").toString()); //LIST POINT
                    JSONArray partidas = new JSONArray(retorno.get("partidas").toString());
                    JSONArray passagens = new JSONArray(retorno.get("passagens").toString());

                    List<PontoModel> listPonto = new ArrayList<>();
                    List<OnibusModel> listOnibus = new ArrayList<>();

                    for (int i = 0; i < infoponto.length(); i++) {
                        JSONObject obj = infoponto.getJSONObject(i);

                        PontoModel ponto = new Gson().fromJson(obj.toString(), PontoModel.class);
                        listPonto.add(ponto);
                    }
                    // Departures and passages are both turned into bus records and put in one
                    // list, so both are matched against the stops alike.
                    for (int i = 0; i < partidas.length(); i++) {
                        JSONObject obj = partidas.getJSONObject(i);

                        OnibusModel onibus = new Gson().fromJson(obj.toString(), OnibusModel.class);
                        listOnibus.add(onibus);
                    }
                    for (int i = 0; i < passagens.length(); i++) {
                        JSONObject obj = passagens.getJSONObject(i);

                        OnibusModel onibus = new Gson().fromJson(obj.toString(), OnibusModel.class);
                        listOnibus.add(onibus);
                    }

                    // Walking the stop ids in itinerary order keeps the onibus list, and so the
                    // drawn route line, in route order.
                    for (String s : pontos) {
                        for (PontoModel p : listPonto)
                            if (p.getId().equals(s)) {
                                PontoModel ponto = p;
                                for (OnibusModel o : listOnibus)
                                    if (o.getCoditi().equals(itinerario.getCoditi()) && o.getId().equals(ponto.getId())) {
                                        // a copy of the stop for each bus
                                        ponto = new Gson().fromJson(new Gson().toJson(p), PontoModel.class);
                                        ponto.setOnibus(o);
                                        // The distance to the user stays at 99999999 unless a
                                        // location is known and the stop is closer than 2000. That
                                        // value is later read as "no stop near you".
                                        double dist = 99999999;
                                        if (mLocation != null) {
                                            double distance = Tools.distFrom((float) mLocation.getLat(), (float) mLocation.getLng(), Float.valueOf(ponto.getLat()), Float.valueOf(ponto.getLon()));
                                            if (distance < 2000)
                                                dist = distance;
                                        }
                                        ponto.setDistance(dist);

                                        // A distance from stop to bus is set only when the bus
                                        // record has both coordinates.
                                        if (ponto.getOnibus().getLat() != null && ponto.getOnibus().getLon() != null)
                                            ponto.setBusDist(Tools.distFrom(Float.valueOf(ponto.getLat()), Float.valueOf(ponto.getLon()), Float.valueOf(ponto.getOnibus().getLat()), Float.valueOf(ponto.getOnibus().getLon())));
                                        onibus.add(ponto);
                                    }
                            }
                    }

                    List<PontoModel> tempOnibus = new ArrayList<>();
                    if (onibus.isEmpty()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.itinerary_not_found), Toast.LENGTH_LONG).show();
                    } else {
                        // Sorting a separate copy leaves onibus in route order for drawing. After
                        // the first sort, element 0 is the stop nearest the user.
                        tempOnibus.addAll(onibus);
                        Collections.sort(tempOnibus, new Comparator<PontoModel>() {
                            @Override
                            public int compare(PontoModel c1, PontoModel c2) {
                                return Double.compare(c1.getDistance(), c2.getDistance());
                            }
                        });

                        PontoModel posMe = tempOnibus.get(0);

                        // The second sort orders entries by bus-to-stop distance. The vehicle list
                        // built next follows this order of first appearance.
                        Collections.sort(tempOnibus, new Comparator<PontoModel>() {
                            @Override
                            public int compare(PontoModel c1, PontoModel c2) {
                                return Double.compare(c1.getBusDist(), c2.getBusDist());
                            }
                        });
                        List<PontoModel> onibusQueDevemAparecer = new ArrayList<>();
                        List<PontoModel> arrayForCarros = new ArrayList<>();
                        List<String> arrayCarros = new ArrayList<>();

                        for(PontoModel pontoModel : tempOnibus) {
                            if(!arrayCarros.contains(pontoModel.getOnibus().getCarro()))
                                arrayCarros.add(pontoModel.getOnibus().getCarro());
                        }

                        // For each vehicle, all its entries are gathered and verifyProx keeps one.
                        // The shared buffer is cleared before the next vehicle is gathered.
                        for(String carroName : arrayCarros) {
                            for (PontoModel pModel : tempOnibus) {
                                if(carroName.equals(pModel.getOnibus().getCarro())) {
                                    arrayForCarros.add(pModel);
                                }
                            }
                            PontoModel p = verifyProx(arrayForCarros);
                            onibusQueDevemAparecer.add(p);
                            arrayForCarros.clear();
                        }
                        // If even the nearest stop kept the 99999999 distance, no stop lies within
                        // 2000 of the user, so no location marker is drawn.
                        if(posMe.getDistance() == 99999999)
                            Toast.makeText(
                                    getActivity(),
                                    "Infelizmente não existem pontos próximos a você. Talvez você esteja fora de nossa área de cobertura.",
                                    Toast.LENGTH_LONG
                                                    ).show();

                        configMap(onibus, onibusQueDevemAparecer, posMe.getDistance() == 99999999 ? null: mLocation);
                    }
                }
            } catch (Exception e) {
                // Any parse failure lands here, including a missing array key or a bad time in
                // checkProxHour, and the user is shown a generic error.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(
                        getActivity(),
                        "Ocorreu um erro. :( Espere alguns instantes e tente novamente.",
                        Toast.LENGTH_LONG).show();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Returns the entry whose bus time is closest to now. A new PontoModel stands in until the
     * first entry with a bus is seen, and it is also what is returned for an empty list.
     */
    private PontoModel verifyProx(List<PontoModel> pontoModels) throws ParseException {
        PontoModel pnew = new PontoModel();
        for(PontoModel pontoModel : pontoModels) {
            if(pnew.getOnibus() == null)
                pnew = pontoModel;
            else {
                if(checkProxHour(pontoModel.getOnibus().getHorario(), pnew.getOnibus().getHorario()))
                    pnew = pontoModel;
            }
        }
        return pnew;
    }

    /**
     * Returns true when args1 lies closer to the current time of day than args2, in either
     * direction. For example, at 10:00:00, args1 10:05:00 and args2 09:58:00 give -5 and +2
     * minutes, and since 5 is not less than 2, the result is false. A time equal to now gives
     * false.
     */
    private boolean checkProxHour(String args1, String args2) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();

        // Formatting and then parsing the current time keeps only its time of day, so it can be
        // compared with the parsed HH:mm:ss values.
        long currentDate = formatter.parse(formatter.format(date)).getTime();
        long time1 = formatter.parse(args1).getTime();
        long time2 = formatter.parse(args2).getTime();

        boolean proxLess = false;

        Long intervalo1 = currentDate - time1;
        Long intervalo2 = currentDate - time2;

        if(intervalo1 > 0 && intervalo2 > 0)
            proxLess = intervalo1 < intervalo2;
        else
            if(intervalo1 < 0 && intervalo2 < 0)
                proxLess =  intervalo1 > intervalo2;
            else
                if(intervalo1 < 0 && intervalo2 > 0)
                    proxLess =  intervalo1 + (2 * (intervalo1 * (-1))) < intervalo2;
                else
                    if(intervalo1 > 0 && intervalo2 < 0)
                        proxLess =  intervalo1 < (intervalo2 + (2 * (intervalo2 * (-1))));
        return proxLess;
    }
}
