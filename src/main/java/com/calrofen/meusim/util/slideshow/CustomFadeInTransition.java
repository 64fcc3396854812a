/*
 * Fades an incoming slide view from fully transparent to opaque and fades the outgoing view to
 * transparent, each animator using the duration and interpolator held by the base class. The out
 * animator starts from whatever alpha the view has at that moment.
 */
package com.calrofen.meusim.util.slideshow;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

public class CustomFadeInTransition extends CustomBaseTransition {

	public CustomFadeInTransition() {
		super();
	}

	public CustomFadeInTransition(long duration) {
		super(duration);
	}

	public CustomFadeInTransition(long duration, Interpolator inter) {
		super(duration, inter);
	}

	@Override
	public Animator getInAnimator(View v, CustomSlideShow sender, int fromIndex, int toIndex) {
		// Scale, translation and rotation are reset so the view shows untransformed; only alpha is
		// animated, from 0 up to 1.
		v.setAlpha(0f);
		v.setScaleX(1f);
		v.setScaleY(1f);

		v.setTranslationX(0f);
		v.setTranslationY(0f);

		v.setRotationX(0f);
		v.setRotationY(0f);

		ObjectAnimator alpha = ObjectAnimator.ofFloat(v, View.ALPHA, 1f);

		alpha.setDuration(getDuration());
		alpha.setInterpolator(getInterpolator());

		return alpha;
	}

	@Override
	public Animator getOutAnimator(View v, CustomSlideShow sender, int fromIndex, int toIndex) {
		ObjectAnimator alpha = ObjectAnimator.ofFloat(v, View.ALPHA, 0f);

		alpha.setDuration(getDuration());
		alpha.setInterpolator(getInterpolator());

		return alpha;
	}

}
