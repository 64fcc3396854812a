/*
 * Lets the user pick a period on two tabs, by day or by month, and fetches the stored card's
 * statement for it. Each tab has a start and an end DatePicker, and the month pickers have their
 * day spinner hidden by reflection. A confirm button passes "D" or "M" to confirmFiltro, which
 * checks the span with daysBetween, formats both dates and posts the request tagged "extract".
 * processFinish turns the reply into Extract items, writes them with the card back into the
 * "extractfile" map that SimMasterCardActivity filled, and closes the screen.
 */
package com.calrofen.meusim.tabs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.calrofen.meusim.R;
import com.calrofen.meusim.model.Card;
import com.calrofen.meusim.model.Extract;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.JsonHelper;
import com.calrofen.meusim.util.Tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimMasterCardFiltroActivity extends FragmentActivity  implements OnTaskCompleted {

	private TabHost mTabHost;	
	private TabManager mTabManager;
	private DatePicker dtpDiaInicial;
	private DatePicker dtpMesInicial;
	private DatePicker dtpDiaFinal;
	private DatePicker dtpMesFinal;
	private Button btnConfirmarDia;
	private Button btnConfirmarMes;
	private VolleyConnection conn;
	private Card card;
	private Tools tools;
	private List<Extract> extract;
	private Map<String, Object> file;
	private ProgressDialog progressDialog;
	private Map params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sim_master_card_filtro);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabManager = new TabManager(this, getSupportFragmentManager(), R.id.realtabcontent);
		
        TabHost.TabSpec descritor = mTabHost.newTabSpec("dia");
        descritor.setContent(R.id.filtro_dia);
        descritor.setIndicator("POR DIA");
        mTabHost.addTab(descritor); 
        
        descritor = mTabHost.newTabSpec("mes");
        descritor.setContent(R.id.filtro_mes);
        descritor.setIndicator("POR MÊS");
        mTabHost.addTab(descritor); 
        
        // Two tabs were added above, so children 0 and 1 of the tab widget exist.
        mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.actionbar_tab_indicator);
		mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.actionbar_tab_indicator);

        mTabHost.setCurrentTab(0);

        dtpDiaInicial = (DatePicker) findViewById(R.id.datePickerDiaInicial);
        
    	dtpMesInicial = (DatePicker) findViewById(R.id.datePickerMesInicial);
    	// Only the month pickers lose their day spinner; the day pickers keep all three fields.
    	setMonthPicker(dtpMesInicial);
    	
    	dtpDiaFinal = (DatePicker) findViewById(R.id.datePickerDiaFinal);
        dtpMesFinal = (DatePicker) findViewById(R.id.datePickerMesFinal);    
        setMonthPicker(dtpMesFinal);
        
        btnConfirmarDia = (Button) findViewById(R.id.btnConfirmFiltroDia);
        btnConfirmarDia.setOnClickListener(new View.OnClickListener() 
        {                 
            public void onClick(View v) 
            {                    
            	confirmFiltro("D");       
            }
        });
        
        btnConfirmarMes = (Button) findViewById(R.id.btnConfirmFiltroMes);
        btnConfirmarMes.setOnClickListener(new View.OnClickListener() 
        {                 
            public void onClick(View v) 
            {                    
            	confirmFiltro("M");       
            }
        });
        
        progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Html.fromHtml("<b>Meu Sim</b><br/>Carregando..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		
		tools = new Tools(getApplicationContext());
		
		// The card comes from "extractfile", where SimMasterCardActivity saves it with its
		// statement; if the file or its card entry is missing, card stays null.
		populateCard();
		
		// Verifica o extrato
		file = (Map<String, Object>) FilesUtil.readFile("extractfile", getBaseContext());
		
		if(file == null){
			file = new HashMap<String, Object>();
		}
    }
	
	private void populateCard(){
    	params = (Map) FilesUtil.readFile("extractfile", getBaseContext());
		
    	if(params != null && params.get("card") != null)
    		card = (Card) params.get("card");
	}
	
	private void setMonthPicker(DatePicker datePicker){
    	try {
            // getDeclaredFields lists only fields declared on the picker's runtime class, not
            // inherited ones; if no field named mDaySpinner is declared there, nothing is hidden
            // and nothing is logged.
            Field f[] = datePicker.getClass().getDeclaredFields();
            for (Field field : f) {
              if (field.getName().equals("mDaySpinner")) {
                field.setAccessible(true);
                Object dayPicker = new Object();
                dayPicker = field.get(datePicker);
                ((View) dayPicker).setVisibility(View.GONE);
              }
            }
          } catch (SecurityException e) {
        	  Log.d("ERROR", e.getMessage());
          } catch (IllegalArgumentException e) {
        	  Log.d("ERROR", e.getMessage());
          } catch (IllegalAccessException e) {
        	  Log.d("ERROR", e.getMessage());
          }
    }
    
	private void confirmFiltro(String tipo){
		String dataInicial;
		String dataFinal;
		
		// A failed check has already shown its toast, and then no request is made.
		boolean validarDados = ValidarFiltro(tipo);
		
		if(validarDados){
			if(tipo.equals("D")){
				dataInicial = getDateStringFromDatePicket(dtpDiaInicial);
				dataFinal = getDateStringFromDatePicket(dtpDiaFinal);
			} else {
				dataInicial = getDateStringFromDatePicket(dtpMesInicial);
				dataFinal = getDateStringFromDatePicket(dtpMesFinal);				
			}
			
			getExtratoCard(tipo, dataInicial, dataFinal);
		}
	}
	
	private boolean ValidarFiltro(String tipo){
		boolean resultado = true;
		long dias;
		
		// Each tab is checked with its own pair of pickers, chosen by the same tipo that picks the
		// dates in confirmFiltro.
		if(tipo.equals("D"))
			dias = daysBetween(dtpDiaInicial, dtpDiaFinal);
		else 
			dias = daysBetween(dtpMesInicial, dtpMesFinal);
		
		// The limit is inclusive: a span of exactly 90 days passes and 91 is refused; a start
		// after the end is refused as well.
		if (dias > 90){
			Toast.makeText(getBaseContext(), "ATENÇÃO: O filtro não pode ultrapassar 90 dias.", Toast.LENGTH_SHORT).show();
			resultado = false;
		} else if (dias < 0){
			Toast.makeText(getBaseContext(), "ATENÇÃO: A data final não pode ser menor que a data inicial.", Toast.LENGTH_SHORT).show();
			resultado = false;			
		}
		
		return resultado;
	}
	
	private Calendar getDateFromDatePicket(DatePicker datePicker){
	    int day = datePicker.getDayOfMonth();
	    // Calendar months are zero-based, like DatePicker.getMonth()
	    int month = datePicker.getMonth();
	    int year = datePicker.getYear();

	    Calendar calendar = Calendar.getInstance();
	    // Midnight: the two dates of a period, taken a millisecond apart, would differ by more than their days
	    calendar.clear();
	    calendar.set(year, month, day);

	    return calendar;
	}
	
	private String getDateStringFromDatePicket(DatePicker datePicker){
	    int day = datePicker.getDayOfMonth();
	    // Month is shifted from zero-based to 1 to 12, and nothing is zero-padded: day 5 with
	    // month index 2 gives "5/3/" followed by the year.
	    int month = datePicker.getMonth() + 1;
	    int year = datePicker.getYear();

	    return String.format("%s/%s/%s", day, month, year);
	}
	
	private long daysBetween(DatePicker startDate, DatePicker endDate) {
	    Calendar sDate = getDateFromDatePicket(startDate);
	    Calendar eDate = getDateFromDatePicket(endDate);

	    long daysBetween = 0;
	    // An end before the start returns -1, because the loop below does not run when sDate is
	    // already later.
	    if (eDate.before(sDate)) {
	        daysBetween = -1;
	    }
	    // Counts one-day steps from start to end: starting on the 1st and ending on the 3rd of the
	    // same month takes two steps, so 2, and equal dates give 0. Each day in the span costs one
	    // loop pass.
	    while (sDate.before(eDate)) {
	        sDate.add(Calendar.DAY_OF_MONTH, 1);
	        daysBetween++;
	    }
	    
	    return daysBetween;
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
	
	private void getExtratoCard(String tipo, String dataInicial, String dataFinal){
		progressDialog.show();
		
		Map<String, String> mJson = new HashMap<String, String>();
		
		// Needs card from populateCard; the request carries the card's login, CPF, password and
		// number, the device's local IP, tipo and both dates, with no pan entry.
		mJson.put("login", card.getLogin().toString());
		mJson.put("cpf", card.getCPF().toString());
		mJson.put("password", card.getPassword().toString());
		mJson.put("cartao", card.getNumero().toString());
		mJson.put("ip", tools.getLocalIpAddress().toString());
		mJson.put("tipo", tipo);
		mJson.put("periodoinicial", dataInicial);
		mJson.put("periodofinal", dataFinal);
				
		JSONObject obj = null;
		
		try {
			obj = (JSONObject) JsonHelper.toJSON(mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> mParam = new HashMap<String, String>();
		
		// The whole request travels as one JSON string under the form key "dados".
		mParam.put("dados", obj.toString());
		
		conn = new VolleyConnection(this);
		conn.delegate = this;
		conn.connAdmin("https://app.example/api/consultarextratocartao", Request.Method.POST, mParam, "extract");
	}

	@Override
	public void processFinish(Map<String, Object> output) {
		if(progressDialog.isShowing()) 
			progressDialog.dismiss();
		
		// On failure only a message is shown; unlike SimMasterCardActivity, the stored statement
		// is left as it was.
		if(output.get("retorno") == "erro"){
			Toast.makeText(this, getResources().getString(R.string.server_not_found), Toast.LENGTH_LONG).show();
		}else{
			extract = new ArrayList<Extract>();
			JSONArray response = null;
			
			try {
				JsonParser parser = new JsonParser();
				JsonElement obj = parser.parse(output.get("retorno").toString());
				// Valid JSON that is not an array makes the JSONArray constructor throw, and
				// malformed JSON makes the Gson parser throw; either way response stays null and
				// the object branch below runs.
				response = new JSONArray(obj.toString());
			} catch (JSONException | JsonSyntaxException e) {
				e.printStackTrace();
			}
			
			if(response == null){
				String erro_message = getResources().getString(R.string.server_not_found);
				
				try {
					JSONObject reader = new JSONObject(output.get("retorno").toString());
					
					// A status of "erro" swaps in the server's message; any other object keeps the
					// server_not_found text.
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
							Extract item = new Extract();
							// An element missing DataTransacao, Estabelecimento or Valor is
							// skipped and the loop continues.
							item.setDataTransacao(response.getJSONObject(i).get("DataTransacao").toString());
							item.setEstabelecimento(response.getJSONObject(i).get("Estabelecimento").toString());
							item.setValor(response.getJSONObject(i).get("Valor").toString());
							extract.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// An empty result still replaces the stored statement with an empty list
					// below.
					Toast.makeText(this, getResources().getString(R.string.filtro_sem_dados), Toast.LENGTH_LONG).show();
				}
				
				// The card and the new items overwrite the entries the list screen wrote; other
				// keys loaded in onCreate are kept.
				file.put("card", card);
				file.put("extract", extract);
				
				FilesUtil.writeFile(getBaseContext(), "extractfile", file);
				
				// The screen closes only after an array reply; on an error reply it stays open for
				// another try.
				finish();
			}
		}
	}
}
