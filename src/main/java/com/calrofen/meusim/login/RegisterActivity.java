/*
 * Collects a new user's name, e-mail, birth date and password, checks them, and hands them back to
 * the caller as a JSON string in the result intent under "user". The birth date button sits in a
 * static field so that the static setDate, called from the date picker, can write the chosen date
 * onto it as dd/MM/yyyy. confirmRegister later turns that text into yyyy-MM-dd. Validation in
 * valida runs in a fixed order and stops at the first failing rule with a toast, and the
 * connectivity check comes last.
 */
package com.calrofen.meusim.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calrofen.meusim.R;
import com.calrofen.meusim.util.DatePickerFragment;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.JsonHelper;
import com.calrofen.meusim.util.Tools;
import com.calrofen.meusim.util.ValidaForm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private EditText nome;
	private EditText email;
	/**
	 * Static so setDate can reach it without an instance; it holds the button of whichever screen
	 * ran onCreate most recently.
	 */
	private static Button dtNasc;
	private EditText senha;
	private EditText rsenha;
	private Map file;
	
	@Override
	protected void onResume() {
		super.onResume();		
		file = (Map)FilesUtil.readFile("login",getBaseContext());
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Plays the closing counterpart of the transition set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The date picker reaches the form through the static field; a destroyed screen lets go of it.
		if (dtNasc == findViewById(R.id.edtDataNasc))
			dtNasc = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register);
		
		Tools.setupUI(findViewById(R.id.lRegister), this);

		// Animação
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);

		getActionBar().setTitle("Cadastro");
		
		nome = (EditText) findViewById(R.id.edtNome);
		email = (EditText) findViewById(R.id.edtEmail);

		// Assigning the static field here makes this screen the target of later setDate calls.
		dtNasc = (Button) findViewById(R.id.edtDataNasc);
		
		dtNasc.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.ic_indicator), null);

		senha = (EditText) findViewById(R.id.edtSenha);
		rsenha = (EditText) findViewById(R.id.edtRSenha);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the result only when valida passes, then finishes with RESULT_OK, returning the
	 * intent the screen was started with and the JSON added to it.
	 */
	public void confirmRegister(View v) {
		if (valida()) {
			Map<String, String> mUser = new HashMap<String, String>();
			mUser.put("Nome", nome.getText().toString());
			mUser.put("Email", email.getText().toString());
			// Expects the dd/MM/yyyy text written by setDate; for example "25/03/1990" splits into
			// ["25","03","1990"] and is stored as "1990-03-25".
			String dt[] = dtNasc.getText().toString().split("/");
			mUser.put("DataNascimento", dt[2] + "-" + dt[1] + "-" + dt[0]);
			mUser.put("Senha", senha.getText().toString());
			
			// Gerando JSON
			JSONObject obj = null;
			try {
				obj = (JSONObject) JsonHelper.toJSON(mUser);
				Intent i = getIntent();
				i.putExtra("user", obj.toString());
				setResult(RESULT_OK, i);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean valida() {
		if (nome.getText().toString().isEmpty()
				|| email.getText().toString().isEmpty()
				|| dtNasc.getText().toString().isEmpty()
				|| senha.getText().toString().isEmpty()
				|| rsenha.getText().toString().isEmpty()) {
			Toast.makeText(getBaseContext(),
					"Você deve preencher todos os campos.", Toast.LENGTH_LONG)
					.show();
			return false;
		} else if (!ValidaForm.validateEmail(email.getText().toString())) {
			Toast.makeText(getBaseContext(), "Você deve informar um e-mail válido.",
					Toast.LENGTH_LONG).show();
			return false;
		} else if (senha.getText().length() < 6) {
			Toast.makeText(getBaseContext(),
					"A senha deve conter no mínimo 6 caracteres.",Toast.LENGTH_LONG).show();
			return false;
		} else if (!senha.getText().toString()
				.contentEquals(rsenha.getText().toString())) {
			Toast.makeText(getBaseContext(),
					"As senhas informadas não são compatíveis.",Toast.LENGTH_LONG).show();
			return false;
		} else if(!nome.getText().toString().contains(" ")){
			Toast.makeText(getBaseContext(),"Você deve informar ao menos um sobrenome.", Toast.LENGTH_LONG).show();
			return false;	
		} else{
			// A name such as "Ana " passes the space check, but split drops trailing empty strings
			// and yields ["Ana"], so the length check below still rejects it.
			String cName[] = nome.getText().toString().split(" ");
			Log.d("passou","passou");
			if(cName.length == 1){
				Toast.makeText(getBaseContext(),"Você deve informar ao menos um sobrenome.", Toast.LENGTH_LONG).show();
				return false;
			}else{
				Tools t = new Tools(this);
				// Checked last, so the user only sees the connection message once every field is
				// valid.
				if (!t.verificaConexao()) {
					Toast.makeText(
							getBaseContext(),
							"Parece que você está sem conexão com a internet. Verifique a sua conexão e tente novamente.",
							Toast.LENGTH_LONG).show();
					return false;
				} 
				return true;
			}
		}
	}

	/**
	 * Turns the current button text into day, month and year numbers for the picker; a part that
	 * is not a number stays 0, and an empty text gives [""] and so a one-element array {0}.
	 */
	public void showDatePickerDialog(View v) {
		String data = dtNasc.getText().toString();

		int[] d = null;

		if (data != null) {
			String[] split = data.split("/");

			d = new int[split.length];

			for (int i = 0; i < split.length; i++) {
				try {
					d[i] = Integer.parseInt(split[i]);
				} catch (NumberFormatException e) {
				}
			}
		} else {
			d[0] = 0;
			d[1] = 0;
			d[2] = 0;
		}

		DialogFragment newFragment = new DatePickerFragment();
		((DatePickerFragment) newFragment).setDtNasc(d);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Treats month as zero-based and adds 1, padding day and month to two digits; setDate(5, 0,
	 * 1990) writes "05/01/1990".
	 */
	public static void setDate(int day, int month, int year) {
		String dia = String.valueOf(day);
		String mes = String.valueOf(month + 1);

		if (day < 10)
			dia = "0" + day;

		if (month + 1 < 10)
			mes = "0" + mes;

		String data = dia + "/" + mes + "/" + String.valueOf(year);

		dtNasc.setText(data);
	}
}
