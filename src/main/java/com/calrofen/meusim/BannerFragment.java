/*
 * Shows a slideshow of banners in which each slide stays up for its own time and opens its link
 * when tapped. Banners come from the "banners" entry of the map kept in the "data" file, or from a
 * POST request through VolleyConnection whose reply arrives in processFinish. onCreateView reads
 * that map, or starts an empty one, and wires up the connection and the refresh button. onResume
 * plays the stored list when there is one and otherwise makes the request. A failed reply falls
 * back to the stored list or shows the refresh button and an error toast. A successful one is
 * parsed, filtered, stored and played.
 */
package com.calrofen.meusim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velletro.widget.slideshow.SlideShowAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.BannerModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.slideshow.CustomFadeInTransition;
import com.calrofen.meusim.util.slideshow.CustomSlideShow;
import com.calrofen.meusim.util.slideshow.PicassoCustomAdapter;
import com.calrofen.meusim.util.slideshow.PlaylistCustomDuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BannerFragment extends Fragment implements OnTaskCompleted {

	/**
	 * Tag passed to connAdmin, and the same tag onStop uses to cancel pending banner requests.
	 */
	private static String CONN_BANNER = "banner";

	private CustomSlideShow slideShowView;
	
	private RequestQueue rq;

	private VolleyConnection conn;
	/**
	 * params stays null, so the POST carries no parameters. file is the whole map from the "data"
	 * file, and it also holds entries other than banners.
	 */
	private Map<String, Object> params, file;
	private SlideShowAdapter adapter;
	private ImageButton refresh;
	private String url;

	/**
	 * Slide positions match indexes in this list, because createPicassoAdapter builds its image
	 * list in the same order.
	 */
	private List<BannerModel> banners;

	private CustomSlideShow.OnSlideClickListener slideClickListener = new CustomSlideShow.OnSlideClickListener() {
		
		@Override
		public void onItemClick(CustomSlideShow parent, int position) {

			// The tapped slide's position picks the banner whose URL is opened in a viewer.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(banners.get(position).getUrl()));
			startActivity(i);
			
		}
	};
	
	@Override
	public void onStop() {
		super.onStop();
		
		slideShowView.stop();
		
		conn.cancelTagRequest(CONN_BANNER);
		Log.d("banner", "banner stoped");
	
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rq.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("banner", "banner resumed");
		
		// Once a list has been stored, each resume replays it without a network call. Only the
		// refresh button or an empty cache makes a request.
		if(file.get("banners") != null){
			banners = (List<BannerModel>) file.get("banners");
			loadBanner(banners);
			
		}else{
			callUrl();
		}
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_banner, container, false);
		Log.d("banner", "banner created - - - - - - - - ");
		slideShowView = (CustomSlideShow) rootView.findViewById(R.id.slideshow);
				
		new CustomerDataManager(getActivity());
		rq = Volley.newRequestQueue(getActivity()
				.getBaseContext());

		refresh = (ImageButton)rootView.findViewById(R.id.btnRefresh);
		
		params = null;
		url = "http://banners.example/api/banner";
		// A null result starts an empty map, so the later get and put calls have a map to work on.
		file = (Map<String, Object>) FilesUtil.readFile("data", getActivity()
				.getBaseContext());
		if (file == null) {
			file = new HashMap<String, Object>();
		}

		conn = new VolleyConnection(getActivity().getBaseContext());
		conn.delegate = this;
		
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				callUrl();
				
				
			}
		});

		return rootView;
	}

	private void callUrl(){
		
		// The reply is delivered to processFinish through conn.delegate, which is set in
		// onCreateView.
		conn.connAdmin(url, Request.Method.POST, params, CONN_BANNER);
	
	}
	
	private void loadBanner(List<BannerModel> banners) {
		slideShowView.setAdapter(createPicassoAdapter());
		// Each display time is turned from seconds to milliseconds, so banners with 5 and 8 give
		// {5000, 8000}. For an empty list only the adapter, click listener and play are set.
		if(banners.size()>0) {
			long[] list = new long[banners.size()];
			for (int i = 0; i < banners.size(); i++) {
				list[i] = banners.get(i).getTempoVisualizacao() * 1000;
			}
			slideShowView.setTransitionFactory(new CustomFadeInTransition());
			slideShowView.setPlaylist(new PlaylistCustomDuration(list));
		}
		
		slideShowView.setOnSlideClickListener(slideClickListener);
	
		slideShowView.play();
	}
	
	private SlideShowAdapter createPicassoAdapter() {
		ArrayList<String> imagePaths = new ArrayList<String>();
		
		// The images are added in list order, so slide i shows banners.get(i).
		for (int i = 0; i < banners.size(); i++) {
			imagePaths.add(banners.get(i).getUrlImage());
		
		}
		
		adapter = new PicassoCustomAdapter(getActivity(), imagePaths);

		return adapter;
	}

	@Override
	public void processFinish(Map<String, Object> output) {

		// The reply value "erro" marks a failed request.
		if (output.get("retorno") == "erro") {
			if (file.get("banners") != null) {
				banners = (List<BannerModel>) file.get("banners");
				loadBanner(banners);
			}else{
				refresh.setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), getResources().getString(R.string.internet_error),
						Toast.LENGTH_LONG).show();
			}
		} else {
			banners = new ArrayList<BannerModel>();
			JSONArray response = null;
			try {
				JsonParser parser = new JsonParser();
				// The text is parsed with Gson, then re-serialized into an org.json array. A
				// JSONException or Gson's JsonParseException leaves response null, so nothing is
				// loaded or cached.
				JsonElement obj = parser.parse(output.get("retorno").toString());
			
				response = new JSONArray(obj.toString());
			} catch (JSONException | JsonParseException e) {
				e.printStackTrace();
			}

			// Any reply that is not an error hides the refresh button, even one that yields no
			// banners.
			if (refresh.getVisibility() == View.VISIBLE) {
				refresh.setVisibility(View.INVISIBLE);
			}
			
			if (response != null && response.length() > 0) {
				for (int i = 0; i < response.length(); i++) {
					try {
						BannerModel bannerObj = new BannerModel();
						// Each entry needs TempoVisualizacao, URL and UrlImage. A missing key
						// throws JSONException, which skips only that entry.
						bannerObj.setTempoVisualizacao(response.getJSONObject(i).getInt("TempoVisualizacao"));
						bannerObj.setUrl(response.getJSONObject(i).get("URL").toString());
						bannerObj.setUrlImage(response.getJSONObject(i)
								.get("UrlImage").toString());
						// Only entries with a positive display time are kept, so an entry with 0
						// is dropped.
						if(bannerObj.getTempoVisualizacao() > 0){
							banners.add(bannerObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The cache is replaced only for a non-empty array. If every entry was filtered
				// out, an empty list is stored. The file is read again so that what was stored
				// since onCreateView (such as the location) is kept.
				Map<String, Object> stored = (Map<String, Object>) FilesUtil.readFile("data", getActivity().getBaseContext());
				if (stored != null)
					file = stored;
				file.put("banners", banners);
				FilesUtil.writeFile(getActivity().getBaseContext(), "data", file);
				// The list just stored is played at once, replacing the previous adapter.
				loadBanner(banners);
			}
		}
	}

}
