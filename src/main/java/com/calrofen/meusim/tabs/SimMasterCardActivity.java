/*
 * Lists the user's stored cards and, when one is tapped, fetches that card's transaction statement
 * from the server. populateList takes the cards from the local "card" file, and getExtratoCard
 * builds a JSON request from the card's credentials and posts it tagged "extract". processFinish
 * turns the reply into Extract items, saves them with the chosen card in the local "extractfile"
 * map and starts SimMasterCardManagementActivity; on failure it shows a message instead. onStop
 * cancels a pending "extract" request.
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
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.MasterCardAdaper;
import com.calrofen.meusim.model.Card;
import com.calrofen.meusim.model.Extract;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.JsonHelper;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimMasterCardActivity extends FragmentActivity implements OnTaskCompleted {

	private ListView mastercardList;
	private MasterCardAdaper cardAdaper;
	/**
	 * Replaced by the stored list in populateList before the adapter is built; the adapter and the
	 * click listener use this same list, so a clicked position indexes the card shown there.
	 */
	private List<Card> cards = new ArrayList<Card>();
	private List<Extract> extract;
	private Map<String, Object> file;
	/**
	 * Kept from the request so processFinish can save the card alongside its statement.
	 */
	private Card cardSelecionado;
	private VolleyConnection conn;
	private Tools tools;
	private ProgressDialog progressDialog;
	private Map params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mastercard);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mastercardList = (ListView)findViewById(R.id.mastercardList);
		cardAdaper = new MasterCardAdaper(this, populateList());
		mastercardList.setAdapter(cardAdaper);
		
		mastercardList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				getExtratoCard(cards.get(position));
			}
			
		});
		
		extract = new ArrayList<Extract>();
		tools = new Tools(getApplicationContext());
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		
		// Loaded once and reused, so keys other than card and extract survive each rewrite; a
		// missing file gives an empty map.
		file = (Map<String, Object>) FilesUtil.readFile("extractfile", getBaseContext());
		
		if(file == null){
			file = new HashMap<String, Object>();
		}
	}
	
	private List<Card> populateList(){
		params = (Map) FilesUtil.readFile("card", getBaseContext());
		// Without a "cards" entry the empty list from the field initializer is kept and the list
		// shows nothing.
		if(params.get("cards") != null)
			cards = (List<Card>) params.get("cards");
		
		return cards;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
        default:
        	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// conn is null until a card has been tapped, so the cancel and the dismiss happen only
		// after a request was sent.
		if(conn != null) {
			conn.cancelTagRequest("extract");
			progressDialog.dismiss();
		}
		
		Log.d("simcard", "simcard stoped");
	}
	
	private void getExtratoCard(Card card){
		progressDialog.show();
		extract.clear();
		Map<String, String> mJson = new HashMap<String, String>();
	
		mJson.put("login", card.getLogin().toString());
		mJson.put("cpf", card.getCPF().toString());
		mJson.put("password", card.getPassword().toString());
		mJson.put("pan", card.getPAN().toString());
		mJson.put("cartao", card.getNumero().toString());
		mJson.put("ip", tools.getLocalIpAddress().toString());
		// This fixed tipo goes with empty start and end periods; SimMasterCardFiltroActivity sends
		// "D" or "M" with real dates instead.
		mJson.put("tipo", "7D");
		mJson.put("periodoinicial", "");
		mJson.put("periodofinal", "");
				
		JSONObject obj = null;
		
		try {
			obj = (JSONObject) JsonHelper.toJSON(mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> mParam = new HashMap<String, String>();
		// The whole request travels as one JSON string under the form key "dados".
		mParam.put("dados", obj.toString());
		
		cardSelecionado = card;
		
		conn = new VolleyConnection(this);
		conn.delegate = this;
		conn.connAdmin("https://app.example/api/consultarextratocartao", Request.Method.POST, mParam, "extract");
	}

	@Override
	public void processFinish(Map<String, Object> output) {
		if(progressDialog.isShowing()) 
			progressDialog.dismiss();
		
		
		// On failure the saved statement is removed and the file rewritten, so extractfile keeps
		// no items from an earlier request.
		if(output.get("retorno") == "erro"){
			Toast.makeText(this, getResources().getString(R.string.server_not_found), Toast.LENGTH_LONG).show();
			file.remove("extract");
			FilesUtil.writeFile(getBaseContext(), "extractfile", file);
		}else{
			extract = new ArrayList<Extract>();
			JSONArray response = null;
			
			try {
				JsonParser parser = new JsonParser();
				JsonElement obj = parser.parse(output.get("retorno").toString());
				// Valid JSON that is not an array makes the JSONArray constructor throw, and
				// malformed JSON makes the Gson parser throw; either way response stays null.
				response = new JSONArray(obj.toString());
			} catch (JSONException | JsonSyntaxException e) {
				e.printStackTrace();
			}
			
			if(response == null){
				String erro_message = getResources().getString(R.string.server_not_found);
				
				try {
					JSONObject reader = new JSONObject(output.get("retorno").toString());
					
					// When the body is an object with status "erro", its message replaces the
					// default text; otherwise the server_not_found text is shown.
					if(reader.get("status") != null && reader.get("status").toString().equals("erro"))
						erro_message = reader.get("message").toString();
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
					
				Toast.makeText(this, erro_message, Toast.LENGTH_LONG).show();
			}else{
				if(response.length() > 0){
					for(int i=0;i<response.length();i++) {
						try {
							// Each element needs DataTransacao, Estabelecimento and Valor; an
							// element missing one is skipped and the loop goes on.
							Extract item = new Extract();
							item.setDataTransacao(response.getJSONObject(i).get("DataTransacao").toString());
							item.setEstabelecimento(response.getJSONObject(i).get("Estabelecimento").toString());
							item.setValor(response.getJSONObject(i).get("Valor").toString());
							extract.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Saved even when the array is empty; SimMasterCardFiltroActivity later reads the
				// card back from this file.
				file.put("card", cardSelecionado);
				file.put("extract", extract);
				
				FilesUtil.writeFile(getBaseContext(), "extractfile", file);
				
				Intent i = new Intent(getBaseContext(),SimMasterCardManagementActivity.class);
				startActivity(i);
			}
		}
	}

}
