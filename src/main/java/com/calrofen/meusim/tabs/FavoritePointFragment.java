/*
 * Lists the user's favorite bus stops. It follows the same flow as the favorite-lines screen: a
 * background task loads the stops from CustomerDataManager behind a modal dialog, then either
 * fills the list or shows the empty-state layout with favorites-specific texts. onResume refreshes
 * the list only after an adapter has been built. Tapping a stop opens PontoItinerarioActivity with
 * the stop and the favorite flag.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrolin.fontify.TextView;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.PontosAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.PontoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela que mostra os Pontos de Onibus Favoritos do Usuário;
 *
 */
public class FavoritePointFragment extends Fragment {

    private ProgressDialog progressDialog = null;
    private ListView list;
    private PontosAdapter adapter;
    private List<PontoModel> points;
    private LinearLayout lSemPontos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so the Up button enabled on the next lines reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_pontos, container, false);

        list = (ListView) rootView.findViewById(R.id.listPontos);
        // Non-null and empty until the background load replaces it.
        points = new ArrayList<PontoModel>();
        list.setOnItemClickListener(onItemClick);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        lSemPontos = (LinearLayout) rootView.findViewById(R.id.lSemPontos);
        // The stops layout's linearLayout1 section is hidden on this screen.
        rootView.findViewById(R.id.linearLayout1).setVisibility(View.GONE);

        // The first load runs in the background; onResume skips loading until adapter is set.
        new GetFavoritePoints().execute();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Se o adapter não for vazio significa que já está montado
        if (adapter != null) {
            // This synchronous reload on the main thread runs when the user comes back to this
            // screen after the list was filled once.
            CustomerDataManager dataManager = new CustomerDataManager(getActivity());
            points = dataManager.getFavoritePoints();
            populaList();
        }
    }

    private void populaList() {
        // Each call builds a new PontosAdapter over the current points list.
        adapter = new PontosAdapter(getActivity(), points);
        list.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the host activity.
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetFavoritePoints extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            CustomerDataManager dataManager = new CustomerDataManager(getActivity());
            // The result is read in onPostExecute on the main thread after this returns.
            points = dataManager.getFavoritePoints();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // When no favorite stops are found, the empty-state layout gets the favorites title
            // and detail texts, and adapter stays null, so onResume does not reload later.
            if (points.isEmpty()) {
                lSemPontos.setVisibility(View.VISIBLE);
                ((TextView) lSemPontos.findViewById(R.id.txSemPontosTitle))
                        .setText(getResources().getText(R.string.favorites_point_not_found));
                ((TextView) lSemPontos.findViewById(R.id.txSemPontosDetail))
                        .setText(getResources().getText(R.string.favorites_point_not_found_desc));
                // The empty-state refresh button is hidden in the favorites view.
                lSemPontos.findViewById(R.id.btnRefreshPontos).setVisibility(View.GONE);
            } else {
                populaList();
            }
        }
    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The clicked row's PontoModel comes from the adapter that is set on the list at that
            // moment.
            PontoModel ponto = (PontoModel) parent.getItemAtPosition(position);

            Intent i = new Intent(new Intent(getActivity(), PontoItinerarioActivity.class));
            i.putExtra("favorite", true);
            // PontoItinerarioActivity receives the "favorite" flag and the stop under "ponto";
            // these keys must match what it reads.
            i.putExtra("ponto", ponto);
            startActivity(i);
        }
    };

}
