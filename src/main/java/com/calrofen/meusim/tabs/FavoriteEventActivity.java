/*
 * Shows the user's favorite events in a list. onCreate starts GetFavoriteEvents, which shows a
 * dialog the user cannot cancel, loads the favorites through CustomerDataManager on a worker
 * thread, and then either fills the list or shows the not-found layout. onResume reloads the
 * favorites only once an adapter exists, so the first load is left to the background task. Tapping
 * a row opens EventContentActivity with the chosen Event.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.EventAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.Event;

import java.util.List;

/**
 * Tela que mostra os Eventos Favoritados pelo usuário;
 *
 */
public class FavoriteEventActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set by whichever loader ran last, GetFavoriteEvents or onResume, and read by populaList.
	 */
	private ListView list = null;
	private EventAdapter adapter = null;
	private List<Event> events = null;
	private SwipeRefreshLayout swipeRefreshLayout = null;
	private LinearLayout notFoundEventLayout = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_event);

		list = (ListView) findViewById(R.id.event_list);
		list.setOnItemClickListener(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// The shared event layout's pull-to-refresh is turned off here and no refresh listener is
		// set; reloading happens only through onResume.
		swipeRefreshLayout.setEnabled(false);
		notFoundEventLayout = (LinearLayout) findViewById(R.id.not_found_event_layout);

		// The first load runs in the background; onResume skips it because adapter is still null
		// at that point.
		new GetFavoriteEvents().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Se o adapter não for vazio significa que já está montado
		if (adapter != null) {
			// Unlike the first load, this reload runs on the main thread, with no progress dialog.
			CustomerDataManager dataManager = new CustomerDataManager(this);
			events = dataManager.getFavoriteEvents();
			populaList();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void populaList() {
		// A new adapter is built on every call instead of updating the old one, and a non-null
		// adapter is what onResume takes as "list already built".
		adapter = new EventAdapter(this, events, false);
		list.setAdapter(adapter);
	}

	private class GetFavoriteEvents extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FavoriteEventActivity.this);
			progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
			progressDialog.setIndeterminate(false);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			CustomerDataManager dataManager = new CustomerDataManager(FavoriteEventActivity.this);
			// Written on the worker thread and read in onPostExecute on the main thread.
			events = dataManager.getFavoriteEvents();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// When the list is empty, populaList is not called, so adapter stays null and later
			// onResume calls do not reload the list either.
			if(!events.isEmpty()) {
				swipeRefreshLayout.setVisibility(View.VISIBLE);
				list.setVisibility(View.VISIBLE);
				notFoundEventLayout.setVisibility(View.GONE);
				populaList();
			} else {
				swipeRefreshLayout.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
				notFoundEventLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows exist only after populaList, so adapter is non-null whenever a click arrives.
		Event event = (Event)adapter.getItem(position);

		Intent intent = new Intent(this, EventContentActivity.class);
		// putExtra with a model object compiles only if Event is Serializable or Parcelable;
		// EventContentActivity reads it back under the key "event".
		intent.putExtra("event", event);
		startActivity(intent);
	}
}
