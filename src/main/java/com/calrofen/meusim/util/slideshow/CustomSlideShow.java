/*
 * Drives playback: the playlist picks the current slide and its timing, the adapter loads and
 * renders it, and the transition animates the swap. next() advances the playlist and has the
 * adapter prepare that slide, then showCurrentSlide acts on its status. A ready slide is shown,
 * its advance timer is posted and the following slide is prefetched; a loading one sets
 * waitingSlide so the adapter's change notification retries; an unavailable one is skipped. stop()
 * resets the shared state shownSlide, skippedSlides and waitingSlide, and play() needs an adapter
 * and a playlist set first.
 */
package com.calrofen.meusim.util.slideshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velletro.widget.slideshow.PlayList;
import com.velletro.widget.slideshow.SlideShowAdapter;
import com.velletro.widget.slideshow.SlideShowAdapter.SlideStatus;

/**
 * Plays the adapter's slides in the playlist's order and timing with the transition's animators. A slide
 * still loading is waited for; one that cannot load is skipped, and playback halts when all were skipped.
 */
public class CustomSlideShow extends RelativeLayout {

	public interface OnSlideClickListener {
		void onItemClick(CustomSlideShow parent, int position);
	}

	/**
	 * Bound to the main looper so the timed advance runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private SlideShowAdapter adapter;
	private PlayList playlist;
	private CustomSlideTransition transitionFactory;
	private OnSlideClickListener slideClickListener;

	/**
	 * Position currently on screen, or -1 when nothing is shown; handed to the transition as the
	 * outgoing slide.
	 */
	private int shownSlide = -1;
	/**
	 * Unavailable slides skipped in a row; a READY slide resets it, and once it reaches the
	 * adapter's count playback halts instead of looping.
	 */
	private int skippedSlides = 0;
	/**
	 * True only while the current slide reports LOADING.
	 */
	private boolean waitingSlide = false;

	private DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only a waiting slide is re-checked; otherwise the load notification of a prefetched
			// slide would run showCurrentSlide again and post a second advance.
			if (waitingSlide) {
				showCurrentSlide();
			}
		}
	};

	private Runnable moveToNextSlide = new Runnable() {
		@Override
		public void run() {
			next();
		}
	};

	public CustomSlideShow(Context context) {
		super(context);
	}

	public CustomSlideShow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(SlideShowAdapter adapter) {
		// The old adapter is unregistered so its notifications no longer reach this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.adapter = adapter;
		// A null adapter throws here.
		adapter.registerDataSetObserver(adapterObserver);
		if (playlist != null) {
			// The playlist is told the slide count by whichever of the two setters runs last.
			playlist.onSlideCountChanged(adapter.getCount());
		}
	}

	public void setTransitionFactory(CustomSlideTransition transitionFactory) {
		this.transitionFactory = transitionFactory;
	}

	public void setPlaylist(PlayList playlist) {
		this.playlist = playlist;
		if (adapter != null) {
			playlist.onSlideCountChanged(adapter.getCount());
		}
	}

	public void setOnSlideClickListener(OnSlideClickListener listener) {
		slideClickListener = listener;
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After stop() shownSlide is -1, so clicks on an empty show are ignored.
				if (shownSlide >= 0) {
					slideClickListener.onItemClick(CustomSlideShow.this, shownSlide);
				}
			}
		});
	}

	public void play() {
		// Starting over always clears pending advances and views first; with no adapter, no
		// playlist or no slides the view is left empty.
		stop();
		if (adapter == null || playlist == null || adapter.getCount() == 0) {
			return;
		}
		playlist.rewind();
		next();
	}

	public void stop() {
		// Removing the pending advance keeps a stopped show from moving on later.
		handler.removeCallbacks(moveToNextSlide);
		waitingSlide = false;
		skippedSlides = 0;
		shownSlide = -1;
		removeAllViews();
	}

	private void next() {
		playlist.next();
		// next()'s return value may not be a slide index.
		int position = playlist.getCurrentSlide();
		// With a negative position nothing is prepared or shown and no advance is posted, so
		// playback stops there.
		if (position >= 0) {
			adapter.prepareSlide(position);
			showCurrentSlide();
		}
	}

	private void showCurrentSlide() {
		int position = playlist.getCurrentSlide();
		SlideStatus status = adapter.getSlideStatus(position);
		waitingSlide = (status == SlideStatus.LOADING);

		if (status == SlideStatus.READY) {
			skippedSlides = 0;
			// The same position shown again is not re-added or re-animated, though its advance
			// timer is still posted.
			if (position != shownSlide) {
				displaySlide(position);
			}
			if (playlist.isAutoAdvanceEnabled()) {
				// Each READY slide posts one advance, after its own duration from the playlist.
				handler.postDelayed(moveToNextSlide, playlist.getSlideDuration(position));
			}
			// Prefetching lets the following slide be READY when the timer fires; its load
			// notification is ignored because waitingSlide is false.
			if (playlist.getNextSlide() >= 0) {
				adapter.prepareSlide(playlist.getNextSlide());
			}
		} else if (status == SlideStatus.NOT_AVAILABLE && ++skippedSlides < adapter.getCount()) {
			// An unavailable slide is skipped at once. With 3 slides, the third skip in a row
			// makes ++skippedSlides equal 3, so next() is not called and playback halts with no
			// timer pending. LOADING does nothing here and waits for the adapter's notification.
			next();
		}
	}

	private void displaySlide(int position) {
		// The topmost child is the slide now on screen; older outgoing views may still be
		// animating below it.
		final View outView = (getChildCount() > 0) ? getChildAt(getChildCount() - 1) : null;
		// A fresh view each time, with no convertView, so the outgoing view is never reused while
		// it animates.
		View inView = adapter.getView(position, null, this);
		addView(inView);

		if (transitionFactory != null) {
			// Both animators get shownSlide as the previous position before it is updated below,
			// -1 for the first slide.
			transitionFactory.getInAnimator(inView, this, shownSlide, position).start();
		}
		if (outView != null) {
			if (transitionFactory != null) {
				Animator out = transitionFactory.getOutAnimator(outView, this, shownSlide, position);
				out.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The outgoing view stays in the layout until its animation ends.
						removeView(outView);
					}
				});
				out.start();
			} else {
				// Without a transition the swap is immediate.
				removeView(outView);
			}
		}
		shownSlide = position;
	}
}
