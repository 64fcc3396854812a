package com.calrofen.meusim.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.gson.Gson;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Places;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place suggestions for the route fields: the filter asks the Places autocomplete service for the
 * typed text and each row shows a prediction's description.
 */
public class GoPlacesAdapter extends ArrayAdapter<String> {

	private static final String LOG_TAG = GoPlacesAdapter.class.getSimpleName();
	private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api";
	private static final String TYPE_AUTOCOMPLETE = "/place/autocomplete";
	private static final String OUT_JSON = "/json";
	private static final String API_KEY = "YOUR_API_KEY";

	private List<Places> resultList = new ArrayList<Places>();

	public GoPlacesAdapter(Context context, int textViewResourceId) {
		super(context, R.layout.item_go_places, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index).getDescription();
	}

	public Places getPlaces(int index) {
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					List<Places> places = autocomplete(constraint.toString());
					filterResults.values = places;
					filterResults.count = places.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					resultList = (List<Places>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	// Runs on the filter's worker thread.
	private List<Places> autocomplete(String input) {
		List<Places> places = new ArrayList<Places>();
		StringBuilder json = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			String url = PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON
					+ "?input=" + URLEncoder.encode(input, "UTF-8")
					+ "&components=country:br&sensor=true&key=" + API_KEY;
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			char[] buff = new char[1024];
			int read;
			while ((read = in.read(buff)) != -1) {
				json.append(buff, 0, read);
			}

			JSONArray predictions = new JSONObject(json.toString()).getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				places.add(new Gson().fromJson(predictions.getJSONObject(i).toString(), Places.class));
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error connecting to Places API", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot process JSON results", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return places;
	}
}
