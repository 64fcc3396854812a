/*
 * Shows the current city's partners, fetched from a remote service each time the view is created;
 * nothing is read from or saved to the local store. The request is sent from onCreateView and its
 * reply arrives in processFinish, which starts ParsePartners only when the reply is not the error
 * marker. That task shows a progress dialog, builds partnerList from the JSON with Gson on a
 * worker thread, then shows either the list or the not-found layout.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.PartnersAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.Partner;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnersFragment extends Fragment implements OnTaskCompleted {

    private static final String TAG  = PartnersFragment.class.getSimpleName();
    private PartnersAdapter adapter;
    private ListView listView;
    private ProgressDialog progress;
    private List<Partner> partnerList;
    /**
     * Used only to read the current city's ID for the request address.
     */
    private CustomerDataManager dataManager;
    private VolleyConnection conn;
    private LinearLayout notFoundPartnersLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_partners, container, false);

        listView = rootView.findViewById(R.id.partners_list);
        notFoundPartnersLayout = rootView.findViewById(R.id.not_found_partners_layout);
        dataManager = new CustomerDataManager(getActivity());

        conn = new VolleyConnection(getActivity());
        conn.delegate = this;
        // The request starts as soon as the view is built, so every recreation of the view
        // downloads again.
        conn.connAdmin("http://city-api.example/api/parceiro/cidade/" +
                dataManager.getCurrentCity().getID(), Request.Method.GET, null, "parceiros");

        return rootView;
    }

    private void populaList() {
        adapter = new PartnersAdapter(getActivity().getApplicationContext(), partnerList);
        listView.setAdapter(adapter);
    }

    @Override
    public void processFinish(Map<String, Object> output) {
        // On error nothing happens: no dialog was shown yet, so the screen keeps its current
        // state.
        if (output.get("retorno") != "erro"){
            new ParsePartners().execute(output.get("retorno").toString());
        }
    }

    private class ParsePartners extends AsyncTask<String, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built here on the UI thread, so the dialog exists only for replies that reach
            // parsing.
            progress = new ProgressDialog(getActivity());
            progress.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Replaced before parsing, so each reply starts from an empty list.
                partnerList = new ArrayList<>();
                JSONArray json = new JSONArray(params[0]);

                for(int i=0; i<json.length();i++){
                    JSONObject obj = json.getJSONObject(i);
                    Partner partner = new Gson().fromJson(obj.toString(), Partner.class);
                    partnerList.add(partner);
                }
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.dismiss();

            if (!partnerList.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                notFoundPartnersLayout.setVisibility(View.GONE);
                populaList();
            } else {
                listView.setVisibility(View.GONE);
                notFoundPartnersLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
