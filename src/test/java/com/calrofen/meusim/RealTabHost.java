package com.calrofen.meusim;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix, named in robolectric.properties: replaces Robolectric's ShadowTabHost and its TabSpec
 * shadow (which keep tabs in a list of their own, with no indicators in the TabWidget) so that the
 * platform's TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
