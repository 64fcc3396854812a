/*
 * Hosts two tabs, lines and stops, through TabManager. When Tools says a stop download is due, it
 * fetches the stop list, turns it into PontoModel objects on a background thread and stores them
 * through CustomerDataManager. onCreate builds the TabManager, reads the saved location from the
 * "data" file, and may start the GET request behind a non-cancelable progress dialog. The reply
 * reaches processFinish, which passes it to SyncPontos. SyncPontos parses the stops in
 * doInBackground, then in onPostExecute inserts them and records the request day through Tools.
 */
package com.calrofen.meusim;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.tabs.LinhasFragment;
import com.calrofen.meusim.tabs.PontosFragment;
import com.calrofen.meusim.tabs.TabManager;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItinerariosFragment extends Fragment implements OnTaskCompleted {
	
	private static final String TAG = ItinerariosFragment.class.getSimpleName();
	
	TabManager mTabManager;
	private ProgressDialog progressDialog;
	/**
	 * Stays null when the file is missing or has no "location" entry, and then every stop gets the
	 * placeholder distance.
	 */
	private LocationModel myLocation;
	private Map<String, Object> file;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The TabManager must exist before onCreateView adds tabs, so it is built here rather than
		// with the view.
		mTabManager = new TabManager(getActivity(), getChildFragmentManager(),
				R.id.realtabcontent);
		
		file = (Map<String, Object>) FilesUtil.readFile("data", MeuSimApp.ctx);
		if(file != null && file.get("location") != null){
			myLocation = (LocationModel) file.get("location");
		}
		
		// ---- SYNC -- pontos
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		// The dialog is shown only when a sync starts. It is dismissed on an error reply, when the
		// task throws, or when the task finishes.
		boolean syncPontos = new Tools(getActivity()).verifyDayToRequest();
		if(syncPontos){
			Log.d("SyncPontos", "connection - init");
			progressDialog.show();
			VolleyConnection connection = new VolleyConnection(getActivity());
			connection.delegate = this;
			connection.connAdmin("http://pontos.example/cbchgjson.php?"
					+ "cidade=PK9&chave=YOUR_API_KEY&id=0", Request.Method.GET, null, "pontos", 1);
		}
		// ---- FIM SYNC -- pontos
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_itinerarios,
				container, false);
		
		// Tabs are added in order, so child 0 is lines and child 1 is stops, which is what the two
		// background calls below rely on.
		TabHost th = mTabManager.handleCreateView(rootView);
		mTabManager.addTab(th.newTabSpec("linhas").setIndicator("Linhas"),
				LinhasFragment.class, null);
		mTabManager.addTab(th.newTabSpec("pontos").setIndicator("Pontos"),
				PontosFragment.class, null);
		
        th.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.actionbar_tab_indicator);
        th.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.actionbar_tab_indicator);
        
		return rootView;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The view-state, destroy and save callbacks are forwarded so TabManager can keep its tab
		// state.
		mTabManager.handleViewStateRestored(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mTabManager.handleDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mTabManager.handleSaveInstanceState(outState);
	}

	// ----- SYNC -- pontos
	@Override
	public void processFinish(Map<String, Object> output) {
		Log.d("SyncPontos", "connection - finish");

		if (output.get("retorno") == "erro") {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
		} else {
			// The reply must be a JSONObject with a "pontos" entry, or this cast fails before the
			// task runs.
			new SyncPontos().execute((JSONObject) output.get("retorno"));
		}
	}
	
	private class SyncPontos extends AsyncTask<JSONObject, Integer, Void> {
		private List<PontoModel> pontos = new ArrayList<PontoModel>();
		/**
		 * Built when the task is created on the UI thread, and used from both doInBackground and
		 * onPostExecute.
		 */
		CustomerDataManager dataManager = new CustomerDataManager(getActivity());
		
		@Override
		protected Void doInBackground(JSONObject... params) {
			Log.d("SyncPontos", "task - init");

			try {
				String cityId = dataManager.getCurrentCity().getID();
				JSONArray arrayPontos = new JSONArray(params[0].get("pontos").toString());
				
				// An empty array returns early, leaving pontos empty, so onPostExecute only
				// dismisses the dialog.
				if (arrayPontos.length() == 0){
					return null;
				}
				
				for (int i = 0; i < arrayPontos.length(); i++) {
					// Logs progress at every 250th index, at 300 and 301, and at the last index.
					if (i%250 == 0 || i == 300 || i == 301 || i ==  arrayPontos.length() - 1){
						Log.d("SyncPontos", "task - for(i = "+i+"; length = "+arrayPontos.length()+")");
					}
					PontoModel p = new Gson().fromJson(arrayPontos.getJSONObject(i).toString(), PontoModel.class);
					p.setCityID(cityId);
					
					if (myLocation == null){
						// With no saved location, the distance is set to 99999999 instead of a
						// computed one.
						p.setDistance(99999999);
					} else {
						// Lat and lon are strings parsed with Float.valueOf. A bad value throws
						// and ends the loop, but the stops already kept stay in the list.
						p.setDistance(Tools.distFrom((float)myLocation.getLat(), (float)myLocation.getLng(), Float.valueOf(p.getLat()), Float.valueOf(p.getLon())));
					}
					
					// Only stops with at least one itinerary are kept.
					if (!p.getItinerarios().isEmpty()) {
						pontos.add(p);
						Log.e("ponto", p.getCodponto());
					}
				}
			} catch (Exception e) {
				// Any exception ends parsing, and onPostExecute still runs with whatever was
				// collected.
				progressDialog.dismiss();
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			Log.d("SyncPontos", "task - finish");
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Stops are inserted and the day is recorded only when at least one stop was kept.
			// Otherwise the dialog is simply dismissed.
			if (!pontos.isEmpty()) {
				dataManager.insertPoints(pontos);
				new Tools(getActivity()).insertDayToRequest();
			}
			progressDialog.dismiss();
		}
	}
	// ---- FIM SYNC -- pontos
}
