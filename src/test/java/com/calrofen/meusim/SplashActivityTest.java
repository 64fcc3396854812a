package com.calrofen.meusim;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void opensWithItsLayout() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.btn_refresh));
	}
}
