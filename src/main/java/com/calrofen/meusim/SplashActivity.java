/*
 * Splash screen that prepares push-messaging registration and then decides which screen to open.
 * It loads a persisted map stored as "data", and that single map is shared and rewritten by every
 * later step. When a connection and Play Services are available, it registers with GCM in the
 * background and saves the new id as a pending "tmpPush" entry. It then compares that entry with
 * the confirmed "push" entry before running Carrega. Carrega waits one second, picks login, terms
 * or main screen from the "user" and "terms" keys, prunes cached entries, saves the map and closes
 * the splash.
 */
package com.calrofen.meusim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calrofen.meusim.login.AppLoginActivity;
import com.calrofen.meusim.login.TermsActivity;
import com.calrofen.meusim.server.OnInboundTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashActivity extends Activity implements OnInboundTaskCompleted {
	/**
	 * Key for the registration id inside both the "push" and "tmpPush" maps.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Request code passed to the Play Services error dialog, identifying the result if the user
	 * resolves the problem.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCM Demo";
	public static final String EXTRA_MESSAGE = "message";
	private AtomicInteger msgId = new AtomicInteger();
	private Context context;
	private String regid;
	/**
	 * In-memory copy of the persisted "data" map; it is never null after onCreate because an empty
	 * map replaces a failed read.
	 */
	private Map<String, Object> file;
	private static String CONN_TOKEN = "token";
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a recoverable Play Services error dialog can appear again each
		// time the activity returns to the front.
		checkPlayServices();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		context = getApplicationContext();
		file = (Map<String, Object>) FilesUtil.readFile("data", getBaseContext());
		if(file == null)
		{
			file = new HashMap<String, Object>();
		}
		
		
		// The refresh button repeats the startup registration path, but only when a connection is
		// now present; otherwise the tap does nothing.
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Tools.hasConnection(SplashActivity.this))
				{
					if (checkPlayServices()) {
						gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
						regid = getRegistrationId(context);
						Log.d(CONN_TOKEN, "Entrou para registrar");
						registerInBackground();
					} else {
						 Log.i(TAG, "No valid Google Play Services APK found.");
					}
				}
			}
		});
		
		
		boolean hasConnection = Tools.hasConnection(this);
		if(!hasConnection)
		{
			// Without a connection the flow stops here with the error layout shown, and it goes on
			// only when the refresh button is tapped.
			findViewById(R.id.layout_internet_error).setVisibility(View.VISIBLE);
		}else{
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
				regid = getRegistrationId(context);
				Log.d(CONN_TOKEN, "Entrou para registrar");
				registerInBackground();
			} else {
				 Log.i(TAG, "No valid Google Play Services APK found.");
			}
		}
		
		
	}
	


	/**
	 * Returns true only on ConnectionResult.SUCCESS. A user-recoverable error shows the resolution
	 * dialog, and any other error closes the activity; both of these return false.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	
	/**
	 * Saves the id under "tmpPush", not "push", so it counts as pending until inboundProcessFinish
	 * promotes it. The map is written to storage at once.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		Map<String, Object> push = new HashMap<String, Object>();
		push.put(PROPERTY_REG_ID, regId);
		push.put(PROPERTY_APP_VERSION, appVersion);
		file.put("tmpPush", push);
		FilesUtil.writeFile(getBaseContext(), "data", file);
	}
	
	
	/**
	 * Reads the confirmed "push" entry and returns "" when the id is empty or was saved under
	 * another versionCode; for example, stored version 3 with current version 4 gives "". With no
	 * "push" entry it also returns "". When the entry exists, it must hold both keys, because
	 * toString is called on each value.
	 */
	public String getRegistrationId(Context context) {
		String registrationId = "";
		Map<String, Object> push = (Map<String, Object>) file.get("push");
		if(push != null)
		{
			registrationId = push.get(PROPERTY_REG_ID).toString();
	        if (registrationId.isEmpty()) {
	            Log.i(TAG, "Registration not found.");
	            return "";
	        }
	        // Check if app was updated; if so, it must clear the registration ID
	        // since the existing regID is not guaranteed to work with the new
	        // app version.
	        int registeredVersion = Integer.valueOf(push.get(PROPERTY_APP_VERSION).toString());
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            Log.i(TAG, "App version changed.");
	            return "";
	        }
		}
		return registrationId;
	}
	
	
	/**
	 * registerInBackground runs whatever getRegistrationId returned. The GCM call blocks on the
	 * network, so it runs in doInBackground, while routing waits for onPostExecute on the main
	 * thread.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
           @Override
           protected String doInBackground(Void... params) {
               String msg = "";
               try {
                   if (gcm == null) {
                       gcm = GoogleCloudMessaging.getInstance(context);
                   }
                   regid = gcm.register(SENDER_ID);
                   msg = "Device registered, registration ID=" + regid;
                   Log.d("GCM Tester", msg);

                   // Persist the regID - no need to register again.
                   storeRegistrationId(context, regid);
               } catch (IOException ex) {
                   msg = "Error :" + ex.getMessage();
               }
               return msg;
           }

           @Override
           protected void onPostExecute(String msg) {
               Log.d(TAG, msg);
               
               // Users not yet logged in skip the token comparison and go straight to routing.
               if(file.get("user") == null)
   			   {
            	   new Carrega().execute();
   			   }else{
   				   inboundTasks();
   			   }
           }
       }.execute(null, null, null);
   }
	
	
	/**
	 * Uses the manifest versionCode, the value stored beside each registration id and compared in
	 * getRegistrationId.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	
	/**
	 * Carrega makes the final routing step after a fixed one-second delay on a background thread.
	 */
	class Carrega extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... param) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Intent i;
			// Routing order: no "user" opens login, a "user" without "terms" opens the terms
			// screen, and both present open MainActivity.
			if(file == null)
			{
				i = new Intent(getBaseContext(), AppLoginActivity.class);
			}else{
				if(file.get("user") == null)
				{
					i = new Intent(getBaseContext(), AppLoginActivity.class);
				}else{
					if(file.get("terms") == null)
					{
						i = new Intent(getBaseContext(), TermsActivity.class);
					}else{
						i = new Intent(getBaseContext(), MainActivity.class);
					}
					
				}
			}
			
			// Dropping "banners" also wipes the image cache directory, so cached images and the
			// banner entry are removed together.
			if(file.get("banners") != null)
			{
				file.remove("banners");
				clearPicassoCache();
			}
			if(file.get("linhas") != null)
			{
				file.remove("linhas");
			}
			// The pruned map is saved before the next activity starts. finish removes the splash
			// from the back stack.
			FilesUtil.writeFile(getBaseContext(), "data", file);
			startActivity(i);
			finish();
		}
	}
	
	private void clearPicassoCache() {
	    File cache = getBaseContext().getCacheDir();
	    final File pc_cache = new File(cache, "picasso-cache");

	    if (pc_cache.exists()) cleanDir(pc_cache);
	}

	/**
	 * Deletes only the direct children and then the directory itself; File.delete succeeds on a
	 * directory only when it is empty.
	 */
	private static void cleanDir(File dir) {
	    final File[] files = dir.listFiles();
	    Log.d("MeuSim","Arquivos Picasso: " + files.length);
	    for (File f : files) {
	        f.delete();
	    }
	    Log.d("MeuSim","Arquivos deletados: " + files.length);
	    dir.delete();
	}
	
	/**
	 * Map.equals compares entries, so "push" matches "tmpPush" only when both the id and the
	 * version agree. For example, {registration_id A, appVersion 5} on both sides goes straight to
	 * Carrega, while appVersion 6 in "tmpPush" leads to refreshTokenWithInbound.
	 */
	private void inboundTasks()
	{
		// Without a "tmpPush" entry there is no token to send, and routing goes on.
		Map<String, Object> tmpLocal = (Map<String, Object>)file.get("tmpPush");
		if(tmpLocal != null)
		{
			Map<String, Object> getLocalRegid = (Map<String, Object>)file.get("push");
			
			if(getLocalRegid != null && getLocalRegid.equals(tmpLocal))
			{
				Log.d(CONN_TOKEN, "possui token");
				new Carrega().execute();
			}else{
				refreshTokenWithInbound();
			}
		}else{
			new Carrega().execute();
		}
		
	}
	
	
	/**
	 * Reads the pending token, builds a map with the token, an os value of 1 and the current
	 * versionCode, and makes this activity the connection's inbound delegate before starting
	 * Carrega.
	 */
	private void refreshTokenWithInbound()
	{
		Log.d(CONN_TOKEN, "token diferente");
		String token = ((Map<String, Object>)file.get("tmpPush")).get("registration_id").toString();
		String version = String.valueOf(getAppVersion(this));
		Map<String, String> push = new HashMap<String, String>();
		push.put("token", token);
		push.put("os", String.valueOf(1));
		push.put("version", version);
		Log.d("teste", "push content"+push);
		VolleyConnection conn = new VolleyConnection(this);
		conn.delegateInbound = this;
		new Carrega().execute();
	}
	
	
	@Override
	public void inboundProcessFinish(Map<String, Object> output) {
			
		Log.d("retorno", "retorn"+output);
		Map<String, Object> getLocalRegid = (Map<String, Object>)file.get("tmpPush");
		file.put("push", getLocalRegid);
		FilesUtil.writeFile(getBaseContext(), "data", file);
		new Carrega().execute();
	}
	
}
