// Stand-in for the slideshow widget library's SlideShowAdapter: an adapter of slides that are prepared (loaded) before being shown.
package com.velletro.widget.slideshow;

import android.widget.Adapter;

public interface SlideShowAdapter extends Adapter {

	enum SlideStatus {
		READY, LOADING, NOT_AVAILABLE
	}

	/** Starts loading the slide; registered DataSetObservers are notified when its status changes. */
	void prepareSlide(int position);

	SlideStatus getSlideStatus(int position);
}
