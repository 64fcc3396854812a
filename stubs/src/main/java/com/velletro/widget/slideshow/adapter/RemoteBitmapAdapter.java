// Stand-in for the slideshow widget library's RemoteBitmapAdapter: slides are bitmaps downloaded from URLs.
package com.velletro.widget.slideshow.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velletro.widget.slideshow.SlideShowAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Downloads each slide's bitmap once on an AsyncTask, tracking pending downloads in tasks and
 * results in bitmaps; a failed download stores null, so the slide reads NOT_AVAILABLE and a later
 * prepareSlide tries again.
 */
public abstract class RemoteBitmapAdapter extends BaseAdapter implements SlideShowAdapter {

	private final List<String> items;
	private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
	private final SparseArray<AsyncTask<String, Void, Bitmap>> tasks = new SparseArray<AsyncTask<String, Void, Bitmap>>();

	public RemoteBitmapAdapter(Context context, Collection<String> items) {
		this.items = new ArrayList<String>(items);
	}

	protected abstract ImageView newImageViewInstance();

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : newImageViewInstance();
		iv.setImageBitmap(bitmaps.get(position));
		return iv;
	}

	@Override
	public void prepareSlide(final int position) {
		if (bitmaps.get(position) != null || tasks.get(position) != null) {
			return;
		}
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... urls) {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(urls[0]).openConnection();
					try (InputStream in = c.getInputStream()) {
						return BitmapFactory.decodeStream(in);
					} finally {
						c.disconnect();
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				tasks.remove(position);
				bitmaps.put(position, bitmap);
				notifyDataSetChanged();
			}
		};
		tasks.put(position, task);
		task.execute(items.get(position));
	}

	@Override
	public SlideStatus getSlideStatus(int position) {
		if (bitmaps.get(position) != null) {
			return SlideStatus.READY;
		}
		return tasks.get(position) != null ? SlideStatus.LOADING : SlideStatus.NOT_AVAILABLE;
	}
}
