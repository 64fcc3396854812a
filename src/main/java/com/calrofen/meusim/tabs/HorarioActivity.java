/*
 * Shows when the next bus of one itinerary reaches one stop, and lets the user open an alarm for
 * it. onCreate reads the stop and itinerary from the intent, either as serialized models or as a
 * JSON string, and stores their codes in codP and coditi. onResume and the refresh item send a
 * schedule request for codP through VolleyConnection. processFinish picks the bus entry for coditi
 * out of the response and switches between the forecast views and the no-forecast panel with
 * previsao. inboundProcessFinish handles the connection's second callback: it saves the returned
 * fence list in the "data" file and restarts LocationBackgroundService so the service runs again
 * after the file is written.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.MainActivity;
import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.alarme.AlarmDetailsActivity;
import com.calrofen.meusim.inbound.LocationBackgroundService;
import com.calrofen.meusim.model.FenceModel;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.OnibusModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnInboundTaskCompleted;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;
import com.calrofen.meusim.util.hal.HalResource;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorarioActivity extends FragmentActivity implements OnTaskCompleted, OnInboundTaskCompleted {

	private TextView ponto, itinerario, horario, tempo;
	private TextView txProx, txPrev;
	private LinearLayout lProx, lPrev, lSemPrev;
	private PontoModel mPonto;
	private ProgressDialog progressDialog;
	/**
	 * Stop id and itinerary code from onCreate; codP goes into the request URL, and coditi selects
	 * the bus entry inside the response.
	 */
	private String codP, coditi;
	private VolleyConnection conn;
	/**
	 * Counts failed inbound responses; it is raised only while it is 2 or less, so it stops at 3.
	 */
	private int errorCount = 0;
    /**
     * Built for FenceModel and used only by inboundProcessFinish.
     */
    private Gson gson;
	/**
	 * Set only when the intent carries "itinerario"; criaAlerta passes it on to the alarm screen.
	 */
	private ItinerarioModel iti;
	private Button alerta;
	/**
	 * Key under which the fence list is kept in the saved "data" map.
	 */
	private static String CONN_FENCES = "fences";


	/**
	 * The schedule is fetched again every time the activity comes to the foreground, so the time
	 * shown is refreshed on return; processFinish dismisses the dialog shown here.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// displays a progress dialog while the user waits for this to load
		progressDialog.show();

		// making the connection
		conn.connAdmin(
				"http://meusim-api.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id="
						+ codP, Request.Method.GET, null, "horario-ponto");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_horario);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// getting the views
		
		ponto = (TextView) findViewById(R.id.txDescPonto);
		itinerario = (TextView) findViewById(R.id.txDescItinerario);
		tempo = (TextView) findViewById(R.id.txDiferencaHorario);
		horario = (TextView) findViewById(R.id.txHoraOnibus);
		txProx = (TextView) findViewById(R.id.txProx);
		txPrev = (TextView) findViewById(R.id.txPrev);
		lProx = (LinearLayout) findViewById(R.id.lProx);
		lPrev = (LinearLayout) findViewById(R.id.lPrev);
		lSemPrev = (LinearLayout) findViewById(R.id.lSemPrev);	
		alerta = (Button) findViewById(R.id.btnCreateAlert);
		
		// The dialog cannot be cancelled, so it stays up until processFinish dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		
		// Both delegates point here: schedule replies arrive in processFinish and inbound replies
		// in inboundProcessFinish.
		conn = new VolleyConnection(this);
		conn.delegate = this;
		conn.delegateInbound = this;
		gson = Tools.createGson(FenceModel.class);


		
		if (new Tools(getApplicationContext()).verifyDayToRequest())
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale);
		
		/*
		 * Intent com itinerario e ponto serializados
		 */
		if (this.getIntent().hasExtra("itinerario")) {
			// The serialized route expects a "ponto" extra to come with "itinerario".
			iti = (ItinerarioModel) getIntent().getSerializableExtra("itinerario");
			mPonto = (PontoModel) getIntent().getSerializableExtra("ponto");

			getActionBar().setTitle(iti.getCodigo() + " / " + iti.getBandeira());
			ponto.setText(mPonto.getId() + " / " + mPonto.getEndereco());
			itinerario.setText(iti.getCodigo() + " / " + iti.getBandeira());

			coditi = iti.getCodigo();
			codP = mPonto.getId();
		/*
		 * Intent com os dados em JSON no extra "name"
		 */
		} else if (this.getIntent().hasExtra("name")) {
			// The JSON route uses the keys itiId, itiBandeira, pId and pEnd; if one is missing the
			// exception is only logged, and the fields assigned before it keep their values.
			JSONObject json;
			try {
				json = new JSONObject(getIntent().getStringExtra("name"));

				getActionBar().setTitle(
						json.getString("itiId") + " / "
								+ json.getString("itiBandeira"));
				ponto.setText(json.getString("pId") + " / "
						+ json.getString("pEnd"));
				itinerario.setText(json.getString("itiId") + " / "
						+ json.getString("itiBandeira"));

				coditi = json.getString("itiId");
				codP = json.getString("pId");
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.refresh, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// If MeuSimApp reports no visible activity, MainActivity is started before this one
		// finishes, so leaving the screen still lands on the main screen.
		case android.R.id.home:
			if (!MeuSimApp.isActivityVisible()) {
				Intent i = new Intent(getBaseContext(), MainActivity.class);
				startActivity(i);
			}
			finish();
			break;
		case R.id.action_refresh:

			// exibe um dialog de progressao enquanto o usuario espera a
			// mensagem

			progressDialog.show();

			// Sends the same request as onResume, under the same "horario-ponto" tag.
			conn.connAdmin(
					"http://meusim-api.example/cbchgjson.php?cidade=PK9&chave=API_KEY_PLACEHOLDER&id="
							+ codP, Request.Method.GET, null, "horario-ponto");

			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog is dismissed first, so it closes on both the error path and the success path.
	 */
	@Override
	public void processFinish(Map<String, Object> output) {
		
		if (progressDialog.isShowing())
			progressDialog.dismiss();

		if (output.get("retorno") == "erro") {
			Toast.makeText(this,
					getResources().getString(R.string.internet_error),
					Toast.LENGTH_LONG).show();
			previsao(false);
		} else {
			
			String str = output.get("retorno").toString();

			JSONObject retorno, infoponto;
			OnibusModel onibus;
			
			try {
				retorno = new JSONObject(str);
				// The stop parsed from "infoponto" replaces mPonto, including a stop that came
				// from the intent, so criaAlerta later sends the server's version.
				infoponto = new JSONObject(retorno.get("infoponto")
						.toString());
				mPonto = new Gson().fromJson(infoponto.toString(),
						PontoModel.class);

				// Verifica qual é o tipo do itinerario
				String tipo = "";
				// If several itineraries match coditi, the last one sets tipo; if none match, tipo
				// stays empty and the "partidas" list is used.
				for (ItinerarioModel iti : mPonto.getItinerarios()) {
					if (coditi.equals(iti.getCoditi()))
						tipo = iti.getTipo();
				}
				
				// verifica qual vai ser a lista de itinerarios (passagens ou
				// partidas)
				JSONArray objPontos;
				// Only type "2" reads "passagens"; every other type reads "partidas".
				if (tipo.equals("2")) {
					objPontos = new JSONArray(retorno.get("passagens").toString());
				} else {
					objPontos = new JSONArray(retorno.get("partidas").toString());
				}

				// parsing the result and picking the bus of this itinerary
				for (int i = 0; i < objPontos.length(); i++) {
					JSONObject obj = objPontos.getJSONObject(i);
					if (obj.get("coditi").equals(coditi)) {
						onibus = new Gson().fromJson(obj.toString(),
								OnibusModel.class);
						mPonto.setOnibus(onibus);
					}
				}

				// Se nao achou ônibus, sem previsao
				if (mPonto.getOnibus() != null) {
					
					horario.setText(mPonto.getOnibus().getHorario());
					
					// calcula a diferença de tempo até o horario do ônibus
					String diff = Tools.diffTime(mPonto.getOnibus()
							.getHorario());

					// "erro" indica que nao foi possivel calcular a diferença
					if (!diff.equals("erro")) {
						tempo.setText(diff);
						previsao(true);
						// On the JSON-extra route iti is never set, so the alert button that
						// previsao(true) just showed is hidden again.
						if(this.getIntent().hasExtra("name"))
							alerta.setVisibility(View.GONE);
					}
					else previsao(false);
				}
				else previsao(false);

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(
								getBaseContext(),
								"Ocorreu um erro. :( Espere alguns instantes e tente novamente.",
								Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Hands the current stop, itinerary and a fixed id of 9999999 to AlarmDetailsActivity.
	 */
	public void criaAlerta (final View v) {
		
		Intent i = new Intent(getBaseContext(), AlarmDetailsActivity.class);
		i.putExtra("ponto", mPonto);
		i.putExtra("itinerario", iti);
        Log.d("itinerarios", "iti: " + iti.getPontos());
		i.putExtra("id", 9999999L);
		startActivity(i);
	
	}
	
	/**
	 * true shows both labels, both forecast layouts and the alert button, and hides lSemPrev;
	 * false does the reverse.
	 */
	private void previsao(boolean prev) {
		if (prev) {
			txPrev.setVisibility(View.VISIBLE);
			txProx.setVisibility(View.VISIBLE);
			lPrev.setVisibility(View.VISIBLE);
			lProx.setVisibility(View.VISIBLE);
			alerta.setVisibility(View.VISIBLE);
			lSemPrev.setVisibility(View.GONE);		
		} else {
			txPrev.setVisibility(View.GONE);
			txProx.setVisibility(View.GONE);
			lPrev.setVisibility(View.GONE);
			lProx.setVisibility(View.GONE);
			alerta.setVisibility(View.GONE);
			lSemPrev.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The fence response is parsed as HalResource by the FenceModel-aware gson and then cast to
	 * FenceModel.
	 */
	@Override
	public void inboundProcessFinish(Map<String, Object> output) {

		if (output.get("retorno") != "erro") {
			JSONObject json;
			try {
				json = new JSONObject(output.get("retorno").toString());

				// The response is parsed as HalResource and cast to FenceModel, using the Gson
				// from Tools.createGson(FenceModel.class).
				FenceModel fence = (FenceModel) gson.fromJson(json.toString(),
						HalResource.class);

                // A non-empty fence list replaces the stored one; a null or empty list removes the
                // key, so old fences are not kept.
                Map file = (Map) FilesUtil.readFile("data", MeuSimApp.ctx);
                if (fence.getFence() != null && !fence.getFence().isEmpty()) {
                    file.put(CONN_FENCES, fence.getFence());
                } else {
                    file.remove(CONN_FENCES);
                }
                FilesUtil.writeFile(MeuSimApp.ctx, "data", file);

				// The service is stopped and started only after the data file has been written.
				stopService(new Intent(MeuSimApp.ctx, LocationBackgroundService.class));
                startService(new Intent(MeuSimApp.ctx, LocationBackgroundService.class));

			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
			
		} else {
			// conta as falhas da conexao
			if (errorCount <= 2)
				errorCount++;
		}
	}
}
