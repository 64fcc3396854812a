/*
 * Holds the duration and interpolator that concrete slide transitions read through the getters;
 * subclasses build the actual in and out animators.
 */
package com.calrofen.meusim.util.slideshow;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Base of the slide transitions: holds the animation duration and interpolator.
 */
public abstract class CustomBaseTransition implements CustomSlideTransition {

	/**
	 * Used by the no-argument constructor, which chains through the one-argument form and so also
	 * gets an AccelerateDecelerateInterpolator.
	 */
	private static final long DEFAULT_DURATION = 500L;

	private long duration;
	private Interpolator interpolator;

	public CustomBaseTransition() {
		this(DEFAULT_DURATION);
	}

	public CustomBaseTransition(long duration) {
		this(duration, new AccelerateDecelerateInterpolator());
	}

	/**
	 * Neither value is checked; a null interpolator is stored and returned as given.
	 */
	public CustomBaseTransition(long duration, Interpolator interpolator) {
		this.duration = duration;
		this.interpolator = interpolator;
	}

	public long getDuration() {
		return duration;
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}
}
