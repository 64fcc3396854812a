/*
 * Screen for creating or editing a bus-stop alert. It fills a 24-hour time picker, a day label and
 * the itinerary and stop labels from one of three sources chosen by the "id" extra, and on save
 * copies them into an AlarmModel whose name field holds a JSON object of route data. The json
 * field is shared state: it is loaded from a stored alert, patched by updateModelFromLayout and
 * onActivityResult, and read by saveAlarm, selectItinerario and selectPonto. Picking an itinerary,
 * stop or days starts another screen with request code 0, and onActivityResult tells the replies
 * apart by which extra key they carry. Saving cancels scheduled alarms, creates or updates the
 * row, then sets all alarms again.
 */
package com.calrofen.meusim.alarme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calrofen.meusim.R;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.AlarmModel;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.util.JsonHelper;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDetailsActivity extends FragmentActivity
{
	private TimePicker timePicker;
	
	private TextView txDays, txItinerario, txPonto;
	private Button btnPonto;
	private TextView txMenuPonto;
	
	private AlarmModel alarmDetails;
	/**
	 * Seven repeat flags, index 0 to 6, copied to and from AlarmModel repeating days in the same
	 * order; all false until a stored alert or AlarmDaysSet supplies them.
	 */
	private boolean[] weekDays;
	
	/**
	 * Built when the activity object is constructed, before onCreate runs, with the activity as
	 * its context.
	 */
	private AlarmDBHelper dbHelper = new AlarmDBHelper(this);
	
	private String cityId;
	/**
	 * Itinerary and stop picked in this session or passed in as extras; both stay null while
	 * editing a stored alert until the user picks again, and then json holds the stored values.
	 */
	private ItinerarioModel mItinerario;
	private PontoModel mPonto;
	private String nomeAlerta;
	/**
	 * Route data of the alert under the keys pId, pEnd, itiId, itiBandeira and itiPontos; its text
	 * becomes alarmDetails.name on save.
	 */
	private JSONObject json;
	
	private CustomerDataManager dataManager;
	
	private Tools tools;
	
	/**
	 * Current itinerary code, sent to the selection screen as the preselected row and compared in
	 * onActivityResult to detect an itinerary change.
	 */
	String codIti ="";
	
	
	@Override
	protected void onPause(){
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_details_alarm);
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		timePicker = (TimePicker)findViewById(R.id.alarm_details_time_picker);
		timePicker.setIs24HourView(true);

		// The picker starts at the current time; only the two branches that carry a time overwrite
		// it.
		Calendar c = Calendar.getInstance();
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		
		txDays = (TextView) findViewById(R.id.txDays);
		txItinerario = (TextView) findViewById(R.id.txItinerario);
		txPonto = (TextView) findViewById(R.id.txPontoAlerta);
		btnPonto = (Button) findViewById(R.id.btnPonto);
		txMenuPonto = (TextView) findViewById(R.id.txMenuPonto);
		
		dataManager = new CustomerDataManager(this);
		cityId = dataManager.getCurrentCity().getID();
		
		weekDays = new boolean[7];
		Arrays.fill(weekDays, false);
		
		json = new JSONObject();
		
		tools = new Tools(this);
		
		// -1 means a new blank alert, 9999999 means a new alert prefilled from the "ponto" and
		// "itinerario" extras, and any other value is the id of a stored alarm row.
		long id = getIntent().getExtras().getLong("id");
		
		if(id == -1)
		{
			getActionBar().setTitle("Criar Alerta");
	
			//Here we are dealing with a new alarm, so we create a new one from the model
			alarmDetails = new AlarmModel();
			txDays.setText("NUNCA");
			
		}else if(id == 9999999)
		{
			getActionBar().setTitle("Editar Alerta");

			//Here we are dealing with a new alarm, so we create a new one from the model
			alarmDetails = new AlarmModel();
			txDays.setText("NUNCA");
			
			mPonto = (PontoModel) getIntent().getExtras().getSerializable("ponto");
			mItinerario = (ItinerarioModel) getIntent().getExtras().getSerializable("itinerario");
			
			// The bus time is expected as "HH:MM"; for example "07:45" splits into "07" and "45",
			// which become hour 7 and minute 45 below.
			String[] mHorario = mPonto.getOnibus().getHorario().split(":");
			
			Log.d("itinerarios","iti: "+mItinerario.getPontos());
			
			codIti = mItinerario.getCodigo();
			
			// With an itinerary known, the stop picker is made active.
			txMenuPonto.setTextColor(getResources().getColor(R.color.content_text));
			btnPonto.setEnabled(true);
			
			txItinerario.setText(mItinerario.getCodigo()+" / " +mItinerario.getBandeira());
			txPonto.setText(mPonto.getId()+" - " +mPonto.getEndereco());
			
			
			timePicker.setCurrentMinute(Integer.valueOf(mHorario[1]));
			timePicker.setCurrentHour(Integer.valueOf(mHorario[0]));
			
		}else
		{
			try
			{
				//Here we have received a proper id, so we are editing an existing alarm
				//Did we receive an existing alert? We query the database for an alert with this id
				alarmDetails = dbHelper.getAlarm(id);
				timePicker.setCurrentMinute(alarmDetails.timeMinute);
				timePicker.setCurrentHour(alarmDetails.timeHour);
				
				/*
				 * Popular campos com os dados do json
				 */
				json = new JSONObject(alarmDetails.name);
				txMenuPonto.setTextColor(getResources().getColor(R.color.content_text));
				btnPonto.setEnabled(true);
				
				txItinerario.setText(json.getString("itiId")+" / "+json.getString("itiBandeira"));
				txPonto.setText(json.getString("pId")+" - "+json.getString("pEnd"));
				
				// Seeds codIti from the stored alert so the selection screens preselect its
				// itinerary.
				codIti = json.getString("itiId");
				
				weekDays[0] = alarmDetails.getRepeatingDay(0);
				weekDays[1] = alarmDetails.getRepeatingDay(1);
				weekDays[2] = alarmDetails.getRepeatingDay(2);
				weekDays[3] = alarmDetails.getRepeatingDay(3);
				weekDays[4] = alarmDetails.getRepeatingDay(4);
				weekDays[5] = alarmDetails.getRepeatingDay(5);
				weekDays[6] = alarmDetails.getRepeatingDay(6);
				
				// The flags are turned into the label text by Tools; the same call refreshes the
				// label after AlarmDaysSet returns.
				txDays.setText(tools.setDaysSelected(weekDays));
				
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 switch (item.getItemId()) 
		 {
			// Respond to the action bar's Up/Home button
				case android.R.id.home:
					// Home closes the screen without saving; the call still falls through to the
					// superclass.
					finish();
					break;
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	private void updateModelFromLayout()
	{
		try {
			// Moves picker time, city, route JSON and day flags into alarmDetails, mutating the
			// same model that saveAlarm then stores.
			alarmDetails.timeMinute = timePicker.getCurrentMinute();
			alarmDetails.timeHour = timePicker.getCurrentHour();
			alarmDetails.cityId = cityId;
			
			/*
			 * Montar o JSON com os dados do alerta
			 */
			if(mPonto != null){
				json.put("pId", mPonto.getId());
				json.put("pEnd", mPonto.getEndereco());
			}
			// Itinerary keys are rewritten only when both an itinerary and a stop are held, so a
			// new itinerary without a new stop leaves the stored itinerary keys in place.
			if(mItinerario != null && mPonto != null){
			// When getCodigo is null, getCoditi supplies itiId, so either code ends up under the
			// same key that selectItinerario and onCreate read.
			if(mItinerario.getCodigo() == null){
				json.put("itiId", mItinerario.getCoditi());
			}
			else{
				json.put("itiId", mItinerario.getCodigo());
			}
				json.put("itiBandeira", mItinerario.getBandeira());
				json.put("itiPontos", mItinerario.getPontos());
	
			}
			
			alarmDetails.name = json.toString();
			
			Log.d("json","json string" + json.toString());
			
			// Days are copied from weekDays after the JSON step, so a JSONException above skips
			// them and the enable flags.
			alarmDetails.setRepeatingDay(0, weekDays[0]);
			alarmDetails.setRepeatingDay(1, weekDays[1]);
			alarmDetails.setRepeatingDay(2, weekDays[2]);
			alarmDetails.setRepeatingDay(3, weekDays[3]);
			alarmDetails.setRepeatingDay(4, weekDays[4]);
			alarmDetails.setRepeatingDay(5, weekDays[5]);
			alarmDetails.setRepeatingDay(6, weekDays[6]);
			
			// Saving always re-enables the alarm, and the chosen days repeat every week.
			alarmDetails.isEnabled = true;
			alarmDetails.repeatWeekly = true;
			
		} catch (JSONException e)
		{
		
			e.printStackTrace();
		}
	
	}
	
	public void saveAlarm(View v)
	{
		updateModelFromLayout();
		
		// The stop is the one chosen in this session or, for an edited alert, the stored one
		// (pId, blanked when another itinerary is picked). An empty JSONObject serialises as "{}"
		// (2 chars), so a length below 4 means no route data.
		if(alarmDetails.name.isEmpty() || alarmDetails.name.length() < 4 || (mPonto == null && json.optString("pId").isEmpty())){

			Toast.makeText(this, "Você deve informar os dados do itinerário e ponto para criar o alerta.", Toast.LENGTH_LONG).show();
			
		}
		else{
		
		//Cancel existing notifications of the alarm
		AlarmManagerHelper.cancelAlarms( this);

		// A negative id selects createAlarm; any other id updates the row with that id.
		if(alarmDetails.id < 0)
		{
			dbHelper.createAlarm( alarmDetails);
		}
		
		else
		{
			dbHelper.updateAlarm( alarmDetails);
		}
		
		Toast.makeText(AlarmDetailsActivity.this, "Alerta criado", Toast.LENGTH_LONG).show();
		//Reset all current alarms
		AlarmManagerHelper.setAlarms(this);
		// RESULT_OK lets the calling screen know an alert was saved.
		setResult(Activity.RESULT_OK);
		finish();
		}
	} 
	
	public void cancelForm(View v)
	{
		finish();
	}
	
	public void selectItinerario(View v){
		
		// The preselected code comes from the session itinerary first, then the stored itiId, and
		// otherwise keeps whatever codIti already holds.
		Intent intent = new Intent(getBaseContext(), AlarmDetailsSetActivity.class);
		intent.putExtra("opt", "itinerario");
		if(mItinerario != null){
			if(mItinerario.getCodigo() == null){
				codIti = mItinerario.getCoditi();
			}else{
				codIti = mItinerario.getCodigo();
				}
			}else if(json.has("itiId")){
				try {
					codIti = json.get("itiId").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		intent.putExtra("selected", codIti);

		startActivityForResult(intent, 0);
		
	}
	
	public void selectPonto(View v){
		
		Intent intent = new Intent(getBaseContext(), AlarmDetailsSetActivity.class);
		intent.putExtra("opt", "ponto");
		// Id of the stop to preselect; stays empty when no stop is known.
		String  sel = "";
		List<String> listPontos = new ArrayList<String>();
		// The stop list starts from the chosen itinerary. When no itinerary was chosen and no stop
		// model is held, the saved itinerary code and itiPontos ids are used.
		if(mItinerario != null){
			// An itinerary read from the database has no stop list.
			if(mItinerario.getPontos() != null)
				listPontos = mItinerario.getPontos();
			if(mItinerario.getCodigo() == null){
				codIti = mItinerario.getCoditi();
			}else{
				codIti = mItinerario.getCodigo();
				}
			}
		if(mPonto != null){
			sel = mPonto.getId();
			}
		else if(json.has("pId")){
				try {
					sel = json.get("pId").toString();
					if(mItinerario == null){
						codIti = json.getString("itiId");
						// itiPontos is read back by parsing its text as a JSONArray and turning
						// each integer into a string id.
						List<Integer> listInt = JsonHelper.toList(new JSONArray(json.get("itiPontos").toString())); 
						for (Integer i : listInt) {
							listPontos.add(String.valueOf(i));
						}
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		// An empty list makes the selection screen look up the stops by the itinerary code sent as
		// "iti" instead.
		ArrayList<String> pontosExtra = new ArrayList<String>();
		if(!listPontos.isEmpty()){
			pontosExtra.addAll(listPontos);
		}
		
		intent.putExtra("selected", sel);
		intent.putExtra("listPontos", pontosExtra);
		intent.putExtra("iti", codIti);

		startActivityForResult(intent, 0);
		
	}
	
	public void selectDays(View v){
		
		Intent intent = new Intent(getBaseContext(), AlarmDaysSet.class);
		// The current flags are sent so AlarmDaysSet opens with them ticked.
		intent.putExtra("weekSet", weekDays);
		
		startActivityForResult(intent, 0);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK)
		{
			// Replies are told apart by extra key: "weekReturn" from AlarmDaysSet, "alarmName", or
			// "opt" from AlarmDetailsSetActivity, which returns its starting intent and so carries
			// none of the first two.
			if(data.getExtras().containsKey("weekReturn"))
			{
				// The returned array replaces weekDays, so later saves and day picks use it.
				weekDays = data.getBooleanArrayExtra("weekReturn");
				txDays.setText(tools.setDaysSelected(weekDays));
				
			}else if(data.getExtras().containsKey("alarmName"))
			{
				String nome = data.getStringExtra("alarmName");
				
				txItinerario.setText(nome);
				
			}else if(data.getExtras().containsKey("opt"))
			{
				
				if(data.getStringExtra("opt").equals("itinerario")){
					
					if(data.getExtras().getSerializable("retIti") !=null){
						mItinerario = (ItinerarioModel) data.getExtras().getSerializable("retIti");
						
						txMenuPonto.setTextColor(getResources().getColor(R.color.content_text));
						btnPonto.setEnabled(true);
						// A returned itinerary whose coditi differs from codIti drops the stop;
						// blanking pId also makes saveAlarm refuse until a new stop is picked, for
						// example codIti "101" and a returned coditi "205".
						if(!codIti.equals(mItinerario.getCoditi())){
							txPonto.setText("");
							mPonto = null;
							
							try {
								json.put("pId", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// codIti is not updated here; selectItinerario and selectPonto recompute
						// it from mItinerario.
						txItinerario.setText(mItinerario.getCoditi()+" / "+mItinerario.getBandeira());
					}
				}else{
				
					// A null retPonto, sent when no row was tapped, leaves the current stop
					// unchanged.
					if(data.getExtras().getSerializable("retPonto") !=null){
						mPonto = (PontoModel) data.getExtras().getSerializable("retPonto");
						txPonto.setText(mPonto.getId()+" - "+mPonto.getEndereco());
					}
				}
			}
		
			}

		}

}
