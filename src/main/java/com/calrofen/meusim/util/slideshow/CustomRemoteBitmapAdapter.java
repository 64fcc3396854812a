/*
 * Supplies the image views for a remote-bitmap slideshow adapter: each new ImageView stretches its
 * picture to fill the view (FIT_XY, ignoring aspect ratio) and matches its parent in width and
 * height.
 */
package com.calrofen.meusim.util.slideshow;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velletro.widget.slideshow.adapter.RemoteBitmapAdapter;

import java.util.Collection;

public class CustomRemoteBitmapAdapter extends RemoteBitmapAdapter {

	/**
	 * Kept because building an ImageView requires a Context.
	 */
	private Context ctx;

	public CustomRemoteBitmapAdapter(Context context, Collection<String> items) {

		super(context, items);

		this.ctx = context;

	}

	@Override
	protected ImageView newImageViewInstance() {
		ImageView iv = new ImageView(ctx);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		iv.setLayoutParams(lp);

		return iv;
	}
}
