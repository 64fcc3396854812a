package com.calrofen.meusim.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calrofen.meusim.AlarmesFragment;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.AlarmModel;
import com.calrofen.meusim.util.Tools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the alerts (itinerary and stop come from the JSON in the alert's name); toggle, tap and long
 * press go to the AlarmesFragment shown in the activity passed as context.
 */
public class AlarmListAdapter extends BaseAdapter {

	private Context mContext;
	private List<AlarmModel> mAlarms;

	public AlarmListAdapter(Context context, List<AlarmModel> alarms) {
		mContext = context;
		mAlarms = alarms;
	}

	public void setAlarms(List<AlarmModel> alarms) {
		mAlarms = alarms;
	}

	@Override
	public int getCount() {
		return (mAlarms != null) ? mAlarms.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mAlarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mAlarms.get(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.alarm_list_item, parent, false);
		}

		final AlarmModel model = mAlarms.get(position);

		((TextView) view.findViewById(R.id.alarm_item_time)).setText(String.format("%02d:%02d", model.timeHour, model.timeMinute));

		boolean[] days = new boolean[7];
		for (int i = 0; i < 7; i++) {
			days[i] = model.getRepeatingDay(i);
		}
		((TextView) view.findViewById(R.id.alarm_item_text)).setText(new Tools(mContext).setDaysSelected(days));

		String desc = "";
		try {
			JSONObject json = new JSONObject(model.name);
			desc = "Itinerário: " + json.getString("itiId") + " / " + json.getString("itiBandeira")
					+ "\nPonto: " + json.getString("pId") + " - " + json.getString("pEnd");
		} catch (JSONException e) {
			Log.e("AlarmListAdapter", "alarm json: " + model.name, e);
		}
		((TextView) view.findViewById(R.id.alarm_item_name)).setText(desc);

		CompoundButton toggle = (CompoundButton) view.findViewById(R.id.alarm_item_toggle);
		toggle.setChecked(model.isEnabled);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's model is updated too, so a rebound row shows the new state.
				model.isEnabled = ((CompoundButton) v).isChecked();
				getFragment().setAlarmEnabled(model.id, model.isEnabled);
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragment().startAlarmDetailsActivity(model.id);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				getFragment().deleteAlarm(model.id);
				return true;
			}
		});

		return view;
	}

	private AlarmesFragment getFragment() {
		for (Fragment f : ((FragmentActivity) mContext).getSupportFragmentManager().getFragments()) {
			if (f instanceof AlarmesFragment) {
				return (AlarmesFragment) f;
			}
		}
		return null;
	}
}
