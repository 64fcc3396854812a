// Stand-in for Google Maps' SupportMapFragment: a fragment whose view is a plain FrameLayout holding what its GoogleMap shows.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		map = new GoogleMap(view);
		return view;
	}

	/** The map, or null before the fragment's view is created. */
	public GoogleMap getMap() {
		return map;
	}
}
