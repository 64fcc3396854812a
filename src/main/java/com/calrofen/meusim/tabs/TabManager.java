/*
 * Shows one Fragment at a time in a container, switching on TabHost events. Callers go in order:
 * the constructor, handleCreateView, addTab for each tab, then handleViewStateRestored, which
 * finds Fragments that survived a recreation and turns on tab switching. handleSaveInstanceState
 * keeps the selected tag under "tab". handleDestroyView drops the view state so the next view can
 * repeat the sequence.
 */
package com.calrofen.meusim.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the TabHost (android:id/tabhost) of a view: selecting a tab attaches its Fragment (tagged
 * with the tab's tag) in the container and detaches the previous one.
 */
public class TabManager implements TabHost.OnTabChangeListener {

	private final Context ctx;
	private final FragmentManager manager;
	private final int containerId;
	/**
	 * Filled in addTab order and cleared in handleDestroyView, so tabs must be added again for
	 * every new view.
	 */
	private final List<TabInfo> tabs = new ArrayList<TabInfo>();
	private TabHost tabHost;
	/**
	 * The tab whose Fragment is attached now; doTabChanged detaches it on the next switch.
	 */
	private TabInfo lastTab;
	/**
	 * Stays false until handleViewStateRestored runs, so the tab changes TabHost fires while tabs
	 * are being added do not create Fragments early.
	 */
	private boolean initialized;
	/**
	 * Holds the selected tag across handleDestroyView, so the next view reopens on the same tab.
	 */
	private String currentTabTag;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public TabManager(Context ctx, FragmentManager manager, int containerId) {
		this.ctx = ctx;
		this.manager = manager;
		this.containerId = containerId;
	}

	public TabHost handleCreateView(View root) {
		tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
		// setup must come before any addTab on this TabHost.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		return tabHost;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// Each tab gets an empty View as content, because the visible content is the Fragment
		// placed in containerId.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(ctx);
			}
		});
		// Tags should be unique: if two tabs share one, doTabChanged keeps the last match in the
		// list.
		tabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		tabHost.addTab(tabSpec);
	}

	/**
	 * A saved "tab" value overrides the tag kept from the previous view.
	 */
	public void handleViewStateRestored(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			currentTabTag = savedInstanceState.getString("tab");
		if (currentTabTag != null)
			tabHost.setCurrentTabByTag(currentTabTag);
		String currentTab = tabHost.getCurrentTabTag();
		FragmentTransaction ft = manager.beginTransaction();
		for (TabInfo tab : tabs) {
			// After a recreation the FragmentManager may still hold a Fragment under this tag, so
			// it is reused rather than instantiated again.
			tab.fragment = manager.findFragmentByTag(tab.tag);
			// Only the current tab's Fragment stays attached; every other surviving one is
			// detached, so just one is visible.
			if (tab.fragment != null && !tab.fragment.isDetached()) {
				if (tab.tag.equals(currentTab))
					lastTab = tab;
				else
					ft.detach(tab.fragment);
			}
		}
		initialized = true;
		// If the current tab's Fragment was already found, lastTab equals it and doTabChanged
		// returns without changes. Otherwise it is created or attached here.
		doTabChanged(currentTab, ft);
		ft.commit();
		// Runs the commit at once, so the Fragment's view exists when this method returns.
		manager.executePendingTransactions();
	}

	public void handleDestroyView() {
		currentTabTag = tabHost.getCurrentTabTag();
		tabHost = null;
		// Fragment references are dropped along with the list. The FragmentManager still holds the
		// Fragments, and the next restore finds them by tag.
		tabs.clear();
		lastTab = null;
		initialized = false;
	}

	public void handleSaveInstanceState(Bundle outState) {
		// After handleDestroyView tabHost is null, so the tag saved at that point is written
		// instead.
		outState.putString("tab", tabHost != null ? tabHost.getCurrentTabTag() : currentTabTag);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Ignores tab events fired by addTab before the Fragments have been matched.
		if (!initialized)
			return;
		FragmentTransaction ft = manager.beginTransaction();
		doTabChanged(tabId, ft);
		ft.commit();
	}

	private void doTabChanged(String tabId, FragmentTransaction ft) {
		TabInfo newTab = null;
		for (TabInfo tab : tabs) {
			if (tab.tag.equals(tabId))
				newTab = tab;
		}
		// An unknown tag or a reselection of the attached tab does nothing, so no Fragment is
		// added twice.
		if (newTab == null || lastTab == newTab)
			return;
		if (lastTab != null && lastTab.fragment != null)
			ft.detach(lastTab.fragment);
		if (newTab.fragment == null) {
			// Created from the class name with the tab's args and tagged with the tab tag, which
			// is how findFragmentByTag finds it after a recreation.
			newTab.fragment = Fragment.instantiate(ctx, newTab.clss.getName(), newTab.args);
			ft.add(containerId, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		lastTab = newTab;
	}
}
