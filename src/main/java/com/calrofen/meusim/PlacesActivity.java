package com.calrofen.meusim;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

import com.calrofen.meusim.tabs.PlacesMapFragment;
import com.calrofen.meusim.tabs.StepScreenFragment;
import com.calrofen.meusim.tabs.TabManager;

/**
 * Activity showing the route of the "places" extra on a map tab and as a steps tab; both
 * fragments read the extra from this activity's intent.
 */
public class PlacesActivity extends FragmentActivity {
	private TabManager mTabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itinerary_on_screen);
		getActionBar().setTitle(R.string.how_to_get_there);

		mTabManager = new TabManager(this, getSupportFragmentManager(), R.id.realtabcontent);
		TabHost th = mTabManager.handleCreateView(findViewById(android.R.id.content));
		mTabManager.addTab(th.newTabSpec("mapa").setIndicator("Mapa"), PlacesMapFragment.class, null);
		mTabManager.addTab(th.newTabSpec("passos").setIndicator("Passos"), StepScreenFragment.class, null);

		th.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.actionbar_tab_indicator);
		th.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.actionbar_tab_indicator);

		mTabManager.handleViewStateRestored(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mTabManager.handleSaveInstanceState(outState);
	}
}
