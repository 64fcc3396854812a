package com.calrofen.meusim.alarme;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calrofen.meusim.R;
import com.calrofen.meusim.tabs.HorarioActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AlarmService extends Service 
{
    public static String TAG = AlarmService.class.getSimpleName();
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    	
    	
    	// The intent can be null when the system restarts the service. Nothing is done then.
    	if (intent != null)
    	{
    		String name = "";
    		if (intent.hasExtra(AlarmManagerHelper.NAME))
    		{
    			Log.d("teste - - - - - - - - ", "Entrou! Extra: "+intent.getStringExtra(AlarmManagerHelper.NAME));
    			name = intent.getExtras().getString(AlarmManagerHelper.NAME);
    		}
    		
			try 
			{
				Intent notificationIntent = new Intent(getBaseContext(),HorarioActivity.class);
								
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Passes all alarm extras on to HorarioActivity.
				notificationIntent.putExtras(intent);
				JSONObject json;	
				
				// The name extra must hold JSON with pId, pEnd, itiId and itiBandeira. If it is
				// missing, "" fails to parse and no notification is shown.
				json = new JSONObject(name);
				
				Log.d("json", "json string"+json.toString());	    
		    				    		    
		    	String sNotificacao = "O seu ônibus está chegando! \n" +
		    			"Ponto: " + json.getString("pId")+" / "+
		    			json.getString("pEnd")+"\n"+
		    			"Itinerário: "+json.getString("itiId")+" / "+
		    			json.getString("itiBandeira");
		    	
		        // Request code 0 with FLAG_CANCEL_CURRENT means each alert replaces the previous
		        // tap intent.
		        PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0,
		        		notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		        
		        NotificationCompat.Builder mBuilder;
		        
		        // The vibrate pattern alternates wait and vibrate times in milliseconds, starting
		        // with a 200 ms wait.
		        mBuilder = new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle("Meu Sim - Alerta!")
			    .setVibrate(new long[]{200, 300, 600, 900, 200, 300, 600, 900, 200, 300, 600, 900})
			    .setStyle(
					        new NotificationCompat.BigTextStyle()
				            .bigText(sNotificacao))
				    .setContentText(sNotificacao)
				    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
				    .setAutoCancel(true);
		        
		        mBuilder.setContentIntent(pi);		    
		    	
		    	//definindo o serviço do notification para ser executado
		    	NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    	// id para o notification , para alterar o estado depois.
		    	mNotificationManager.notify(0, mBuilder.build());
		    	
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}    	
			
			// Schedules the next occurrence, with or without the notification. The minute that
			// just fired is not picked again, because today needs a later time.
			AlarmManagerHelper.setAlarms(this);
    		
    	    	
    	}               
    	
    	stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
