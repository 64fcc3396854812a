package com.calrofen.meusim;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Application holding the app context, the shared Picasso instance and whether MainActivity is
 * in the foreground.
 */
public class MeuSimApp extends Application {
	public static Context ctx;
	public static Picasso mPicasso;
	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = getApplicationContext();
		mPicasso = Picasso.with(ctx);
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
