/*
 * Shows the terms of use and enables the confirm button only while the checkbox is ticked. On
 * creation, when the local store has no cities, it requests the city list; processFinish hands the
 * response to a background task that parses it into City objects and inserts them through
 * CustomerDataManager. openMain appends an acceptance record for the current user to the "terms"
 * list in the "data" file, then starts MainActivity and closes this screen.
 */
package com.calrofen.meusim.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.MainActivity;
import com.calrofen.meusim.R;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TermsActivity extends Activity implements OnTaskCompleted {
	private static final String TAG = TermsActivity.class.getSimpleName();
	private CheckBox terms;
	private Button acept;
	private CustomerDataManager dataManager;
	private List<City> cities;
	private VolleyConnection conn;
	private Map<String, Object> user;
	private Map<String, Object> file;
	/**
	 * Acceptance records read from and written back to the "data" file.
	 */
	private ArrayList list;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_terms);
		// Animação
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale);

		getActionBar().setTitle("Termos de uso");

		dataManager = new CustomerDataManager(getApplicationContext());

		// The city request is made only when none are stored yet.
		cities = dataManager.getAllCities();

		if (cities.isEmpty()) {
			conn = new VolleyConnection(this);
			conn.delegate = TermsActivity.this;
			conn.connAdmin(
					"http://api.example/api/cidade",
					Request.Method.GET, null, "cidades");
		}

		acept = (Button) findViewById(R.id.btnConfirmTerms);
		terms = (CheckBox) findViewById(R.id.checkTerms);
		// Keeps the confirm button's enabled state matched to the checkbox after each click.
		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on clicks, depending on whether it's now
				// checked
				if (((CheckBox) v).isChecked()) {
					acept.setEnabled(true);
				} else {
					acept.setEnabled(false);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unchecked")
	public void openMain(View v) {
		file = (Map<String, Object>) FilesUtil.readFile("data",
				getBaseContext());
		user = (Map<String, Object>) file.get("user");
		list = new ArrayList();
		// A missing list starts empty; otherwise the new record is appended, so each confirmation
		// adds one more entry even for the same user.
		if (file.get("terms") != null) {
			list = (ArrayList) file.get("terms");
		}

		HashMap<String, String> terms = new HashMap<String, String>();
		terms.put("Terms", "read");
		terms.put("UserId", user.get("id_inbound").toString());

		list.add(terms);

		file.put("terms", list);

		// Writes the whole map back so the user data and other keys are kept.
		FilesUtil.writeFile(this, "data", file);

		Intent i = new Intent(getBaseContext(), MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void processFinish(Map<String, Object> output) {
		// Any reply other than the "erro" marker is treated as the text of a JSON array of cities.
		if (output.get("retorno") != "erro")
			new InsertCity().execute(output.get("retorno").toString());
	}

	/**
	 * Runs off the main thread so parsing and the database insert do not block the screen; it
	 * replaces the cities field with the parsed list.
	 */
	private class InsertCity extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				JSONArray json = new JSONArray(params[0]);

				cities = new ArrayList<City>();

				for (int i = 0; i < json.length(); i++) {
					JSONObject obj = json.getJSONObject(i);

					// Each array element is mapped to a City by Gson from its field names.
					City city = new Gson().fromJson(obj.toString(), City.class);

					cities.add(city);
				}
				// Cities are inserted together after the whole array is parsed; any exception is
				// logged, and a failure during parsing means nothing is inserted.
				dataManager.insertCity(cities);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			return null;
		}
	}
}
