/*
 * Logs a user into a card service with login, CPF and password, fetches that user's cards and
 * stores them locally. The button runs getCards, which checks required fields; execGetCards then
 * posts the credentials as JSON under "dados" with the tag "card", and VolleyConnection calls
 * processFinish on this fragment as its delegate. A non-empty card array is saved under "cards" in
 * the "card" file. The credentials and an authenticated flag are saved to
 * SimMasterCardPreferences, and SimMasterCardActivity is started. When the preferences already
 * mark the user as authenticated, onCreateView opens that activity straight away, and onStop
 * cancels the tagged request.
 */
package com.calrofen.meusim.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.selrolin.fontify.EditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Card;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.tabs.SimMasterCardActivity;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.JsonHelper;
import com.calrofen.meusim.util.Mask;
import com.calrofen.meusim.util.SimMasterCardPreferences;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimMasterCardLoginFragment extends Fragment implements OnTaskCompleted {

	private EditText login;
	private EditText cpf;
	private EditText password;
	/**
	 * Replaced with a fresh list on each successful response, so it holds only the latest cards.
	 */
	private List<Card> cards;
	private Tools tools;
	private ProgressDialog progressDialog;
	private VolleyConnection conn;
	private String url;
	/**
	 * Contents of the "card" file; kept as one map so that writing "cards" leaves any other keys
	 * in the file.
	 */
	private Map<String, Object> file;

	public SimMasterCardLoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_mastercard_login,
				container, false);

		login = (EditText) rootView.findViewById(R.id.edtLogin);
		cpf = (EditText) rootView.findViewById(R.id.edtCPF);
		// The mask pattern has eleven digit slots with the CPF separators between them.
		cpf.addTextChangedListener(Mask.insert("###.###.###-##", cpf));
		password = (EditText) rootView.findViewById(R.id.edtPassword);
		Button enter = (Button) rootView.findViewById(R.id.btnConfirm);

		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCards();
			}
		});

		cards = new ArrayList<Card>();

		tools = new Tools(getActivity().getApplicationContext());
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(Html
				.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		// Not cancelable, so it closes only through processFinish or onStop.
		progressDialog.setCancelable(false);
		
		file = (Map) FilesUtil.readFile("card",
				getActivity().getApplicationContext());

		// A missing file becomes an empty map so the later put and remove calls have something to
		// work on.
		if (file == null) {
			file = new HashMap<String, Object>();
		}

		SimMasterCardPreferences meuSimPreferences = new SimMasterCardPreferences(
				getActivity().getBaseContext());
		
		if (meuSimPreferences != null) {
			// Prefills the login and CPF saved after the last successful login; the password is
			// not prefilled.
			login.setText(meuSimPreferences.getEmail());
			cpf.setText(meuSimPreferences.getCPF());
			
			// A saved authenticated flag skips this screen; CLEAR_TOP keeps the card activity from
			// stacking up when it is already in the back stack.
			if (meuSimPreferences.isAutenticated()) {
				Intent i = new Intent(getActivity().getBaseContext(),
						SimMasterCardActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();

		// conn exists only after the first request, and "card" is the tag execGetCards uses, so
		// only that request is cancelled.
		if (conn != null) {
			conn.cancelTagRequest("card");
			progressDialog.dismiss();
		}

		Log.d("banner", "banner stoped");
	}

	/**
	 * Only the first empty field, in the order login, CPF, password, gets an error and focus; with
	 * login and password both empty, only login is marked.
	 */
	private void getCards() {
		// Reset errors.
		login.setError(null);
		cpf.setError(null);
		password.setError(null);

		boolean cancel = false;
		View focusView = null;

		// Check that the required fields are filled in.
		if (TextUtils.isEmpty(login.getText().toString())) {
			login.setError(getResources().getString(R.string.error_field_required));
			focusView = login;
			cancel = true;
		} else if (TextUtils.isEmpty(cpf.getText().toString())) {
			cpf.setError(getResources().getString(R.string.error_field_required));
			focusView = cpf;
			cancel = true;
		} else if (TextUtils.isEmpty(password.getText().toString())) {
			password.setError(getActivity().getResources().getString(
					R.string.error_field_required));
			focusView = password;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			execGetCards();
		}
	}

	private void execGetCards() {
		progressDialog.show();

		// Clears earlier results before the new request starts.
		cards.clear();

		Map<String, String> mUser = new HashMap<String, String>();
		mUser.put("login", login.getText().toString());
		mUser.put("cpf", cpf.getText().toString());
		mUser.put("password", password.getText().toString());
		mUser.put("ip", tools.getLocalIpAddress());

		JSONObject obj = null;
		try {
			obj = (JSONObject) JsonHelper.toJSON(mUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> mParam = new HashMap<String, String>();
		mParam.put("dados", obj.toString());
		conn = new VolleyConnection(getActivity());
		conn.delegate = SimMasterCardLoginFragment.this;
		// The tag "card" is what onStop cancels by.
		conn.connAdmin(
				"https://api.example/api/consultarcartao",
				Request.Method.POST, mParam, "card");
	}

	@Override
	public void processFinish(Map<String, Object> output) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (output.get("retorno") == "erro") {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.server_not_found),
					Toast.LENGTH_LONG).show();
			// On failure the stored card list is dropped and the file rewritten, so no older cards
			// stay on disk.
			file.remove("cards");
			// Escrevendo Arquivo
			FilesUtil.writeFile(getActivity().getBaseContext(), "card", file);
		} else {
			cards = new ArrayList<Card>();

			JSONArray response = null;
			// The body goes through Gson and back to text before becoming a JSONArray; a JSON
			// object body or malformed text leaves response null.
			try {
				JsonParser parser = new JsonParser();
				JsonElement obj = parser
						.parse(output.get("retorno").toString());
				response = new JSONArray(obj.toString());
			} catch (JSONException | JsonSyntaxException e) {
				e.printStackTrace();
			}

			// A non-array body is read as an object, and when its "status" is "erro" its "message"
			// replaces the generic server message in the toast.
			if (response == null) {
				String erro_message = getResources().getString(R.string.server_not_found);
				JSONObject reader = null;
				try {
					reader = new JSONObject(output.get("retorno").toString());
					if (reader.get("status") != null
							&& reader.get("status").toString().equals("erro"))
						erro_message = reader.get("message").toString();					
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				Toast.makeText(getActivity(), erro_message,
						Toast.LENGTH_LONG).show();
			} else {
				// An empty array saves nothing, shows no message and does not navigate.
				if (response.length() > 0) {
					for (int i = 0; i < response.length(); i++) {
						// A card missing any of the four keys is skipped while the others are
						// kept.
						try {
							Card card = new Card();
							card.setNumero(response.getJSONObject(i)
									.get("Numero").toString());
							card.setPAN(response.getJSONObject(i).get("PAN")
									.toString());
							card.setSaldo(response.getJSONObject(i)
									.get("Saldo").toString());
							// Each card also carries the credentials typed on this screen.
							card.setLogin(login.getText().toString());
							card.setCPF(cpf.getText().toString());
							card.setPassword(password.getText().toString());
							card.setCodEspecie(response.getJSONObject(i)
									.get("CodEspecie").toString());
							cards.add(card);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Guardando cards
					file.put("cards", cards);

					// Escrevendo Arquivo
					FilesUtil.writeFile(getActivity().getBaseContext(), "card",
							file);

					// Saving the authenticated flag makes the next onCreateView skip this screen.
					SimMasterCardPreferences meuSimPreferences = new SimMasterCardPreferences(
							getActivity().getBaseContext());
					meuSimPreferences.setEmail(login.getText().toString());
					meuSimPreferences.setCPF(cpf.getText().toString());
					meuSimPreferences.setSenha(password.getText().toString());
					meuSimPreferences.setIsAutenticated(true);
					meuSimPreferences.savePreferences();

					Intent i = new Intent(getActivity().getBaseContext(),
							SimMasterCardActivity.class);
					startActivity(i);
				}
			}
		}
	}
}
