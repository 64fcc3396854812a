/*
 * Plays slides in a random order with per-slide display times. slideOrder is a permutation of
 * slide indices, rebuilt and reshuffled on every slide count change; currentOrderIndex is a
 * position in that permutation, not a slide index, and -1 means before the first slide. next() and
 * previous() step through the permutation, wrapping when looping is on, and translate the new
 * position back to a slide index.
 */
package com.calrofen.meusim.util.slideshow;

import com.velletro.widget.slideshow.PlayList;

import java.util.Random;

public class PlaylistCustomShufleDuration implements PlayList {

    public static final long DEFAULT_SLIDE_DURATION = 5000L;

    private boolean isLooping = true;
    private boolean isAutoAdvanceEnabled = true;
    private long[] slideDuration = new long[0];

    int[] duration;

    private int currentOrderIndex = -1;
    private int[] slideOrder;

    public PlaylistCustomShufleDuration(long[] duration) {
        // null stands for zero slides until onSlideCountChanged builds an order.
        slideOrder = null;
        this.slideDuration = duration;
    }

    @Override
    public int getFirstSlide() {
        return (getSlideCount() > 0) ? slideOrder[0] : -1;
    }

    @Override
    public int getCurrentSlide() {
        // Translates the order position into the slide it holds: with order [2,0,1] and position
        // 1, this returns 0.
        return (getSlideCount() > 0 && currentOrderIndex >= 0) ? slideOrder[currentOrderIndex] : -1;
    }

    @Override
    public int getNextSlide() {
        // Peeks without moving; from position -1 this is slideOrder[0].
        return (currentOrderIndex < getSlideCount() - 1) ? slideOrder[currentOrderIndex + 1]
                : (isLooping ? slideOrder[0] : -1);
    }

    @Override
    public int getPreviousSlide() {
        return (currentOrderIndex > 0) ? slideOrder[currentOrderIndex - 1]
                : (isLooping ? slideOrder[getSlideCount() - 1] : -1);
    }

    @Override
    public void rewind() {
        currentOrderIndex = -1;
    }

    @Override
    public int next() {
        if (currentOrderIndex < getSlideCount() - 1) {
            currentOrderIndex++;
        }
        else if (isLooping) {
            currentOrderIndex = 0;
        }
        else {
            currentOrderIndex = -1;
        }
        // Maps the new position to its slide index, or -1 after running off the end with looping
        // off.
        return (currentOrderIndex >= 0) ? slideOrder[currentOrderIndex] : -1;
    }

    @Override
    public int previous() {
        if (currentOrderIndex > 0) {
            currentOrderIndex--;
        }
        else if (isLooping) {
            // From position 0 or -1, looping wraps to the last position in the order.
            currentOrderIndex = getSlideCount() - 1;
        }
        else {
            currentOrderIndex = -1;
        }
        return (currentOrderIndex >= 0) ? slideOrder[currentOrderIndex] : -1;
    }

    @Override
    public void onSlideCountChanged(int newSlideCount) {
        // A position past the new end starts over from before the first.
        if (currentOrderIndex >= newSlideCount) {
            currentOrderIndex = -1;
        }
        if (newSlideCount == 0) {
            slideOrder = null;
        }
        else {
            // Each count change rebuilds the identity order 0..n-1 and reshuffles it, so the
            // earlier order is discarded even when slides are only added.
            slideOrder = new int[newSlideCount];
            for (int i = 0; i < newSlideCount; i++) {
                slideOrder[i] = i;
            }

            shuffle();
        }
    }

    @Override
    public boolean isAutoAdvanceEnabled() {
        return isAutoAdvanceEnabled;
    }

    public void setAutoAdvanceEnabled(boolean isAutoAdvanceEnabled) {
        this.isAutoAdvanceEnabled = isAutoAdvanceEnabled;
    }

    public void shuffle() {
        if (slideOrder != null) {
            // Captured before swapping so the position can be moved to wherever this slide lands.
            int previousCurrentSlide = getCurrentSlide();

            Random random = new Random();
            // Fisher–Yates shuffle: walking down from the end, each slot swaps with a random slot
            // at or below it; with 3 slides, i=2 picks j from 0..2, then i=1 picks j from 0..1.
            for (int i = slideOrder.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int slide = slideOrder[i];
                slideOrder[i] = slideOrder[j];
                slideOrder[j] = slide;
            }

            // With no current slide the position stays -1, so the next next() starts at the new
            // first entry.
            if (previousCurrentSlide >= 0) {
                for (int i = 0; i < slideOrder.length; i++) {
                    if (slideOrder[i] == previousCurrentSlide) {
                        currentOrderIndex = i;
                        break;
                    }
                }
            }
        }
    }

    public int getSlideCount() {
        return (slideOrder == null) ? 0 : slideOrder.length;
    }

    @Override
    public long getSlideDuration(int position) {
        // position is a slide index, not an order position, so each duration stays tied to its
        // slide whatever the shuffle; the array must cover every slide index.
        return slideDuration[position];
    }

    public boolean isLooping() {
        return isLooping;
    }

    public void setLooping(boolean isLooping) {
        this.isLooping = isLooping;
    }
}
