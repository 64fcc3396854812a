/*
 * Shows one stored card's number, balance and brand logo, and lists its statement entries. The
 * card and its statement are kept in a map saved under "extractfile" through FilesUtil. The screen
 * reads that map when it is created and reloads the list from it on every resume. Tapping the 7,
 * 15 or 30 day filter highlights it and posts the card's credentials with a period code to the
 * server. processFinish turns the reply's JSON array into Extract items, saves them with the card,
 * and redraws the list from the saved map, while the "others" filter opens a separate filter
 * screen.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.MasterCardManagementAdapter;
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

public class SimMasterCardManagementActivity extends FragmentActivity implements
		OnTaskCompleted {

	private MasterCardManagementAdapter cardManagementAdapter;
	private ListView extractList;
	private TextView id_card, card_saldo1, card_saldo2, seven_days,
			fifteen_days, thirty_days, others_days, validate_card, empty_list,
			count_card;
	private ProgressDialog progressDialog;
	private VolleyConnection conn;
	private Tools tools;
	/**
	 * List currently shown; replaced by the saved "extract" entry whenever one exists, and cleared
	 * before each server request.
	 */
	private List<Extract> extracts = new ArrayList<Extract>();
	/**
	 * Fresh list built from each successful server reply; this is the one written to the file.
	 */
	private List<Extract> extract;
	private Card card;
	/**
	 * Last map read from the file, refreshed by both populateCard and populateList on every call.
	 */
	private Map params;
	private ImageView logoCard;

	/**
	 * In-memory copy of the saved map that processFinish edits and writes back, so entries it does
	 * not touch keep their loaded values.
	 */
	private Map<String, Object> file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mastercard_management);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		extractList = (ListView) findViewById(R.id.extract_List);

		id_card = (TextView) findViewById(R.id.id_card);
		card_saldo1 = (TextView) findViewById(R.id.card_saldo1);
		card_saldo2 = (TextView) findViewById(R.id.card_saldo2);

		empty_list = (TextView) findViewById(R.id.empty_list);
		// Hidden until populateExtrato finds zero entries.
		empty_list.setVisibility(View.GONE);

		logoCard = (ImageView) findViewById(R.id.logo_card);

		seven_days = (TextView) findViewById(R.id.seven_days);
		fifteen_days = (TextView) findViewById(R.id.fifteen_days);
		thirty_days = (TextView) findViewById(R.id.thirty_days);
		others_days = (TextView) findViewById(R.id.others_days);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html
				.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		tools = new Tools(getApplicationContext());
		// Loads the card first, because every filter request reads its login, CPF, password, PAN
		// and number.
		populateCard();

		seven_days.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelecionarFiltro(seven_days);
				getExtratoCard("7D");
			}
		});

		fifteen_days.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelecionarFiltro(fifteen_days);
				getExtratoCard("15D");
			}
		});

		thirty_days.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelecionarFiltro(thirty_days);
				getExtratoCard("30D");
			}
		});

		others_days.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelecionarFiltro(others_days);
				// Opens a separate filter screen instead of requesting here; on return onResume
				// rereads the file, so any statement saved there is shown.
				Intent i = new Intent(getBaseContext(),
						SimMasterCardFiltroActivity.class);
				startActivity(i);
			}
		});

		// If nothing has been saved yet, an empty map is used so processFinish can still put and
		// remove entries.
		file = (Map<String, Object>) FilesUtil.readFile("extractfile",
				getBaseContext());
		if (file == null) {
			file = new HashMap<String, Object>();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resets all four filters to the unselected colour, then recolours only the clicked one, so
	 * exactly one filter looks selected.
	 */
	private void SelecionarFiltro(TextView itemClicked) {

		seven_days.setTextColor(getResources()
				.getColor(R.color.search_pressed));
		fifteen_days.setTextColor(getResources().getColor(
				R.color.search_pressed));
		thirty_days.setTextColor(getResources()
				.getColor(R.color.search_pressed));
		others_days.setTextColor(getResources()
				.getColor(R.color.search_pressed));

		itemClicked.setTextColor(getResources().getColor(
				R.color.register_text));
	}

	private void populateCard() {

		params = (Map<String, Object>) FilesUtil.readFile("extractfile",
				getBaseContext());

		// If the file has no "card" entry, the previous card value is kept.
		if (params != null && params.get("card") != null)
			card = (Card) params.get("card");

		id_card.setText(card.getPAN());
		card_saldo1.setText(card.getSaldo());
		card_saldo2.setText(card.getSaldo());

		// The logo follows the card's species code: citizen card, transport card, or the generic
		// logo for any other code.
		if (card.getCodEspecie().equals(Card.CONST_ESPECIE_CIDADAO))
			logoCard.setImageResource(R.drawable.meucartao_cidadao);
		else if (card.getCodEspecie().equals(Card.CONST_ESPECIE_TRANSP))
			logoCard.setImageResource(R.drawable.meucartao_transporte);
		else
			logoCard.setImageResource(R.drawable.meucartao);

	}

	/**
	 * Rereads the file on every call; without an "extract" entry it returns the current list,
	 * which is empty after a request has cleared it.
	 */
	private List<Extract> populateList() {

		params = (Map<String, Object>) FilesUtil.readFile("extractfile",
				getBaseContext());

		if (params != null && params.get("extract") != null)
			extracts = (List<Extract>) params.get("extract");

		return extracts;
	}

	@Override
	protected void onResume() {
		super.onResume();

		populateExtrato(populateList());
	}

	private void populateExtrato(List<Extract> dadosExtrato) {
		// A new adapter is built on each call rather than updating the previous one.
		cardManagementAdapter = new MasterCardManagementAdapter(this,
				dadosExtrato);
		cardManagementAdapter.notifyDataSetChanged();
		extractList.setAdapter(cardManagementAdapter);

		// Shows either the list or the empty-list message, never both.
		if (dadosExtrato.size() == 0) {
			extractList.setVisibility(View.GONE);
			empty_list.setVisibility(View.VISIBLE);
		} else {
			extractList.setVisibility(View.VISIBLE);
			empty_list.setVisibility(View.GONE);
		}
	}

	/**
	 * tipo is "7D", "15D" or "30D" from the click handlers, so the start and end period fields are
	 * sent empty. The fields are turned into JSON and posted as the single form field "dados",
	 * tagged "extract", and the reply arrives in processFinish.
	 */
	private void getExtratoCard(String tipo) {
		progressDialog.show();
		extracts.clear();
		Map<String, String> mJson = new HashMap<String, String>();
		mJson.put("login", card.getLogin().toString());
		mJson.put("cpf", card.getCPF().toString());
		mJson.put("password", card.getPassword().toString());
		mJson.put("pan", card.getPAN().toString());
		mJson.put("cartao", card.getNumero().toString());
		mJson.put("ip", tools.getLocalIpAddress().toString());
		mJson.put("tipo", tipo);
		mJson.put("periodoinicial", "");
		mJson.put("periodofinal", "");

		JSONObject obj = null;

		try {
			obj = (JSONObject) JsonHelper.toJSON(mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> mParam = new HashMap<String, String>();
		mParam.put("dados", obj.toString());
		conn = new VolleyConnection(this);
		// Registers this activity as the callback so that processFinish receives the reply.
		conn.delegate = this;
		conn.connAdmin("https://transit-card.example/api/consultarextratocartao", Request.Method.POST, mParam, "extract");
	}

	@Override
	public void processFinish(Map<String, Object> output) {

		// The dialog is closed first, whatever the reply holds.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (output.get("retorno") == "erro") {

			Toast.makeText(this,
					getResources().getString(R.string.server_not_found),
					Toast.LENGTH_LONG).show();
			// After an error, the saved statement is removed and the file is rewritten, so the
			// next resume shows the empty-list message.
			file.remove("extract");
			FilesUtil.writeFile(getBaseContext(), "extractfile", file);
		} else {

			extract = new ArrayList<Extract>();
			JSONArray response = null;

			try {
				JsonParser parser = new JsonParser();
				// Gson parses the reply and writes it back out as text, and org.json then requires
				// a top-level array; a JSON object or invalid text leaves response null.
				JsonElement obj = parser.parse(output.get("retorno").toString());
				response = new JSONArray(obj.toString());
			} catch (JSONException | JsonSyntaxException e) {
				e.printStackTrace();
			}

			// A non-array reply is read as an object: if its "status" is "erro", its "message"
			// replaces the generic server error text.
			if (response == null) {
				// LANCAR ERRO

				String erro_message = getResources().getString(
						R.string.server_not_found);
				JSONObject reader;

				try {
					reader = new JSONObject(output.get("retorno").toString());
					if (reader.get("status") != null
							&& reader.get("status").toString().equals("erro")) {
						erro_message = reader.get("message").toString();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				Toast.makeText(this, erro_message, Toast.LENGTH_LONG).show();

			} else {

				if (response.length() > 0) {
					// Each element needs DataTransacao, Estabelecimento and Valor. An element
					// lacking one throws and is skipped while the rest are kept, so three elements
					// with the second missing Valor give two items.
					for (int i = 0; i < response.length(); i++) {

						try {
							Extract item = new Extract();
							item.setDataTransacao(response.getJSONObject(i)
									.get("DataTransacao").toString());
							item.setEstabelecimento(response.getJSONObject(i)
									.get("Estabelecimento").toString());
							item.setValor(response.getJSONObject(i)
									.get("Valor").toString());
							extract.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				// The card and the new list are saved together, and the list is then reloaded from
				// the file, so the display matches exactly what was stored.
				file.put("card", card);
				file.put("extract", extract);

				FilesUtil.writeFile(getBaseContext(), "extractfile", file);
				populateExtrato(populateList());

			}
		}
	}

}
