/*
 * Lists the user's favorite bus lines inside a host activity. onCreateView inflates the shared
 * lines layout, hides its linearLayout1 section and starts GetFavoriteLines. That task loads the
 * favorites from CustomerDataManager on a worker thread behind a modal dialog, then fills the list
 * or turns the empty-state layout into a "no favorite lines" message. onResume reloads the
 * favorites only after the first load has built an adapter. Tapping a line opens
 * PontoItinerarioActivity in favorite mode.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrolin.fontify.TextView;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.LinhasAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.LinhaModel;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela que mostra as Linhas de Onibus Favoritas do Usuário;
 *
 */
public class FavoriteLineFragment extends Fragment {

    private ProgressDialog progressDialog = null;
    private ListView list;
    private LinhasAdapter adapter;
    private List<LinhaModel> linhas;
    private LinearLayout lSemLinhas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this the fragment would not receive onOptionsItemSelected, and the Up button set
        // on the next lines would do nothing.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_linhas, container, false);

        list = (ListView) rootView.findViewById(R.id.listLinhas);
        // Starts non-null and empty; the background task replaces it with the stored favorites.
        linhas = new ArrayList<LinhaModel>();
        list.setOnItemClickListener(onItemClick);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        lSemLinhas = (LinearLayout) rootView.findViewById(R.id.lSemLinhas);
        // The shared layout's linearLayout1 section is hidden on this favorites screen.
        rootView.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
        ImageButton btn = (ImageButton) rootView.findViewById(R.id.btnSearchLine);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this screen the search button only dismisses the keyboard; no search is run.
                Tools.dismissKeyboard(getActivity());
            }
        });
        // Once the view is built, the first load runs in the background.
        new GetFavoriteLines().execute();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the whole host activity rather than returning to an earlier fragment.
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Se o adapter não for vazio significa que já está montado
        if (adapter != null) {
            // This is a synchronous reload on the main thread; it only runs once the async load
            // has already filled the list once.
            CustomerDataManager dataManager = new CustomerDataManager(getActivity());
            linhas = dataManager.getFavoriteLines();
            populaList();
        }
    }

    private void populaList() {
        // A fresh adapter over the current linhas list replaces the previous one on every call.
        adapter = new LinhasAdapter(getActivity(), linhas);
        list.setAdapter(adapter);
    }

    private class GetFavoriteLines extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getActivity() is called from the worker thread, so the fragment must still be
            // attached when the task runs.
            CustomerDataManager dataManager = new CustomerDataManager(getActivity());
            linhas = dataManager.getFavoriteLines();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            super.onPostExecute(result);

            // On an empty result the generic empty-state layout is reused, its title and detail
            // texts are swapped for the favorites strings, and the list keeps no adapter, so
            // onResume will not reload later.
            if (linhas.isEmpty()) {
                lSemLinhas.setVisibility(View.VISIBLE);
                ((TextView) lSemLinhas.findViewById(R.id.txSemLinhasTitle))
                        .setText(getResources().getText(R.string.favorites_line_not_found));
                ((TextView) lSemLinhas.findViewById(R.id.txSemLinhasDetail))
                        .setText(getResources().getText(R.string.favorites_line_not_found_desc));
                // The empty-state layout's refresh button is hidden on this screen.
                lSemLinhas.findViewById(R.id.btnRefreshPontos).setVisibility(View.GONE);
            } else {
                populaList();
            }
        }
    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The item is read through the AdapterView, which returns the LinhaModel from the
            // adapter currently set on the list.
            LinhaModel linha = (LinhaModel) parent.getItemAtPosition(position);
            // The outer Intent copies the inner one, so the result is the same explicit Intent to
            // PontoItinerarioActivity.
            Intent i = new Intent(new Intent(getActivity(), PontoItinerarioActivity.class));
            // The "favorite" and "linha" keys must match what PontoItinerarioActivity reads;
            // LinhaModel must be Serializable or Parcelable for this putExtra to compile.
            i.putExtra("favorite", true);
            i.putExtra("linha", linha);
            startActivity(i);
        }
    };

}
