/*
 * Builds step-by-step directions between two points given in the "places" extra of the host
 * activity's intent. retriveRoute posts the origin and destination coordinates to the server, and
 * processFinish hands the reply text to Route. Route turns it into Steps for a StepAdapter. When
 * the reply has "GoogleOrigemDestino", the whole trip is walking steps. Otherwise it is a walk to
 * a stop, then a board and alight pair for each bus leg in "RotaUltran", then a walk from the last
 * stop. The options menu closes the screen, refreshes the route with a progress dialog, or shows
 * an info alert.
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
import android.widget.ListView;

import com.android.volley.Request;
import com.selrolin.fontify.CheckBox;
import com.google.gson.Gson;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.StepAdapter;
import com.calrofen.meusim.model.OnibusModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.model.Steps;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepScreenFragment extends Fragment implements OnTaskCompleted {

	/**
	 * Coordinates read from the intent, keyed starLocation_Lat, starLocation_Lng, EndLocation_Lat
	 * and EndLocation_Lng.
	 */
	private HashMap<String, Double> places;
	private StepAdapter adapter;
	private static final String TAG = StepScreenFragment.class.getSimpleName();

	private ListView listView;

	private ProgressDialog progressDialog;

	private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api";
	private static final String TYPE_DIRECTIONS = "/directions";
	private static final String OUT_JSON = "/json";

	/**
	 * Mirrors the "msg" preference, which defaults to true; it is read again just before the info
	 * dialog opens.
	 */
	private boolean showMsg;
	private SharedPreferences sharedpreferences;
	/**
	 * Number of "RotaUltran" groups in the last reply, counted before empty groups are dropped;
	 * passed to the info alert.
	 */
	private int lengthItinerary;

	public StepScreenFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_step_screen,
				container, false);
		
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		showMsg = sharedpreferences.getBoolean("msg", true);

		listView = (ListView) rootView.findViewById(R.id.steps_list);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(Html
				.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		// Without a "places" extra, no request is made when the view is created.
		if (getActivity().getIntent().hasExtra("places")) {
			retriveRoute();
		}

		return rootView;
	}

	/**
	 * Reads the coordinates from the intent on every call, so a refresh sends the same points
	 * again. The request carries no tag, and its reply comes back through processFinish.
	 */
	public void retriveRoute() {
		places = (HashMap<String, Double>) getActivity().getIntent()
				.getSerializableExtra("places");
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
		post.put("dados", json.toString());
		VolleyConnection connection = new VolleyConnection(getActivity());
		connection.delegate = this;
		connection.connAdmin("https://transit-card.example/api/comochegar", Request.Method.POST, post, null);
	}

	/**
	 * this method process all steps return by server, and then populate the
	 * instance of StepAdapter, and then assign StepAdapter to StepListView
	 */
	public void Route(String jsonResult) {
		try {
			JSONObject jsonObj = new JSONObject(jsonResult);

			// Having this key means the server returned a walking-only route from origin to
			// destination.
			if (jsonObj.has("GoogleOrigemDestino")) {
				JSONArray resultStepsOrigem = new JSONArray(
						jsonObj.getString("GoogleOrigemDestino"))
						.getJSONObject(0).getJSONArray("steps");

				List<Steps> stepsList = new ArrayList<Steps>();

				for (int i = 0; i < resultStepsOrigem.length(); i++) {
					Steps s = new Gson().fromJson(resultStepsOrigem.get(i)
							.toString(), Steps.class);
					// Gson fills the step from the JSON, and every step here is marked as walking.
					s.setDisplacement(Steps.Displacement.WALK);
					stepsList.add(s);
				}

				if (!stepsList.isEmpty()) {
					adapter = new StepAdapter(getActivity(), stepsList);
					listView.setAdapter(adapter);
				}

			} else {
				JSONArray resultStepsOrigem = new JSONArray(
						jsonObj.getString("GoogleOrigemPonto"))
						.getJSONObject(0).getJSONArray("steps");

				List<Steps> stepsList = new ArrayList<Steps>();

				for (int i = 0; i < resultStepsOrigem.length(); i++) {
					Steps s = new Gson().fromJson(resultStepsOrigem.get(i)
							.toString(), Steps.class);
					s.setDisplacement(Steps.Displacement.WALK);
					stepsList.add(s);
				}

				// One list per "RotaUltran" group, keeping only stops flagged onRoute, in server
				// order; groups with no such stop are dropped.
				List<List<PontoModel>> pontossss = new ArrayList<List<PontoModel>>();
				JSONArray resultUltran = new JSONArray(
						jsonObj.getString("RotaUltran"));
				for (int j = 0; j < resultUltran.length(); j++) {
					List<PontoModel> route = new ArrayList<PontoModel>();
					for (int i = 0; i < resultUltran.getJSONArray(j).length(); i++) {
						PontoModel p = new PontoModel();
						p.setId(resultUltran.getJSONArray(j).getJSONObject(i)
								.getString("IDPonto"));
						p.setEndereco(resultUltran.getJSONArray(j)
								.getJSONObject(i).getString("Endereco"));
						p.setLat(resultUltran.getJSONArray(j).getJSONObject(i)
								.getString("Lat"));
						p.setLon(resultUltran.getJSONArray(j).getJSONObject(i)
								.getString("Lon"));
						p.setOnRoute(resultUltran.getJSONArray(j)
								.getJSONObject(i).optBoolean("onRoute", false));
						p.setOnibus(new Gson().fromJson(resultUltran
								.getJSONArray(j).getJSONObject(i)
								.getString("onibus"), OnibusModel.class));
						if (p.isOnRoute())
							route.add(p);
					}
					if (!route.isEmpty())
						pontossss.add(route);
				}

				// For example, three groups where one has no on-route stop give pontossss two legs
				// but a lengthItinerary of 3.
				lengthItinerary = resultUltran.length();

				if (!pontossss.isEmpty()) {
					// For each leg, the boarding step uses the first stop's bus banner, stop id
					// and address, and the alighting step uses the last stop; null values print as
					// empty text. A one-stop leg uses the same stop for both steps.
					for (List<PontoModel> pontoModels : pontossss) {
						Steps stepUp = new Steps();
						String infoUp = String
								.format("Pegue o itinerário %s no ponto: %s. - %s",
										pontoModels.get(0).getOnibus() != null
												&& pontoModels.get(0)
														.getOnibus()
														.getBandeira() != null ? pontoModels
												.get(0).getOnibus()
												.getBandeira() : "",
										pontoModels.get(0).getId() == null ? ""
												: pontoModels.get(0).getId(),
										pontoModels.get(0).getEndereco() == null ? ""
												: pontoModels.get(0)
														.getEndereco());
						stepUp.setHtml_instructions(infoUp);
						stepUp.setDisplacement(Steps.Displacement.BUS);
						stepsList.add(stepUp);

						Steps stepDown = new Steps();
						String infoDown = String.format(
								"Desça no ponto %s - %s",
								pontoModels.get(pontoModels.size() - 1).getId() == null ? ""
										: pontoModels.get(pontoModels.size() - 1)
												.getId(),
								pontoModels.get(pontoModels.size() - 1)
										.getEndereco() == null ? ""
										: pontoModels.get(
												pontoModels.size() - 1)
												.getEndereco());
						stepDown.setHtml_instructions(infoDown);
						stepDown.setDisplacement(Steps.Displacement.BUS);
						stepsList.add(stepDown);
					}
				}

				// The final walk from the last stop is added after the bus steps, so the order is
				// walk, bus, walk.
				JSONArray resultStepsDestino = new JSONArray(
						jsonObj.getString("GooglePontoDestino")).getJSONObject(
						0).getJSONArray("steps");

				for (int i = 0; i < resultStepsDestino.length(); i++) {
					Steps s = new Gson().fromJson(resultStepsDestino
							.get(i).toString(), Steps.class);
					s.setDisplacement(Steps.Displacement.WALK);
					stepsList.add(s);
				}

				// The adapter is replaced only when there are steps, so an empty result keeps the
				// previous list on screen.
				if (!stepsList.isEmpty()) {
					adapter = new StepAdapter(getActivity(), stepsList);
					listView.setAdapter(adapter);
				}
			}

		} catch (JSONException e) {
			// Any missing key or malformed section stops the whole of Route, leaving the list as
			// it was.
			Log.e(TAG, "Cannot process JSON results", e);
		}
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
		case R.id.action_refresh:
			// Shown only on refresh; processFinish dismisses it once the reply arrives.
			progressDialog.show();
			retriveRoute();
			break;
		case R.id.action_info:
			final Alert infoDialog = Alert.show(getActivity(), lengthItinerary);
			// check consult box if necessary
			showMsg = sharedpreferences.getBoolean("msg", true);
			// If the user has turned the message off ("msg" false), the dialog's show_message box
			// is shown ticked.
			if (!showMsg)
				((CheckBox) infoDialog.findViewById(R.id.show_message))
						.setChecked(true);
			infoDialog.findViewById(R.id.fechar).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							infoDialog.dismiss();
						}
					});
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void processFinish(Map<String, Object> output) {
		// An "erro" reply is only logged and the list is left unchanged; any other reply is parsed
		// into steps.
		if (output.get("retorno").equals("erro"))
			Log.e(TAG, output.toString());
		else
			Route(output.get("retorno").toString());

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

}
