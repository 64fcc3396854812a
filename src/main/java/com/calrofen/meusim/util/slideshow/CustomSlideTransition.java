package com.calrofen.meusim.util.slideshow;

import android.animation.Animator;
import android.view.View;

/**
 * Supplies paired animators for one slide change: one brings the incoming slide in, the other
 * takes the outgoing slide out.
 */
public interface CustomSlideTransition {
    /**
	 * Creates an animation to be applied to the next slide when moving forward through slides.
	 * @param v the view to be animated, corresponds to the next slide
	 * @param sender the slideshow that has sent the event to which the animation is linked
	 * @param fromIndex the previous (outgoing) slide index
	 * @param toIndex the next (incoming) slide index
	 */
    public Animator getInAnimator(View v, CustomSlideShow sender, int fromIndex, int toIndex);

    /**
	 * Creates an animation to be applied to the previous slide when moving forward through slides.
	 * @param v the view to be animated, corresponds to the previous slide
	 * @param sender the slideshow that has sent the event to which the animation is linked
	 * @param fromIndex the previous (outgoing) slide index
	 * @param toIndex the next (incoming) slide index
	 */
    public Animator getOutAnimator(View v, CustomSlideShow sender, int fromIndex, int toIndex);
}
