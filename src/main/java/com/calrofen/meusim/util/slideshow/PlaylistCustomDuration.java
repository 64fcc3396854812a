/*
 * Tracks a linear slide position, stepping forward or back with optional wrap-around, and gives
 * each slide its own display time from the array passed to the constructor. currentSlide is -1
 * before the first next(), after rewind(), and after stepping past an end with looping off.
 * slideCount starts at 0 and changes only through onSlideCountChanged, so navigation is empty
 * until that call.
 */
package com.calrofen.meusim.util.slideshow;

import com.velletro.widget.slideshow.PlayList;

 public class PlaylistCustomDuration implements PlayList {

     public static final long DEFAULT_SLIDE_DURATION = 5000L;

     private int slideCount = 0;
     private int currentSlide = -1;
     private boolean isLooping = true;
     private boolean isAutoAdvanceEnabled = true;
     private long[] slideDuration = new long[0];

     int[] duration;

     public PlaylistCustomDuration(long[] duration) {
         this.slideDuration = duration;
     }

     @Override
     public int getFirstSlide() {
         return (slideCount > 0) ? 0 : -1;
     }

     @Override
     public int getCurrentSlide() {
         return currentSlide;
     }

     @Override
     public int getNextSlide() {
         // With 3 slides: from 2, looping gives 0 and otherwise -1; from -1 the result is 0.
         return (currentSlide < slideCount - 1) ? currentSlide + 1 : ((isLooping) ? 0 : -1);
     }

     @Override
     public int getPreviousSlide() {
         // From 0 or -1, looping wraps to slideCount - 1; with no slides that is -1.
         return (currentSlide > 0) ? currentSlide - 1 : ((isLooping) ? slideCount - 1 : -1);
     }

     @Override
     public void rewind() {
         currentSlide = -1;
     }

     @Override
     public int next() {
         currentSlide = getNextSlide();
         return currentSlide;
     }

     @Override
     public int previous() {
         currentSlide = getPreviousSlide();
         return currentSlide;
     }

     @Override
     public void onSlideCountChanged(int newSlideCount) {

         slideCount = newSlideCount;

         // If the current slide is above the slide count, reset it to the
         // last slide
         if (currentSlide >= newSlideCount) {
             currentSlide = slideCount - 1;
         }
     }

     @Override
     public boolean isAutoAdvanceEnabled() {
         return isAutoAdvanceEnabled;
     }

     public void setAutoAdvanceEnabled(boolean isAutoAdvanceEnabled) {
         this.isAutoAdvanceEnabled = isAutoAdvanceEnabled;
     }

     @Override
     public long getSlideDuration(int position) {
         // position indexes the constructor array directly and is not checked against slideCount,
         // so the array needs an entry for every slide index.
         return slideDuration[position];
     }

     public boolean isLooping() {
         return isLooping;
     }

     public void setLooping(boolean isLooping) {
         this.isLooping = isLooping;
     }
 }
