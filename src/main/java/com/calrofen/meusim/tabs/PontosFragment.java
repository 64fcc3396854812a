/*
 * Shows all stored stops in a list and filters them as the user types, matching the text against
 * each stop's id or address. Stops are sorted by distance only when the saved "data" file holds a
 * "location" entry. Tapping a stop opens PontoItinerarioActivity. Two flags coordinate with the
 * lifecycle: first discards search text restored with the view, and tabChange makes onResume
 * reload all stops after returning from a tapped stop.
 */
package com.calrofen.meusim.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calrofen.meusim.MeuSimApp;
import com.calrofen.meusim.R;
import com.calrofen.meusim.adapter.PontosAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PontosFragment extends Fragment{

	private List<PontoModel> pontos;
	private ListView list;
	private PontosAdapter adapter;
	private Map file;
	/**
	 * True from view creation until state is restored or the first non-empty text change. While
	 * true, the watcher clears the field instead of filtering.
	 */
	private boolean first			= true;
	/**
	 * Set false when a stop is tapped. Only onCreateView sets it back to true, so every later
	 * onResume reloads the list.
	 */
	private boolean tabChange		= true;
	private LinearLayout lSemPontos;
	
	public EditText searchPoint;

	/**
	 * Sort Point by distance from user
	 * */
	public static Comparator<PontoModel> comparator = new Comparator<PontoModel>() {
		@Override
		public int compare(PontoModel arg0, PontoModel arg1) {
			return Double.compare(arg0.getDistance(), arg1.getDistance());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tabChange			= true;

		View rootView		= inflater.inflate(R.layout.fragment_pontos, container, false);

		first				= true;

		pontos 				= new ArrayList<PontoModel>();

		list	 			= (ListView) rootView.findViewById(R.id.listPontos);
		list.setOnItemClickListener(onItemClick);

		searchPoint 		= (EditText) rootView.findViewById(R.id.edSearchPoint);

		searchPoint.setFocusableInTouchMode(true);
		searchPoint.requestFocus();
		searchPoint.addTextChangedListener(textChanged);
		
		lSemPontos 			= (LinearLayout) rootView.findViewById(R.id.lSemPontos);

		ImageButton btnSearchPontos		= (ImageButton) rootView.findViewById(R.id.btnSearchPontos);
		
		btnSearchPontos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchPoint, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		CustomerDataManager dataManager = new CustomerDataManager(getActivity());

		pontos = dataManager.getAllPoints();

		// A null file or a missing "location" entry leaves the stops in the order the store
		// returned.
		file = (Map) FilesUtil.readFile("data", MeuSimApp.ctx);

		if(file!= null){
			if(file.get("location") != null)
				sortList(pontos);
		}

		// With no stops, only the empty layout is shown and no adapter is set.
		if(pontos.isEmpty())
			lSemPontos.setVisibility(View.VISIBLE);
		else
			populaList();

		return rootView;
	}

	AdapterView.OnItemClickListener onItemClick 		= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			tabChange = false;
			
			PontoModel ponto	= (PontoModel) adapter.getItemAtPosition(position);

			Intent i = new Intent(new Intent(getActivity(), PontoItinerarioActivity.class));

			i.putExtra("ponto", ponto);
			startActivity(i);
		}
	};

	/**
	 * Sort Points about User geo position
	 * @param data (list).
	 * @return (list) the sorted data.
	 * */
	public List<PontoModel> sortList(List<PontoModel> data) {
		// Sorts the given list in place; the returned list is the same object.
		Collections.sort(data, comparator);

		return data;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The super call restores the view hierarchy, which can put saved search text back while
		// first is still true, so the watcher clears it. After this, typing filters normally.
		first = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Tools.dismissKeyboard(getActivity());
		// After returning from a tapped stop, the list is replaced by every stored stop, without
		// the current search filter or distance sorting.
		if(!tabChange){
			CustomerDataManager dataManager = new CustomerDataManager(getActivity());
			list.setAdapter(new PontosAdapter(getActivity(), dataManager.getAllPoints()));
		}
	}

	TextWatcher textChanged	= new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text that Android restores when the view is created again is discarded. The
			// watcher is detached while clearing so that setText("") does not re-enter this method.
			if(first && searchPoint.getText().length() > 0){
				searchPoint.removeTextChangedListener(textChanged);
				searchPoint.setText("");
				searchPoint.addTextChangedListener(textChanged);
				first = false;

			}else{					
					populaList();		
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private void populaList(){
		List<PontoModel> search_p	= new ArrayList<PontoModel>();
		
		// An empty search matches every stop. The id test is case-sensitive, while the address
		// test ignores case, so "12" matches id "1234" and "rua" matches "Rua A".
		for (PontoModel d : pontos){
			String pSearchText = searchPoint.getText().toString();
			if(d.getId().contains(pSearchText) || d.getEndereco().toLowerCase().contains(pSearchText.toLowerCase()))
				search_p.add(d);
		}

		// A new adapter is built on every keystroke rather than updating the old one.
		adapter   = new PontosAdapter(getActivity(), search_p);
		list.setAdapter(adapter);
	}
}
