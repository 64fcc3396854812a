package com.calrofen.meusim.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.calrofen.meusim.R;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First screen without a user: the register button opens RegisterActivity, whose user is created
 * on the backend and kept under "user" in the "data" file before the terms are shown.
 */
public class AppLoginActivity extends Activity implements OnTaskCompleted {
	private static final int REGISTER = 1;
	private ProgressDialog progressDialog;
	private String user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}

	public void openRegister(View v) {
		startActivityForResult(new Intent(this, RegisterActivity.class), REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REGISTER && resultCode == RESULT_OK) {
			user = data.getStringExtra("user");
			Map<String, String> params = new HashMap<String, String>();
			params.put("dados", user);

			progressDialog.show();
			VolleyConnection conn = new VolleyConnection(this);
			conn.delegate = this;
			conn.connAdmin("http://app.example/api/usuario", Request.Method.POST, params, "usuario");
		}
	}

	@Override
	public void processFinish(Map<String, Object> output) {
		progressDialog.dismiss();
		// The entered data plus the backend's answer; a failed request ("erro") is no JSON, so it ends in the catch.
		Map<String, String> mUser = new HashMap<String, String>();
		try {
			putAll(new JSONObject(user), mUser);
			putAll(new JSONObject(output.get("retorno").toString()), mUser);
		} catch (JSONException e) {
			Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, Object> file = (Map<String, Object>) FilesUtil.readFile("data", getBaseContext());
		if (file == null)
			file = new HashMap<String, Object>();
		file.put("user", mUser);
		FilesUtil.writeFile(getBaseContext(), "data", file);

		startActivity(new Intent(getBaseContext(), TermsActivity.class));
		finish();
	}

	private void putAll(JSONObject json, Map<String, String> map) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.getString(key));
		}
	}
}
