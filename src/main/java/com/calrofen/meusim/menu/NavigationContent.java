package com.calrofen.meusim.menu;

/**
 * One row of the navigation drawer: its title and its icon's drawable resource id.
 */
public class NavigationContent {

	private String menuItem;
	private int icon;

	public NavigationContent(String menuItem, int icon) {
		this.menuItem = menuItem;
		this.icon = icon;
	}

	public String getMenuItem() {
		return menuItem;
	}

	public int getIcon() {
		return icon;
	}
}
