/*
 * Shows the current city's past events in a list, read from the local store through
 * CustomerDataManager, and goes to the server only when that store has none or the user swipes to
 * refresh. A fetch goes through VolleyConnection, whose answer arrives in processFinish. A
 * successful body is parsed into Event objects by the InsertEvent background task and saved with
 * insertEvent. The list is then reloaded with getPastEvents, so the screen shows what the store
 * returns rather than the raw response. Tapping a row opens EventContentActivity with that Event
 * as an extra.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.EventAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.Event;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PastEventsFragment extends Fragment implements OnTaskCompleted, AdapterView.OnItemClickListener {

    private static final String TAG = PastEventsFragment.class.getSimpleName();
    private EventAdapter adapter;
    private ListView listView;
    private List<Event> eventList;
    private SwipeRefreshLayout swipeLayout;
    private CustomerDataManager dataManager;
    private ProgressDialog progress;
    private VolleyConnection conn;
    private LinearLayout notFoundEventLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_event, container, false);
        dataManager = new CustomerDataManager(getActivity());

        listView = (ListView)rootView.findViewById(R.id.event_list);
        listView.setOnItemClickListener(this);

        notFoundEventLayout = (LinearLayout) rootView.findViewById(R.id.not_found_event_layout);

        // The store decides the first render: an empty result shows the blocking dialog and starts
        // a fetch, while any stored events are shown at once with no network call.
        eventList = dataManager.getPastEvents();
        progress = new ProgressDialog(getActivity());
        progress.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
        progress.setIndeterminate(false);
        progress.setCancelable(false);

        if (eventList.isEmpty()){
            progress.show();
            this.getEvents();
        }else{
            this.populaList();
        }

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // A pull-to-refresh fetches without the dialog, and the spinner is stopped either in
        // processFinish on error or in onPostExecute after saving.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getEvents();
            }
        });

        return rootView;
    }

    /**
     * Each call builds a new connection and sets this fragment as its delegate, so the reply
     * reaches processFinish. The URL ends with the current city's ID.
     */
    private void getEvents(){
        conn = new VolleyConnection(getActivity());
        conn.delegate = this;
        conn.connAdmin("http://api.example/api/agendacultural/cidade/" + dataManager.getCurrentCity().getID(), Request.Method.GET, null, "agenda");
    }

    private void populaList(){
        // A new adapter is built over the current eventList on every call, instead of updating the
        // old one.
        adapter = new EventAdapter(getActivity().getApplicationContext(), eventList, true);
        listView.setAdapter(adapter);
    }

    /**
     * Reloads from the store on every resume so events saved while away appear. An empty result
     * keeps whatever adapter is already set.
     */
    @Override
    public void onResume(){
        super.onResume();
        eventList = dataManager.getPastEvents();
        if (!eventList.isEmpty()){
            this.populaList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the item from the adapter rather than eventList, so the position matches the rows
        // actually shown.
        Event event = (Event) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), EventContentActivity.class);
        intent.putExtra("event", event);
        startActivity(intent);
    }

    @Override
    public void processFinish(Map<String, Object> output) {

        // The value "erro" under "retorno" marks a failed request. Any other value is treated as a
        // JSON array string of events, and on failure the list is left as it was.
        if (!"erro".equals(output.get("retorno"))){
            new InsertEvent().execute(output.get("retorno").toString());
        }else{
            if (progress.isShowing())
                progress.dismiss();
            swipeLayout.setRefreshing(false);
        }
    }

    private class InsertEvent extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {
                // This local list shadows the field, so the field is not written from the
                // background thread.
                List<Event> eventList = new ArrayList<Event>();
                JSONArray json = new JSONArray(params[0]);

                for (int i = 0; i < json.length(); i++)
                {
                    JSONObject obj = json.getJSONObject(i);
                    Event event = new Event();

                    event.setID(obj.optString("ID"));
                    event.setIDCidade(obj.optString("IDCidade"));
                    event.setTituloEvento(obj.optString("TituloEvento"));

                    //Convertendo string de data para milesegundos
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    // Uses "Data" when it is present and not null, otherwise "DataInicial". Both
                    // are parsed with the pattern above in the device's default time zone and
                    // stored as epoch milliseconds.
                    event.setDataInicial(obj.isNull("Data") ? formatter.parse(obj.optString("DataInicial")).getTime() :
                            formatter.parse(obj.optString("Data")).getTime());

                    // A missing or null "DataFinal" makes the end equal to the start.
                    event.setDataFinal(obj.isNull("DataFinal") ? event.getDataInicial() :
                            formatter.parse(obj.optString("DataFinal")).getTime());

                    event.setLocal(obj.optString("Local"));
                    event.setObsLocal(obj.optString("ObsLocal"));
                    event.setSala(obj.optString("Sala"));
                    event.setDescricaoEvento(obj.optString("DescricaoEvento"));
                    event.setDuracao(obj.optString("Duracao"));
                    event.setHorario(obj.optString("Horario"));
                    event.setDiaSemana(obj.optString("DiaSemana"));
                    event.setUrlImage(obj.optString("UrlImage"));
                    event.setUrlThumnail(obj.optString("UrlThumnail"));
                    event.setURLLink(obj.optString("URLLink"));

                    eventList.add(event);
                }

                dataManager.insertEvent(eventList);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // The task can finish after the fragment is detached, so it returns before touching
            // views or the dialog.
            if (!isAdded())
                return;

            if (progress.isShowing())
                progress.dismiss();

            swipeLayout.setRefreshing(false);

            // Reads back from the store instead of using the parsed list, so only what
            // getPastEvents returns is shown.
            eventList = dataManager.getPastEvents();

            // Swaps between the list and the not-found layout depending on whether any past events
            // came back.
            if (!eventList.isEmpty()){
                listView.setVisibility(View.VISIBLE);
                notFoundEventLayout.setVisibility(View.GONE);
                populaList();
            }else{
                listView.setVisibility(View.GONE);
                notFoundEventLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
