/*
 * Collects an origin and a destination through two autocomplete fields that share one
 * GoPlacesAdapter, and opens PlacesActivity with their coordinates. Picking a suggestion sends a
 * Places details request; its reply stores the place's lat/lng in startLocation or endLocation and
 * sets origClicable or destClicable. Any edit or clear resets the matching flag, and the search
 * button proceeds only when both fields are filled and both flags are true. If a saved location
 * exists, RetrieveMyLocation reverse-geocodes it, puts the address in the origin field and sets
 * startLocation from the saved coordinates.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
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
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.selrolin.fontify.AutoCompleteTextView;
import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.PlacesActivity;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.GoPlacesAdapter;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.Places;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.slideshow.RetrievePlacesTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela que mostra a caixa de texto do Origem e Destino;
 *
 */
public class GoPlacesFragment extends Fragment implements View.OnClickListener {

	private static final String LOG_TAG = GoPlacesFragment.class.getSimpleName();
	/**
	 * Base URL and path pieces that getPlacesDetail joins into the Places details endpoint, with
	 * JSON output.
	 */
	private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api";
	private static final String TYPE_DETAIL = "/place/details";
	private static final String OUT_JSON = "/json";
	private static final String API_KEY = "YOUR_API_KEY";

	private AutoCompleteTextView originPlaces;
	private AutoCompleteTextView destinationPlaces;
	private ImageButton btnClearDestination, btnClearOrigin;
	private ProgressDialog progress;
	private LocationModel mLocation;
	/**
	 * Each holds a JSON object with numeric "lat" and "lng", either from a details reply or built
	 * from the saved location, and the search button reads both.
	 */
	private JSONObject startLocation, endLocation;
	/**
	 * These flags become true only when a picked suggestion's details arrive, or for the origin when
	 * the current location fills it. Typing alone leaves them false, and typing or the clear buttons
	 * reset them.
	 */
	private boolean origClicable = false , destClicable = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_go_places, container, false);
		// Both fields use this one adapter, so each click handler reads the picked Places from it
		// by the clicked index.
		final GoPlacesAdapter googleAdapter = new GoPlacesAdapter(getActivity(), R.id.txt_content);
		// UI
		originPlaces = (AutoCompleteTextView) rootView.findViewById(R.id.originPlaces);
		destinationPlaces = (AutoCompleteTextView) rootView.findViewById(R.id.destinationPlaces);
		btnClearOrigin = (ImageButton) rootView.findViewById(R.id.btn_input_clear1);
		btnClearDestination = (ImageButton) rootView.findViewById(R.id.btn_input_clear2);
		ImageButton btnSearch = (ImageButton) rootView.findViewById(R.id.imageButton);
		// Adapter
		originPlaces.setAdapter(googleAdapter);
		destinationPlaces.setAdapter(googleAdapter);
		// CLICKS
		originPlaces.setOnClickListener(this);
		destinationPlaces.setOnClickListener(this);
		btnClearOrigin.setOnClickListener(this);
		btnClearDestination.setOnClickListener(this);
		// LOCALIZAÇÃO ATUAL
        Map<String, Object> lastSavedLocation = (Map<String, Object>) FilesUtil.readFile("data", MeuSimApp.ctx);
        // A LocationModel under "location" in the saved "data" map gives the coordinates used to
        // pre-fill the origin; without it the origin starts empty.
        mLocation = (LocationModel) lastSavedLocation.get("location");
        if(mLocation != null){
        	new RetrieveMyLocation().execute();
        }

		// onClick ao selecionar origem
		originPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// getPlacesDetail looks the place up in the background and sets startLocation
				// and the flag when that lookup succeeds.
				getPlacesDetail(googleAdapter.getPlaces(index), true);
				// The details reply is handled on the main thread after this handler returns, so
				// this reset cannot overwrite a later successful lookup; it also clears a stale
				// pick while the new lookup is pending.
				origClicable = false;
            }
        });
		originPlaces.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The clear button is shown only while its field has focus.
				btnClearOrigin.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
		originPlaces.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any text change clears the flag, including setText from a dropdown pick or from
				// RetrieveMyLocation, so a flag set before the text changes does not last.
				origClicable = false;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// onClick ao selecionar destino
		destinationPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				getPlacesDetail(googleAdapter.getPlaces(index), false);
				// The same order holds for the destination: the flag is cleared now, and the
				// details reply sets it later.
				destClicable = false;
			}
		});

		destinationPlaces.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The destination's clear button is shown only while this field has focus.
				btnClearDestination.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
		destinationPlaces.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Editing the destination invalidates its earlier resolved place.
				destClicable = false;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in order and only the first failure is flagged: with both fields
				// empty, only the origin shows an error; with both filled but unresolved, again
				// only the origin does.
				if (originPlaces.getText().toString().isEmpty()){
					originPlaces.setError("Você deve preencher este campo para continuar");
				} else if (destinationPlaces.getText().toString().isEmpty()){
					destinationPlaces.setError("Você deve preencher este campo para continuar");
				} else if (!origClicable) {
					originPlaces.setError("Você deve preencher este campo com um endereço válido");
				} else if (!destClicable) {
					destinationPlaces.setError("Você deve preencher este campo com um endereço válido");
				} else {
					try {
						// Both objects carry "lat" and "lng" as numbers, whether they come from
						// the API reply or from the HashMap in RetrieveMyLocation, so getDouble
						// reads them directly.
						sendPlace(startLocation.getDouble("lat"), startLocation.getDouble("lng"),
								endLocation.getDouble("lat"), endLocation.getDouble("lng"));
					} catch (JSONException e) {
						Log.e(LOG_TAG, e.getMessage());
					}
				}
			}
		});
		return rootView;
	}

	@Override
	public void onClick(View view) {
		// The two fields are registered here too, but only the clear buttons have cases; clicks on
		// the fields do nothing in this method.
		switch (view.getId()) {
			case R.id.btn_input_clear1:
				originPlaces.getText().clear();
				origClicable = false;
				break;
			case R.id.btn_input_clear2:
				destinationPlaces.getText().clear();
				destClicable = false;
				break;
		}
	}

	/**
	 * Retorno dos dados detalhado do lugar quando ele escolhe da lista
	 * @param place lugar escolhido
	 * @param isOrigin true para origem, false para destino
	 */
	public void getPlacesDetail(Places place, final boolean isOrigin) {
		// The request is built from the details endpoint plus the suggestion's reference, the
		// sensor flag and the key, and RetrievePlacesTask runs it with the reply text passed to
		// onPostExecute.
		StringBuilder str = new StringBuilder();
		str.append(PLACES_API_BASE + TYPE_DETAIL + OUT_JSON);
		str.append("?reference=" + place.getReference());
		str.append("&sensor=true&key=" + API_KEY);

		new RetrievePlacesTask() {
			@Override
			protected void onPostExecute(String results) {
				try {
					JSONObject jsonObj = new JSONObject(results);
					// The reply must hold result.geometry.location. A missing key throws
					// JSONException, which is logged, and the place stays unselected.
					JSONObject result = jsonObj.getJSONObject("result");
					JSONObject geometry = result.getJSONObject("geometry");
					JSONObject location = geometry.getJSONObject("location");

					// isOrigin is final so this callback can tell which location and flag to set
					// when the reply arrives.
					if (isOrigin) {
						startLocation = location;
						origClicable = true;
					} else {
						endLocation = location;
						destClicable = true;
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Cannot process JSON results", e);
				}
			}
		}.execute(str.toString());
	}

	public void sendPlace(Double oStartLat, Double oStartLng, Double oEndLat, Double oEndLng) {
		// PlacesActivity must look up these exact key strings, case included.
		HashMap<String, Double> hashMap = new HashMap<>();
		hashMap.put("starLocation_Lat", oStartLat);
		hashMap.put("starLocation_Lng", oStartLng);
		hashMap.put("EndLocation_Lat", oEndLat);
		hashMap.put("EndLocation_Lng", oEndLng);
		// The HashMap goes into the Intent as a Serializable extra under "places".
		Intent intent = new Intent(getActivity(), PlacesActivity.class).putExtra("places", hashMap);
		startActivity(intent);
	}

	private class RetrieveMyLocation extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null unless the geocoder returns at least one address.
		 */
		private String address;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando Minha Localização..."));
			progress.setIndeterminate(false);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());

				List<Address> addresses;
				// Geocoder.getFromLocation is a blocking lookup that may throw IOException, which
				// is why it runs in doInBackground; at most one result is requested.
				addresses = geoCoder.getFromLocation(mLocation.getLat(), mLocation.getLng(), 1);
				// O Geocoder pode não encontrar nenhum endereço para a posição
				if (addresses != null && !addresses.isEmpty()) {
					// Joins address line, locality, admin area and country with ", ", turning null
					// parts into empty text; with locality missing the result looks like "A, , C,
					// D".
					address = (addresses.get(0).getAddressLine(0) == null ? "" : addresses.get(0).getAddressLine(0))
							+ ", " + (addresses.get(0).getLocality() == null ? "" : addresses.get(0).getLocality())
							+ ", " + (addresses.get(0).getAdminArea() == null ? "" : addresses.get(0).getAdminArea())
							+ ", " + (addresses.get(0).getCountryName() == null ? "" : addresses.get(0).getCountryName());
				}
				HashMap<String, Double> locationHash = new HashMap<String, Double>();
				locationHash.put("lat",  mLocation.getLat());
				locationHash.put("lng", mLocation.getLng());

				// startLocation is set from the saved coordinates even when no address was found;
				// an IOException skips this and leaves startLocation unchanged.
				startLocation = new JSONObject(locationHash);
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed before the field is touched so the dialog closes even if no address was
			// found.
			progress.dismiss();
			// address stays null when nothing was found. The field is then empty, and only a
			// picked suggestion makes the origin valid.
			originPlaces.setText(address);
			// This must come after setText, because setText fires onTextChanged, which clears
			// origClicable.
			origClicable = address != null;
		}
	}
}
