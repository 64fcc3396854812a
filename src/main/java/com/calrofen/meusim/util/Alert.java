/*
 * Shows a small centered dialog with no title, built from the alert layout with a light 0.2 dim
 * behind it. The first show variant can close itself after a delay, run by a one-shot Timer. The
 * second variant links a checkbox in the layout to a boolean stored under SHOW_MESSAGE in the
 * MY_PREFERENCES file. It also shows the second itinerary block only when lengthItinerary is above
 * 1.
 */
package com.calrofen.meusim.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.selrolin.fontify.CheckBox;
import com.calrofen.meusim.R;

import java.util.Timer;
import java.util.TimerTask;

public class Alert extends Dialog {
	/**
	 * Delays in milliseconds, meant for the time argument of the first show method.
	 */
	public static final long TIME_LONG = 3000;
	public static final long TIME_SHORT = 1500;

	/**
	 * Preference file and key used only by the second show method; a missing key reads as true.
	 */
	public static final String MY_PREFERENCES = "MyPrefs";
	public static final String SHOW_MESSAGE = "msg";

	/**
	 * Itinerary count given at construction; the second show method compares it with 1.
	 */
	public int lengthItinerary;

	public Alert(Context context, int theme, int lengthItinerary) {
		super(context, theme);
		this.lengthItinerary = lengthItinerary;
	}

	public static Alert show(Context context, boolean cancelable, String msg,
			long time, int lengthItinerary) {
		final Alert alert = new Alert(context, R.style.ProgressDialog, lengthItinerary);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(R.layout.alert);
		alert.setCancelable(cancelable);
		alert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		alert.getWindow().setAttributes(lp);
		alert.show();

		// A time of zero or less schedules nothing, so the dialog stays open until dismissed or
		// cancelled.
		if (time > 0) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					alert.dismiss();
					// Cancelling after the single run lets the Timer's background thread end
					// instead of idling.
					timer.cancel();
				}
			}, time);
		}

		return alert;
	}

	public static Alert show(Context context, int lengthItinerary) {
		final Alert alert = new Alert(context, R.style.ProgressDialog, lengthItinerary);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(R.layout.alert);
		alert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		alert.getWindow().setAttributes(lp);
		alert.show();

		final SharedPreferences sharedpreferences = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		// One editor is created per dialog and reused for every checkbox change.
		final SharedPreferences.Editor editor = sharedpreferences.edit();
		CheckBox chk = (CheckBox) alert.findViewById(R.id.show_message);
		LinearLayout secondItinerary = (LinearLayout) alert.findViewById(R.id.second_itinerary);

		boolean showMsg = sharedpreferences.getBoolean(SHOW_MESSAGE, true);
		secondItinerary.setVisibility(lengthItinerary > 1 ? View.VISIBLE : View.GONE);

		// The box shows the inverse of the stored flag, so with the default true it starts
		// unchecked.
		chk.setChecked(!showMsg);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// a checked box means the message should no longer be shown
				editor.putBoolean(SHOW_MESSAGE, !isChecked);
				editor.apply();
            }
        });

		return alert;
	}

}
