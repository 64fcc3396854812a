package com.calrofen.meusim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calrofen.meusim.util.FilesUtil;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test support: the backend replacement, a device in Mauá, and running the app's work to an end. */
final class Support {
	static final double LAT = -23.6677, LON = -46.4589;

	/** Starts the backend replacement, gives the app a new Picasso and the device a last known location in Mauá. */
	static void device() {
		backend.Backend.start();
		newPicasso();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * Gives this test's app a Picasso of its own, as a new process has. Picasso.with() keeps one instance
	 * for the JVM, and Robolectric empties its dispatcher thread's queue between tests: a load whose
	 * completion is dropped stays in flight for good, and later loads of that image join it and never arrive.
	 */
	private static void newPicasso() {
		try {
			Field singleton = Picasso.class.getDeclaredField("singleton");
			singleton.setAccessible(true);
			singleton.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		MeuSimApp.mPicasso = Picasso.with(app());
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while answers and background tasks arrive. */
	static void waitUntil(BooleanSupplier condition) {
		if (!waitUntil(condition, 20000))
			throw new AssertionError("timed out");
	}

	/** Runs the main looper until the condition holds or the time (ms) is up; says whether it holds. */
	static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Waits for the next activity that the app starts and returns its intent. */
	static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates and shows the activity that an intent names. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The "data" file as the app reads it. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> data() {
		Map<String, Object> file = (Map<String, Object>) FilesUtil.readFile("data", app());
		return file == null ? new HashMap<String, Object>() : file;
	}

	/** Keeps a registered user who accepted the terms, as registration and TermsActivity leave them. */
	static void registered() {
		Map<String, Object> file = data();
		Map<String, String> user = new HashMap<String, String>();
		user.put("id", "1");
		user.put("id_inbound", "1");
		user.put("nome", "Ana");
		file.put("user", user);
		java.util.ArrayList<Map<String, String>> terms = new java.util.ArrayList<Map<String, String>>();
		Map<String, String> read = new HashMap<String, String>();
		read.put("Terms", "read");
		read.put("UserId", "1");
		terms.add(read);
		file.put("terms", terms);
		FilesUtil.writeFile(app(), "data", file);
	}
}
