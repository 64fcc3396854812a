/*
 * Shows a searchable list of line records, served from a local store and refreshed from a remote
 * JSON service when the store is empty, when Tools reports a request day, or when the user presses
 * refresh. The download's reply arrives in processFinish, which parses each entry with Gson, tags
 * it with the current city ID, saves the batch and then reloads the full list from the store.
 * Typing in the search box refilters that in-memory list on every change, and tapping a row opens
 * PontoItinerarioActivity with the chosen record.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.LinhasAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.LinhaModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinhasFragment extends Fragment implements OnTaskCompleted {

    /**
     * In-memory lines; replaced wholesale from the store on create, on resume and after each
     * download, and read by populaList for filtering.
     */
    private List<LinhaModel> linhas;
    private ListView list;
    private EditText searchLine;
    /**
     * Adapter of the last filtered list; stays null until populaList first runs, and onResume uses
     * it as the sign that the list was already shown.
     */
    private LinhasAdapter adapter;
    private VolleyConnection conn;
    private ProgressDialog progressDialog;
    private LinearLayout lSemLinhas;

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The item comes from the adapter, so it is the filtered entry at that row, not the
            // entry at the same index of linhas.
            final LinhaModel linha = (LinhaModel) adapter.getItemAtPosition(position);
            Intent i = new Intent(new Intent(getActivity(),
                    PontoItinerarioActivity.class));
            i.putExtra("linha", linha);
            startActivity(i);
        }
    };

    TextWatcher textChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refilters the whole list on every keystroke, including deletions back to an empty
            // box.
            populaList();
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_linhas, container, false);

        list = rootView.findViewById(R.id.listLinhas);
        linhas = new ArrayList<>();
        list.setOnItemClickListener(onItemClick);

        searchLine = rootView.findViewById(R.id.edSearchLine);
        // Focus is taken at creation so typing can start filtering without a tap on the field.
        searchLine.setFocusableInTouchMode(true);
        searchLine.requestFocus();
        searchLine.addTextChangedListener(textChanged);

        ImageButton btnSearchLine = rootView.findViewById(R.id.btnSearchLine);
        btnSearchLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard on the search field without forcing it.
                inputMethodManager.showSoftInput(searchLine, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        lSemLinhas = rootView.findViewById(R.id.lSemLinhas);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        conn = new VolleyConnection(getActivity());
        // Registers this fragment so the download's result comes back through processFinish.
        conn.delegate = this;

        rootView.findViewById(R.id.btnRefreshPontos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetLines().execute();
            }
        });

        CustomerDataManager dataManager = new CustomerDataManager(getActivity());
        linhas = dataManager.getAllLines();
        Tools tools = new Tools(getActivity());

        // True means the list is refetched even when the store already holds lines.
        final boolean isDayToRequest = tools.verifyDayToRequest();

        // Only a non-empty store on a non-request day skips the network; an empty store or a
        // request day shows the dialog and downloads.
        if (!linhas.isEmpty() && !isDayToRequest) {
            populaList();
        } else {
            progressDialog.show();
            conn.connAdmin("http://bus-lines.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id=-2",
                    Request.Method.GET, null, "linhas");
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tools.dismissKeyboard(getActivity());
        // A null adapter means nothing has been shown yet, so there is nothing to refresh.
        if (this.adapter != null) {
            CustomerDataManager dataManager = new CustomerDataManager(getActivity());
            this.linhas = dataManager.getAllLines();
            populaList();
        }
    }

    @Override
    public void processFinish(Map<String, Object> output) {
        // If dismissing the dialog throws, the dialog is cancelled and the reply is dropped
        // without touching the list.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            return;
        }

        Log.d("teste", "retorno linhas" + output);

        if (output.get("retorno") == "erro") {
            list.setAdapter(null);
            lSemLinhas.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
        } else {
            CustomerDataManager dataManager = new CustomerDataManager(getActivity());
            // Every downloaded line is stamped with this ID, so one batch always belongs to the
            // city that is current when the reply arrives.
            String cityId = dataManager.getCurrentCity().getID();

            try {
                JSONObject json = new JSONObject(output.get("retorno").toString());
                JSONArray array = new JSONArray(json.get("linhas").toString());

                // Emptied first so the loop fills it with exactly the entries of this reply.
                linhas.clear();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    LinhaModel linha = new Gson().fromJson(obj.toString(), LinhaModel.class);
                    linha.setCityID(cityId);
                    linhas.add(linha);
                }

                dataManager.insertLines(linhas);
                linhas.clear();
                // Reloading from the store lets the list show what insertLines kept, together with
                // any lines stored earlier.
                linhas = dataManager.getAllLines();
                LinhasAdapter searchAdapter = new LinhasAdapter(getActivity(), linhas);
                // With an empty search box the full list is shown directly; otherwise populaList
                // reapplies the current filter to the new data.
                if (searchLine.getText().length() == 0) {
                    list.setAdapter(searchAdapter);
                } else {
                    populaList();
                }
                lSemLinhas.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply shows the empty-state layout; the list keeps its previous
                // adapter.
                lSemLinhas.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps a line when its code contains the search text exactly as typed, or when its name
     * contains the text ignoring case; with the text "10", a line coded "110" matches, and a name
     * "Centro" also matches the text "cEN". Empty text keeps every line.
     */
    private void populaList() {
        List<LinhaModel> search_p = new ArrayList<>();
        for (LinhaModel d : linhas) {
            String pSearchText = searchLine.getText().toString();
            if (d.getLinha().contains(pSearchText) || d.getNome().toLowerCase().contains(pSearchText.toLowerCase())) {
                search_p.add(d);
            }
        }

        adapter = new LinhasAdapter(getActivity(), search_p);
        list.setAdapter(adapter);
    }

    /**
     * Starts the same download as onCreateView and then waits on the worker thread, so the refresh
     * button's update runs after a fixed pause.
     */
    private class GetLines extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                conn.connAdmin("http://bus-lines.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id=-2",
                        Request.Method.GET, null, "linhas");
                // Five seconds pass before onPostExecute, whether or not the reply has already
                // come back.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (adapter != null) {
                // Redraws the current adapter with its existing list.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
