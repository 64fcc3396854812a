package com.calrofen.meusim.alarme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.calrofen.meusim.R;

/**
 * Picks the alarm's days: "weekSet" in and "weekReturn" out, seven booleans from Sunday to
 * Saturday.
 */
public class AlarmDaysSet extends Activity {
	private static final int[] DAYS = { R.id.alarm_details_repeat_sunday, R.id.alarm_details_repeat_monday,
			R.id.alarm_details_repeat_tuesday, R.id.alarm_details_repeat_wednesday,
			R.id.alarm_details_repeat_thursday, R.id.alarm_details_repeat_friday,
			R.id.alarm_details_repeat_saturday };

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_days_set);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

		getActionBar().setTitle("Repetir");

		boolean[] weekSet = getIntent().getBooleanArrayExtra("weekSet");
		for (int i = 0; i < DAYS.length; i++)
			((CheckBox) findViewById(DAYS[i])).setChecked(weekSet[i]);
	}

	public void confirmDays(View v) {
		boolean[] weekReturn = new boolean[DAYS.length];
		for (int i = 0; i < DAYS.length; i++)
			weekReturn[i] = ((CheckBox) findViewById(DAYS[i])).isChecked();

		Intent intent = getIntent();
		intent.putExtra("weekReturn", weekReturn);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelDays(View v) {
		finish();
	}
}
