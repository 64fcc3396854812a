/*
 * Lists the itineraries of either a stop (intent extra "ponto") or a line (extra "linha") and
 * opens the next screen when one is tapped. Stop rows open HorarioActivity with the itinerary and
 * the stop, and line rows open ItineraryOnScreenFragment with the itinerary only. Stored data
 * comes from CustomerDataManager. For a line with nothing stored, getAllItinerary asks the server
 * through VolleyConnection, and processFinish parses the answer, stores it and fills the list. The
 * fields itinerarios, adapter and linha are shared by these steps and replaced on each load.
 */
package com.calrofen.meusim.tabs;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrofen.meusim.ItineraryOnScreenFragment;
import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.ItinerariosAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LinhaModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PontoItinerarioActivity extends FragmentActivity implements OnTaskCompleted{
	
	private CustomerDataManager dataManager;
	private ListView list;
	private LinhaModel linha;
	private PontoModel ponto;
	private ItinerariosAdapter adapter;
	private List<ItinerarioModel> itinerarios;
	private VolleyConnection conn;
	private LinearLayout lSemItinerario;
	private ImageButton btnRefresh;
	private ProgressDialog progressDialog;

	/**
	 * Sets the transition animation used when this screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ponto_itinerario);

		list = (ListView) findViewById(R.id.listItinerariosPontos);
		lSemItinerario = (LinearLayout) findViewById(R.id.lSemIti);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefreshIti);
		
		// Built once here. It is shown only in getAllItinerary just before a request and dismissed
		// at the end of processFinish.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		
		conn = new VolleyConnection(this);
		// Routes the network answer back to processFinish on this activity.
		conn.delegate = this;
		
		dataManager = new CustomerDataManager(MeuSimApp.ctx);
		
		// The stop extra is tested first, so if both extras are present the stop path wins.
		if(getIntent().hasExtra("ponto")){

			ponto		= (PontoModel) getIntent().getSerializableExtra("ponto");

			boolean favorite = getIntent().getBooleanExtra("favorite", false);

			getActionBar().setTitle(ponto.getEndereco());

			// With exactly one favorite, HorarioActivity opens at once, but the list below is
			// still built, so going back shows it. With no favorites, all stored itineraries of
			// the stop are used. With several, only the favorites are listed.
			if(favorite){
				itinerarios = dataManager.getFavoriteItineraries(ponto);
				if(itinerarios.size() == 1){
					Intent i = new Intent(new Intent(getBaseContext(), HorarioActivity.class));
					i.putExtra("itinerario", itinerarios.get(0));
					i.putExtra("ponto", ponto);
					startActivity(i);
				}else if(itinerarios.isEmpty()){
					itinerarios = dataManager.getItinery(ponto);
				}
			}else{
				itinerarios = dataManager.getItinery(ponto);
				// A stop not stored yet (opened from the map) lists the itineraries it came with.
				if(itinerarios.isEmpty() && ponto.getItinerarios() != null)
					itinerarios = ponto.getItinerarios();
			}

			// The adapter gets the stop, so the rows are built for that stop rather than for a
			// line.
			adapter   = new ItinerariosAdapter(getBaseContext(), itinerarios, ponto);

			list.setAdapter(adapter);	
			list.setOnItemClickListener(onItemClickPonto);

		}else if(getIntent().hasExtra("linha")){
			linha = (LinhaModel) getIntent().getSerializableExtra("linha");

			boolean favorite = getIntent().getBooleanExtra("favorite", false);

			getActionBar().setTitle(linha.getCodlinha()+" "+linha.getNome());

			// One favorite fills the list and opens ItineraryOnScreenFragment directly. Several
			// favorites fill the list only. None falls through to the same load as the
			// non-favorite case.
			if(favorite){
				itinerarios = dataManager.getFavoriteItineraries(linha);
				if(itinerarios.size() == 1){
					adapter = new ItinerariosAdapter(getBaseContext(), itinerarios, linha);
					list.setAdapter(adapter);
					Intent i = new Intent(new Intent(getBaseContext(), ItineraryOnScreenFragment.class));
					i.putExtra("itinerario", itinerarios.get(0));
					startActivity(i);
				}else if(itinerarios.size() > 1){
					adapter = new ItinerariosAdapter(getBaseContext(), itinerarios, linha);
					list.setAdapter(adapter);
				}else{
					getAllItinerary();
				}
			}else{
				getAllItinerary();
			}
			list.setOnItemClickListener(onItemClickItinerario);

		}
		//exibi botao voltar na actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Entry animation, the counterpart of the one set in onPause.
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		
		// Refresh repeats the line load, which reads the linha field.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getAllItinerary();
				
			}
		});

	}

	/**Get all itineraries of line.*/
	public void getAllItinerary(){
		// Stored itineraries of the line are tried first. Only when none exist is the dialog shown
		// and a request sent with the line code, tagged "itinerarios-linhas". Its answer arrives
		// in processFinish. Otherwise the list is filled at once without network.
		dataManager = new CustomerDataManager(getApplicationContext());
		itinerarios = dataManager.getItinery(linha);
		if(itinerarios.isEmpty()){
			progressDialog.show();
			conn.connAdmin("http://transit.example/cbchgjson.php?cidade=PK9&chave=YOUR_API_KEY&id=-1&acodlinhas="+linha.getCodlinha(), Request.Method.GET, null, "itinerarios-linhas");
		}else{
			adapter = new ItinerariosAdapter(getBaseContext(), itinerarios, linha);
			list.setAdapter(adapter);
		}
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common, menu);
		return true;
	}  

	//seleciona item menu superior
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow just closes this activity.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	AdapterView.OnItemClickListener onItemClickItinerario = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			ItinerarioModel itinerario = (ItinerarioModel) adapter.getItemAtPosition(position);
			
			Intent i = new Intent(new Intent(getBaseContext(), ItineraryOnScreenFragment.class));
			
			i.putExtra("itinerario", itinerario);
			startActivity(i);
		}
	};

	AdapterView.OnItemClickListener onItemClickPonto = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			ItinerarioModel itinerario = (ItinerarioModel) adapter.getItemAtPosition(position);

			Intent i = new Intent(new Intent(getBaseContext(), HorarioActivity.class));

			i.putExtra("itinerario", itinerario);
			i.putExtra("ponto", ponto);
			startActivity(i);
		}
	};

	@Override
	public void processFinish(Map<String, Object> output) {
		// On a network error a toast is shown with the no-itinerary layout, and whatever adapter
		// the list already had is kept.
		if(output.get("retorno") == "erro"){
        	//bloqueia a tela e exibe mensagem de Falha
			Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
			lSemItinerario.setVisibility(View.VISIBLE);
		}else{
			try {
				// The answer must be a JSON object whose "itinerarios" field is an array. Gson
				// maps each element to an ItinerarioModel. A malformed answer lands in the catch
				// and shows the no-itinerary layout.
				JSONObject json = new JSONObject(output.get("retorno").toString());

				JSONArray array = new JSONArray(json.get("itinerarios").toString());
				Log.d("teste", "retorno array"+array);
				itinerarios = new Gson().fromJson(array.toString() , new TypeToken<List<ItinerarioModel>>(){}.getType());
				Log.d("teste", "2");
				dataManager = new CustomerDataManager(getApplicationContext());
				
				// Storing the result lets the next getAllItinerary for this line find it locally
				// and skip the request.
				dataManager.insertItinerary(itinerarios);
				
				Log.d("teste", "3");
				adapter = new ItinerariosAdapter(getBaseContext(), itinerarios, linha);
				Log.d("teste", "4");
				list.setAdapter(adapter);
				Log.d("teste", "5");
				lSemItinerario.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
				lSemItinerario.setVisibility(View.VISIBLE);
			}
		}
		// Runs after both branches. The check avoids dismissing a dialog that was never shown.
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		
	}
}
