/*
 * Shows one question with its answers as radio buttons and posts the user's choice to the server.
 * onCreate takes the Question from the intent and requests its answers. processFinish receives
 * both that reply and the later send reply, and tells them apart by flag. The answer list is
 * parsed off the UI thread by ParseAnswer, whose onPostExecute builds one radio button per answer
 * with the answer's ID as its view id. onClick sends that id with the user id read from the stored
 * "data" file, and a status of "ok" shows a thanks dialog that closes the screen.
 */
package com.calrofen.meusim.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selrolin.fontify.TextView;
import com.google.gson.Gson;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Question;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedBackActivity extends FragmentActivity implements View.OnClickListener, OnTaskCompleted{

	/**
	 * Filled by ParseAnswer in the background and read by addAnswerRadioButton only after
	 * onPostExecute, so the list is complete before any button is built.
	 */
	private List<Answer> answerList;
	private VolleyConnection conn;
	private Question question;
	private RadioGroup answerGroup;
	private Map<String, Object> file;
	/**
	 * False while the reply to the answer-list request is expected, true once a choice has been
	 * sent; processFinish uses it to decide what kind of reply it holds. Being static it is shared
	 * by every instance, and onCreate sets it back to false.
	 */
	private static boolean flag = false;
	private static final String TAG = SendFeedBackActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_answer);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		question = (Question) this.getIntent().getSerializableExtra("question");	
		
		conn = new VolleyConnection(this);
		conn.delegate = this;
		// The question's ID goes in the path; the reply reaches processFinish with flag still
		// false and is handed to ParseAnswer.
		conn.connAdmin("http://app.example/api/enquete/resposta/"+question.getID(), com.android.volley.Request.Method.GET, null, "resposta");
		
		((TextView)findViewById(R.id.desc_answer)).setText(question.getDescricao());
		answerGroup = (RadioGroup)findViewById(R.id.answer_group);
		findViewById(R.id.btn_send).setOnClickListener(this);
		flag = false;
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
	public void onClick(View v) {
		// The stored "data" map must hold a "user" map with an "id" entry, which is sent as
		// idusuario.
		file = (Map<String, Object>) FilesUtil.readFile("data", this);
		String userId = ((Map<String, String>)file.get("user")).get("id").toString();
		
		int radioButtonSelectedId = answerGroup.getCheckedRadioButtonId();
		// -1 means no radio button is checked, in which case nothing is sent and flag stays as it
		// was.
		if(radioButtonSelectedId != -1){
			flag = true;
			RadioButton radioButtonSelected = (RadioButton)findViewById(radioButtonSelectedId);
			Map<String, String> result = new HashMap<String, String>();
			// The checked button's view id is the answer ID given to it in addAnswerRadioButton,
			// so it identifies the chosen answer.
			result.put("idenqueteresposta", String.valueOf(radioButtonSelected.getId()));
			result.put("idusuario", userId);
			
			Map<String, String> dados = new HashMap<String, String>();
			// Gson serializes the pair into one JSON object string, posted under the single form
			// key "dados".
			dados.put("dados", new Gson().toJson(result));
			
			conn.connAdmin("http://app.example/api/responder/enquete", com.android.volley.Request.Method.POST, dados, "responder");	
		}
	}
	
	private class ParseAnswer extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... params) {
			// A new list per run; answers parsed before an exception stay in it, and the rest are
			// dropped after logging.
			answerList = new ArrayList<Answer>();
			
			try{
				JSONArray json = new JSONArray(params[0]);
				
				for(int i = 0; i<json.length(); i++){
						JSONObject obj = json.getJSONObject(i);
						Answer answer = new Gson().fromJson(obj.toString(), Answer.class);
						answerList.add(answer);
				}
			}catch(Exception e){
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, where radio buttons may be added to
			// answerGroup.
			addAnswerRadioButton();
		}
	}
	
	@Override
	public void processFinish(Map<String, Object> output) {
		// A reply other than "erro" is either the answer list (flag false) or the send result
		// (flag true).
		if(output.get("retorno") != "erro"){
			if(flag){
				try{
					JSONObject json = new JSONObject(output.get("retorno").toString());
					String status = json.get("status").toString();
					// Only a "status" of "ok" counts as success; any other status, or a body that
					// is not a JSON object, shows the server_not_found text.
					if(status.equals("ok")){
						dialog();
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_not_found), Toast.LENGTH_LONG).show();
					}
				}catch(JSONException ex){
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_not_found), Toast.LENGTH_LONG).show();
				}
			}else{
				new ParseAnswer().execute(output.get("retorno").toString());
			}
		}
	}
	
	/**
	 * Holds one element of the answer-list JSON; Gson fills the fields by their exact names ID,
	 * IDEnquete and Titulo.
	 */
	private class Answer{
		String ID, IDEnquete, Titulo;

		public Answer(String iD, String iDEnquete, String titulo) {
			super();
			ID = iD;
			IDEnquete = iDEnquete;
			Titulo = titulo;
		}
	}
	
	private void addAnswerRadioButton(){
		for(Answer answer : answerList){
			RadioButton radioButton = new RadioButton(getApplicationContext());
			
			radioButton.setText(answer.Titulo);
			// ID must be a decimal integer string or parseInt throws; the number becomes the view
			// id that onClick reads back.
			radioButton.setId(Integer.parseInt(answer.ID));
			radioButton.setTextColor(getResources().getColor(R.color.content_text));
			
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
			
			answerGroup.addView(radioButton, params);
		}
	}
	
	private void dialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Meu Sim");
		// Not cancelable, so the OK button is the only way out, and it also finishes the activity.
		dialog.setCancelable(false);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setMessage("Obrigado por responder a nossa enquete.");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		
		dialog.show();
	}
}
