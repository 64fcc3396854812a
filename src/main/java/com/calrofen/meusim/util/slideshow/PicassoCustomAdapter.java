/*
 * Loads each slide's string item through Picasso and builds the ImageViews that show it, stretched
 * to fill a view that matches its parent in both directions.
 */
package com.calrofen.meusim.util.slideshow;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Collection;

public class PicassoCustomAdapter extends CustomPicassoAdapter<String> {

    private Context ctx;

	public PicassoCustomAdapter(Context context, Collection<String> items) {

		super(context, items);

        this.ctx = context;

    }

	@Override
	protected RequestCreator createRequestCreator(Picasso imageLoader, String item) {

        // noFade drops Picasso's own fade-in, and skipMemoryCache keeps the bitmap from being read
        // from or stored in the memory cache, so each display loads it again.
        return imageLoader.load(item).noFade().skipMemoryCache();

	}

	@Override
	protected ImageView newImageViewInstance() {
		ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

        // These rules pin the view to the bottom, left and right edges of a RelativeLayout parent.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        iv.setLayoutParams(lp);

		return iv;
	}
}
