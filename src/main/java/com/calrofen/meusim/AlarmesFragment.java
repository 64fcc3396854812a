/*
 * Lists the alarms stored in the alarm database, showing an empty-state layout instead when there
 * are none, and offers public methods to enable, edit or delete one alarm by id. onCreateView
 * inflates the views and reads the current city, while onResume rebuilds the database helper and
 * the list adapter each time the fragment comes back to the foreground. Each change is written to
 * the database, then AlarmManagerHelper cancels and sets the alarms again so the schedule follows
 * the stored rows. Editing runs in AlarmDetailsActivity, and only a RESULT_OK reply reloads the
 * list.
 */
package com.calrofen.meusim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calrofen.meusim.adapter.AlarmListAdapter;
import com.calrofen.meusim.alarme.AlarmDBHelper;
import com.calrofen.meusim.alarme.AlarmDetailsActivity;
import com.calrofen.meusim.alarme.AlarmManagerHelper;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.AlarmModel;

public class AlarmesFragment extends Fragment {
	private String cityId;
	private Context mContext;
	private CustomerDataManager dataManager;
	private AlarmDBHelper dbHelper;
	private AlarmListAdapter mAdapter;
	
	private ListView alarmList;
	private LinearLayout noAlarms;
	
	@Override
	public void onResume() {
		super.onResume();
		mContext = getActivity();
		// A new helper is made on each resume, and the other methods use the one from the latest
		// resume.
		dbHelper = new AlarmDBHelper(mContext);
		// A null or empty list from getAlarms shows the empty-state layout.
		if(dbHelper.getAlarms() != null && dbHelper.getAlarms().size() != 0)
			noAlarms.setVisibility(View.GONE);
		else
			noAlarms.setVisibility(View.VISIBLE);
		// The adapter is replaced on each resume, so later reloads act on the adapter that is
		// currently on screen.
		mAdapter = new AlarmListAdapter(mContext, dbHelper.getAlarms());
		alarmList.setAdapter(mAdapter);
		// With false, child views inside the rows do not take focus.
		alarmList.setItemsCanFocus(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_alarmes, container,
				false);
		
		dataManager = new CustomerDataManager(getActivity());
		cityId = dataManager.getCurrentCity().getID();
		
		alarmList = (ListView) rootView.findViewById(R.id.alarmList);
		noAlarms = (LinearLayout) rootView.findViewById(R.id.lSemAlarmes);
		
		return rootView;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 

        // Any other result code leaves the list unchanged.
        if(resultCode == Activity.RESULT_OK){
        	mAdapter.setAlarms(dbHelper.getAlarms());
        	mAdapter.notifyDataSetChanged();
        }
    }
	
	public void setAlarmEnabled(long id, boolean isEnabled) {
		AlarmManagerHelper.cancelAlarms(getActivity().getBaseContext());
		// The id must name a stored alarm, because the returned model is used with no null check.
		AlarmModel alarm = dbHelper.getAlarm(id);
		alarm.isEnabled = isEnabled;
		dbHelper.updateAlarm(alarm);
		
		Toast.makeText(getActivity(), "Alerta " + ((isEnabled)? "ativado" : "desativado"), Toast.LENGTH_LONG).show();
		
		AlarmManagerHelper.setAlarms(getActivity().getBaseContext());
	}

	/**
	 * The id is sent as the "id" extra with request code 0, and the result comes back to
	 * onActivityResult.
	 */
	public void startAlarmDetailsActivity(long id){
        // start AlarmDetailsActivity for result
        Intent i = new Intent(getActivity().getBaseContext(), AlarmDetailsActivity.class);
        i.putExtra("id", id);
        startActivityForResult(i, 0);
    }
	
	/**
	 * The row is deleted only from the "Ok" button. "Cancelar" has no listener and only closes the
	 * dialog, and because the dialog is cancelable, back closes it too.
	 */
	public void deleteAlarm(final long id){
		Log.d("teste", "id: " + id);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Meu Sim");
		alert.setIcon(R.drawable.ic_launcher);
		alert.setMessage("Deseja excluir este alerta?");
		alert.setCancelable(true);
		
		alert.setNegativeButton("Cancelar", null);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Scheduled alarms are cancelled before the row is deleted and the others set again.
				AlarmManagerHelper.cancelAlarms(mContext);
				dbHelper.deleteAlarm(id);
				AlarmManagerHelper.setAlarms(mContext);
				// Visibility is worked out again because deleting the last alarm leaves an empty
				// list.
				if(dbHelper.getAlarms() != null && dbHelper.getAlarms().size() != 0)
					noAlarms.setVisibility(View.GONE);
				else
					noAlarms.setVisibility(View.VISIBLE);
				mAdapter.setAlarms(dbHelper.getAlarms());
				mAdapter.notifyDataSetChanged();
				Log.d("teste", "chegou aqui");
			}
		});
		
		alert.show();
		
	}
}
