// Stand-in for the slideshow widget library's PlayList: the order and timing in which a slideshow plays its slides.
package com.velletro.widget.slideshow;

public interface PlayList {

	int getFirstSlide();

	int getCurrentSlide();

	int getNextSlide();

	int getPreviousSlide();

	void rewind();

	int next();

	int previous();

	void onSlideCountChanged(int newSlideCount);

	boolean isAutoAdvanceEnabled();

	long getSlideDuration(int position);
}
