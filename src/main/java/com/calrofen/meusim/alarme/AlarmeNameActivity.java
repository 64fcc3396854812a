package com.calrofen.meusim.alarme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.calrofen.meusim.R;

/**
 * Edits an alarm name received and returned in the "alarmName" extra.
 */
public class AlarmeNameActivity extends Activity 
{	
	
	private EditText alarmeName;
	
	@Override
    protected void onPause()
	{
		super.onPause();
		//aplica a animação de saída desta atividade para dar um efeito de transição entre as atividades.
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
        
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarme_name);
		
		alarmeName = (EditText) findViewById(R.id.edAlarmeName);
		
		String nome = getIntent().getStringExtra("alarmName");
		alarmeName.setText(nome);
		
		// Enter animation, paired with the exit animation applied in onPause.
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		
		getActionBar().setTitle("Nome do Alarme");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alarme_name, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		// The action_settings item acts as the confirm button.
		if (item.getItemId() == R.id.action_settings)
		{
			// Reuses the launching intent, so its other extras return with the result.
			Intent intent = getIntent();
			intent.putExtra("alarmName",alarmeName.getText().toString());
			
			setResult(RESULT_OK, intent);
			finish();
			result = true;
		}
		else 
			result = super.onOptionsItemSelected(item);
		return result;
	}
}
