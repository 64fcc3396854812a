/*
 * Fetches the survey questions for the saved user and the current city from a web service, then
 * parses them on a background thread. It shows them in a list, or shows a not-found layout when
 * there are none. The answer goes from VolleyConnection to processFinish and then to the
 * InsertQuestion task, which fills the shared questions list and the views. Tapping a question
 * opens SendFeedBackActivity and sets flag, so the next onResume fetches the list again.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.QuestionsAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.Question;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionsFragment extends Fragment implements OnTaskCompleted, AdapterView.OnItemClickListener {
	
	private final static String TAG			= QuestionsFragment.class.getSimpleName();
	private CustomerDataManager dataManager;
	private VolleyConnection conn;
	private ProgressDialog progress;
	private ListView list;
	private QuestionsAdapter adapter;
	private Map<String, Object> file;
	private List<Question> questions;
	private LinearLayout notFoundQuestion;
	/**
	 * Static, so every instance shares it. It is reset to false in onCreateView and set to true on
	 * a tap.
	 */
	private static boolean flag		= false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView	= inflater.inflate(R.layout.fragment_questions, container, false);
		
		notFoundQuestion	= (LinearLayout) rootView.findViewById(R.id.not_found_question_layout);
		
		list 		= (ListView) rootView.findViewById(R.id.question_list);
		
		list.setOnItemClickListener(this);
		
		dataManager = new CustomerDataManager(getActivity());
		
    	questions	= new ArrayList<Question>();
    	
    	flag		= false;
    	// Because flag is false here, the onResume that follows creation sends no second request.
    	getQuestions();
    	
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(flag)
			getQuestions();
	}

	/**Connection to web service, getting all questions.*/
	private void getQuestions(){
		// Clearing the list and detaching the adapter first keeps old questions from showing while
		// the new request is pending.
		questions.clear();
    	list.setAdapter(null);
    	
    	// Requires a saved "data" map with a "user" map holding "id". The URL is built from that
    	// id and the current city's ID, and the answer is tagged "enquete".
    	file = (Map<String, Object>) FilesUtil.readFile("data", getActivity());

    	Map<String, Object> user	= (Map<String, Object>) file.get("user");
    	String userId				= user.get("id").toString();

    	conn		= new VolleyConnection(getActivity());
    	conn.delegate = this;

    	conn.connAdmin("http://survey.example/api/enquete/obter/"+userId+"/"+dataManager.getCurrentCity().getID(), Request.Method.GET, null, "enquete");
	}
	
	/**Populate question list.*/
	private void populaList(){
		adapter	 = new QuestionsAdapter(getActivity().getApplicationContext(), questions);
		list.setAdapter(adapter);
	}

	/**Parses the questions returned by the web service.*/
	@Override
	public void processFinish(Map<String, Object> output) {
		// Error results are ignored, so the previous empty list stays and the not-found layout is
		// not shown. So are answers that arrive after the screen was left.
		if(output.get("retorno") != "erro" && isAdded()){
			new InsertQuestion().execute(output.get("retorno").toString());
		}
	}

	/**Redirect to send the feedback question.*/
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		flag			= true;
		// Reads from the adapter field, which populaList set for the rows now shown.
		Question extra	= (Question) adapter.getItem(position);
		startActivity(new Intent(getActivity(), SendFeedBackActivity.class).putExtra("question", extra));
	}
	
	/**Asynchronous task that parses the questions and fills the list.*/
	private class InsertQuestion extends AsyncTask<String, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is created on the UI thread for each task run and dismissed in
			// onPostExecute.
			progress = new ProgressDialog(getActivity());
			progress.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
			progress.setIndeterminate(false);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try{
				// The answer must be a top-level JSON array. Each object is mapped by Gson to a
				// Question and appended. A failure stops parsing at that element, keeping the
				// questions added before it.
				JSONArray json		= new JSONArray(params[0]);
				
				for(int i=0; i < json.length(); i++){
					JSONObject obj		= json.getJSONObject(i);
					Question question	= new Gson().fromJson(obj.toString(), Question.class);
					questions.add(question);
				}
			}catch(Exception ex){
				Log.e(TAG, ex.getMessage());
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If the fragment is no longer attached, the method returns before touching any view.
			if(!isAdded())
				return;
			progress.dismiss();
			// An empty result, including one where nothing could be parsed, hides the list and
			// shows the not-found layout.
			if(!questions.isEmpty()){
				list.setVisibility(View.VISIBLE);
				notFoundQuestion.setVisibility(View.GONE);
				populaList();
			}else{
				list.setVisibility(View.GONE);
				notFoundQuestion.setVisibility(View.VISIBLE);
			}
		}
	}
}
