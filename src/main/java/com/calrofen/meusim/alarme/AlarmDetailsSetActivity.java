/*
 * Selection list for either an itinerary or a stop, chosen by the "opt" extra. Itineraries come
 * from a map cached in the "data" file or, when absent, from a server request whose parsed result
 * is written back to that file. Stops are always fetched: directly by a comma list of ids, or,
 * when no ids were passed, first by itinerary code to learn the ids and then by those ids.
 * VolleyConnection calls processFinish, which uses opt and last to tell which reply arrived. The
 * tapped row is held and returned only when the select action is pressed, and setChecked marks the
 * row matching the "selected" extra.
 */
package com.calrofen.meusim.alarme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.AlarmDetailsSetItinerarioAdapter;
import com.calrofen.meusim.adapter.AlarmDetailsSetPontoAdapter;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDetailsSetActivity extends FragmentActivity implements OnTaskCompleted{
	
	
	private ListView list;
	private String opt, selected;
	
	private List<ItinerarioModel> itinerarios;
	private List<PontoModel> mPontos;
	/**
	 * Stop ids as strings, from the "listPontos" extra or from the first fetched itinerary.
	 */
	private List<String> sPontos;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Map persisted under the name "data"; its "itinerarios" entry serves as the itinerary cache.
	 */
	private Map<String, Object> file;
	
	private VolleyConnection conn;
	
	/**
	 * Null until a row is tapped; the select action returns whatever is held, null included.
	 */
	private ItinerarioModel selItinerario;
	private PontoModel selPonto;
	
	private int x=0;
	/**
	 * Number of known stop ids: 0 means the next "pontos" reply is the itinerary lookup, any other
	 * value means it carries stop details.
	 */
	private int last = 0;
	
	@Override
	protected void onPause(){
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_details_set);
		list = (ListView) findViewById(R.id.lAlarmDetailsSet);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		
		file = (Map<String, Object>) FilesUtil.readFile("data", getBaseContext());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		// Not cancelable, so the list stays blocked until processFinish dismisses the dialog.
		progressDialog.setCancelable(false);
		
		conn = new VolleyConnection(this);
		// Replies from connAdmin arrive in processFinish through this delegate.
		conn.delegate = this;
		
		opt = getIntent().getStringExtra("opt");
		selected = getIntent().getStringExtra("selected");
		
		Log.d("selec","ha!"+selected);
		
		itinerarios = new ArrayList<ItinerarioModel>();
		
		if(opt.equals("itinerario")){ 
			getActionBar().setTitle("Selecione o Itinerário");
			
			// The cached list is used when present, so the itinerary request runs only when the
			// file has no "itinerarios" entry.
			if(file.get("itinerarios") == null){
			
				progressDialog.show();
				String url;
				url = "https://transit-data.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-1";
				conn.connAdmin(url, Request.Method.GET, null, "itinerarios");
			}else{
				itinerarios = (List<ItinerarioModel>) file.get("itinerarios");
				AlarmDetailsSetItinerarioAdapter adapter = new AlarmDetailsSetItinerarioAdapter(getBaseContext(), itinerarios,selected);
				list.setAdapter(adapter);
				setChecked();
			}
			
		}else{
			getActionBar().setTitle("Selecione o Ponto");
			mPontos = new ArrayList<PontoModel>();
			
			sPontos  =  getIntent().getStringArrayListExtra("listPontos");
			
			String cod = getIntent().getStringExtra("iti");
			
			Log.d("result","array: "+sPontos);
			
			last = sPontos.size();
			
			if(last == 0){
				progressDialog.show();
				String url;
				
				url = "https://transit-data.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-1&coditis="+cod;
				conn.connAdmin(url, Request.Method.GET, null, "pontos");
			}
			else{
				// For ["12", "34"], toString gives "[12, 34]"; stripping the brackets and the
				// spaces after commas gives "12,34".
				String idList = sPontos.toString();

				String csv = idList.substring(1, idList.length()-1).replace(", ", ",");
				
				progressDialog.show();
				String url;
				
				url= "https://transit-data.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-3&idlist="+csv;
				conn.connAdmin(url, Request.Method.GET, null, "pontos");
			}
			
		}
		
		list.setOnItemClickListener(onItemClick);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 switch (item.getItemId()) 
		 {
		 
		 	case android.R.id.home:
		 		finish();
		 		break;
		 	case R.id.action_select:
		 		// The starting intent is reused as the result, so its extras travel back along
		 		// with opt and the chosen model.
		 		Intent i = getIntent();
		 		i.putExtra("opt", opt);
		 		if(opt.equals("itinerario")){
		 			i.putExtra("retIti", selItinerario);
		 		}else{
		 			i.putExtra("retPonto", selPonto);
		 		}
				setResult(Activity.RESULT_OK,i);

		 		finish();
		 		break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tapping only records the row; nothing is returned until the select action.
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			
			if(opt.equals("itinerario"))
			selItinerario = (ItinerarioModel) adapter.getItemAtPosition(position);
			else
			selPonto = (PontoModel) adapter.getItemAtPosition(position);
			
		}
	};

	@Override
	public void processFinish(Map<String, Object> output) {
		// An "erro" reply ends the wait with the network error message and leaves the list empty.
		if (output.get("retorno")=="erro"){
			
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
			
		}else{
		
		try {
			// Any other reply is JSON text whose array key depends on the request.
			JSONObject json = new JSONObject(output.get("retorno").toString());	
			
			if(opt.equals("itinerario")){ 
				
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				JSONArray array = new JSONArray(json.get("itinerarios").toString());
				Log.d("teste","retorno array" + array);
	
				itinerarios = new Gson().fromJson(array.toString(), new TypeToken<List<ItinerarioModel>>(){}.getType()); 
	
				AlarmDetailsSetItinerarioAdapter adapter = new AlarmDetailsSetItinerarioAdapter(getBaseContext(), itinerarios,selected);
				
				// The parsed list is cached in the file so later openings skip the request.
				file.put("itinerarios", itinerarios);
	
				FilesUtil.writeFile(getBaseContext(), "data",file);
				
				list.setAdapter(adapter);
				
				setChecked();
			
		}else{
			// With no stop ids yet, this reply is the lookup by itinerary code and lists
			// itineraries under "itinerarios".
			if(last == 0){
				
				JSONArray array = new JSONArray(json.get("itinerarios").toString());
				Log.d("teste","retorno array" + array);
	
				for(int i = 0 ; i < array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
		
					ItinerarioModel itinerario = new Gson().fromJson(obj.toString(), ItinerarioModel.class);
					itinerarios.add(itinerario);
				}
				// No itinerary has this code: the wait ends with no stop listed.
				if(itinerarios.isEmpty()){
					progressDialog.dismiss();
					return;
				}
				// The first itinerary's stop ids drive the second request, and last is updated so
				// its reply takes the other branch.
				sPontos = itinerarios.get(0).getPontos();
				
				last = sPontos.size();
				
				String idList = sPontos.toString();

				String csv = idList.substring(1, idList.length()-1).replace(", ", ",");
				
				String url = "https://transit-data.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-3&idlist="+csv;
				
				// The dialog shown in onCreate is still open; showing it again keeps the wait
				// going for the second request.
				progressDialog.show();
				conn.connAdmin(url, Request.Method.GET, null, "pontos");
				}else{
				
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				// Stop details arrive under "infoponto", one object per stop, turned into
				// PontoModel by Gson.
				JSONArray infoponto = new JSONArray(json.get("infoponto").toString());
				
				for(int i = 0 ; i < infoponto.length(); i++){
					
					JSONObject obj = infoponto.getJSONObject(i);
					
					PontoModel ponto = new Gson().fromJson(obj.toString(), PontoModel.class);
								
					mPontos.add(ponto);
							
				}
						
					AlarmDetailsSetPontoAdapter adapter = new AlarmDetailsSetPontoAdapter(getBaseContext(), mPontos,selected);
					list.setAdapter(adapter);
					
					setChecked();
				}
				}
				} catch (JSONException e) 
				{
				e.printStackTrace();
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
				}
		}
	}
	
	private void setChecked(){
		// 999999999 marks no match; the loops keep the last matching row, so with "selected" equal
		// to "205" at index 3, row 3 is checked.
		int pos = 999999999;
		if(opt.equals("itinerario")){ 
			for(ItinerarioModel p : itinerarios){
				if(p.getCoditi().equals(selected)){
					pos = itinerarios.indexOf(p);
				}
			}
		}else{
			for(PontoModel p : mPontos){
				Log.d("selec",p.getId());
				if(p.getId().equals(selected)){
					Log.d("selec","entrou");
					pos = mPontos.indexOf(p);
				}
			}
		}
		Log.d("teste","scurimba!"+pos);
		// When nothing matches, no row is checked.
		if(pos != 999999999)
		list.setItemChecked(pos, true);
	}

}
