package com.calrofen.meusim;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrofen.meusim.adapter.NavigationAdapter;
import com.calrofen.meusim.inbound.LocationBackgroundService;
import com.calrofen.meusim.login.SimMasterCardLoginFragment;
import com.calrofen.meusim.menu.NavigationContent;
import com.calrofen.meusim.tabs.FavoriteEventActivity;
import com.calrofen.meusim.tabs.FavoriteLineFragment;
import com.calrofen.meusim.tabs.FavoritePointFragment;
import com.calrofen.meusim.tabs.GoPlacesFragment;
import com.calrofen.meusim.tabs.NextEventsFragment;
import com.calrofen.meusim.tabs.PartnersFragment;
import com.calrofen.meusim.tabs.PastEventsFragment;
import com.calrofen.meusim.tabs.QuestionsFragment;
import com.calrofen.meusim.tabs.RouteMapFragment;

import java.util.ArrayList;

/**
 * Main screen: a navigation drawer whose entries (in the order of nav_drawer_items) open the
 * app's sections in the container frame.
 */
public class MainActivity extends FragmentActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] navMenuTitles;
	private Fragment current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		ArrayList<NavigationContent> menuItens = new ArrayList<NavigationContent>();
		for (int i = 0; i < navMenuTitles.length; i++)
			menuItens.add(new NavigationContent(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
		navMenuIcons.recycle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listMenu);
		mDrawerList.setAdapter(new NavigationAdapter(this, menuItens, R.layout.navigation_drawer));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayView(position);
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		startService(new Intent(this, LocationBackgroundService.class));

		if (savedInstanceState == null)
			displayView(0);
		else
			current = getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MeuSimApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MeuSimApp.activityPaused();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(current instanceof AlarmesFragment ? R.menu.mnu_alarmes : R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;
		if (item.getItemId() == R.id.action_alarmes) {
			((AlarmesFragment) current).startAlarmDetailsActivity(-1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void displayView(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new BannerFragment();
			break;
		case 1:
			fragment = new ItinerariosFragment();
			break;
		case 2:
			fragment = new RouteMapFragment();
			break;
		case 3:
			fragment = new GoPlacesFragment();
			break;
		case 4:
			fragment = new FavoriteLineFragment();
			break;
		case 5:
			fragment = new FavoritePointFragment();
			break;
		case 6:
			startActivity(new Intent(this, FavoriteEventActivity.class));
			break;
		case 7:
			fragment = new AlarmesFragment();
			break;
		case 8:
			fragment = new NextEventsFragment();
			break;
		case 9:
			fragment = new PastEventsFragment();
			break;
		case 10:
			fragment = new QuestionsFragment();
			break;
		case 11:
			fragment = new PartnersFragment();
			break;
		case 12:
			fragment = new SimMasterCardLoginFragment();
			break;
		case 13:
			fragment = new SobreFragment();
			break;
		}

		if (fragment != null) {
			current = fragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
			mDrawerList.setItemChecked(position, true);
			getActionBar().setTitle(navMenuTitles[position]);
			invalidateOptionsMenu();
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}
}
