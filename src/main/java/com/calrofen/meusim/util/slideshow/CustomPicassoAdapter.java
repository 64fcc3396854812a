/*
 * Loads each slide's bitmap on demand through Picasso and serves it to the slideshow as an
 * ImageView. prepareSlide starts one request per position and keeps its target in targets until it
 * ends; a loaded bitmap then moves into bitmaps. getSlideStatus reads those two maps to report
 * READY, LOADING or NOT_AVAILABLE, and each load or failure calls notifyDataSetChanged so
 * observers can check the status again. Subclasses build the request for an item and the ImageView
 * that shows it.
 */
package com.calrofen.meusim.util.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.velletro.widget.slideshow.SlideShowAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Slideshow adapter whose slides are bitmaps loaded by Picasso; observers are told when one loads or fails.
 */
public abstract class CustomPicassoAdapter<T> extends BaseAdapter implements SlideShowAdapter {

	private Context context;
	private List<T> items;
	/**
	 * Loaded bitmaps by position; entries are never removed, so a loaded slide stays READY for the
	 * adapter's lifetime.
	 */
	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
	// Picasso keeps only weak references to its targets, so the pending ones are held here.
	private SparseArray<Target> targets = new SparseArray<Target>();

	public CustomPicassoAdapter(Context context, Collection<T> items) {
		this.context = context;
		// Copied into a new list so positions stay fixed whatever later happens to the caller's
		// collection.
		this.items = new ArrayList<T>(items);
	}

	protected abstract RequestCreator createRequestCreator(Picasso imageLoader, T item);

	protected abstract ImageView newImageViewInstance();

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast to ImageView; a position not loaded yet gets a null bitmap, so
		// the view shows nothing.
		ImageView iv = (convertView != null) ? (ImageView) convertView : newImageViewInstance();
		iv.setImageBitmap(bitmaps.get(position));
		return iv;
	}

	@Override
	public void prepareSlide(final int position) {
		// A position already loaded or still loading is not requested again; a failed one has
		// neither entry, so calling again retries it.
		if (bitmaps.get(position) != null || targets.get(position) != null) {
			return;
		}
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// The target is cleared before notifying, so observers see READY rather than
				// LOADING.
				targets.remove(position);
				bitmaps.put(position, bitmap);
				notifyDataSetChanged();
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				// With the target gone and no bitmap stored, this position now reports
				// NOT_AVAILABLE.
				targets.remove(position);
				notifyDataSetChanged();
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		// Stored before into(): if Picasso delivers from its memory cache during into(), the
		// callback removes this entry, whereas storing it afterwards would leave a stale LOADING
		// entry.
		targets.put(position, target);
		createRequestCreator(Picasso.with(context), items.get(position)).into(target);
	}

	@Override
	public SlideStatus getSlideStatus(int position) {
		if (bitmaps.get(position) != null) {
			return SlideStatus.READY;
		}
		return (targets.get(position) != null) ? SlideStatus.LOADING : SlideStatus.NOT_AVAILABLE;
	}
}
