package com.calrofen.meusim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches SplashActivity with the backend replacement up and a
 * device in Mauá, follows the app's own routing until it settles, optionally opens a drawer entry
 * (-Dentry=...), then prints the screen's texts and writes start.png in the build dir (target/).
 * -Dregistered starts with the registration and terms done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Support.device();
		if (System.getProperty("registered") != null)
			Support.registered();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		while ((next = settle()) != null)
			screen = Support.open(next);
		String entry = System.getProperty("entry");
		if (entry != null && screen instanceof MainActivity) {
			ListView menu = (ListView) screen.findViewById(R.id.listMenu);
			for (int i = 0; i < menu.getCount(); i++)
				if (((com.calrofen.meusim.menu.NavigationContent) menu.getAdapter().getItem(i)).getMenuItem().equalsIgnoreCase(entry))
					menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			play();
			if ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				screen = Support.open(next);
		}
		play();
		System.out.println("Screen: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("build.dir", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/** Runs the app until it starts another activity (its intent) or stays quiet for five seconds (null). */
	private static Intent settle() {
		final Intent[] next = new Intent[1];
		Support.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		return next[0];
	}

	/** Lets three seconds pass, on the device clock too, so that images and slides show. */
	private static void play() throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
