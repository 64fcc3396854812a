/*
 * Shows the full details of one Event that the caller must pass as the Serializable extra "event".
 * onCreate fills the title, header image, dates and text views once. The Up button closes the
 * screen.
 */
package com.calrofen.meusim.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Details of the event passed in the "event" extra.
 */
public class EventContentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_content);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// If the extra "event" is missing, this returns null and the next getter call throws, so
		// every caller must put the extra.
		Event event = (Event) getIntent().getSerializableExtra("event");
		// With dd/MM/yyyy, both dates print as two-digit day and month followed by the four-digit
		// year, prefixed by "De" and "Até".
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));

		getActionBar().setTitle(event.getTituloEvento());
		// The placeholder stays visible while the image loads and when the URL gives nothing.
		MeuSimApp.mPicasso.load(event.getUrlImage())
				.placeholder(R.drawable.placeholder_push)
				.into((ImageView) findViewById(R.id.img_header));
		((TextView) findViewById(R.id.txt_initial_date)).setText("De " + format.format(new Date(event.getDataInicial())));
		((TextView) findViewById(R.id.txt_final_date)).setText("Até " + format.format(new Date(event.getDataFinal())));
		((TextView) findViewById(R.id.txt_week_day)).setText(event.getDiaSemana());
		((TextView) findViewById(R.id.txt_schedule)).setText(event.getHorario());
		((TextView) findViewById(R.id.txt_time)).setText(event.getDuracao());
		((TextView) findViewById(R.id.txt_local)).setText(event.getLocal());
		((TextView) findViewById(R.id.txt_obs_local)).setText(event.getObsLocal());
		((TextView) findViewById(R.id.txt_room)).setText(event.getSala());
		((TextView) findViewById(R.id.txt_event_desc)).setText(event.getDescricaoEvento());
		((TextView) findViewById(R.id.text)).setText(event.getURLLink());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the Up arrow enabled above, and it simply closes this activity.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
