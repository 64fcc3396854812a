package com.velletro.widget.slideshow.picasso;

public final class R {
	public static final class id {
		public static int fade = 2130837507;
		public static int flipHorizontal = 2130837510;
		public static int flipVertical = 2130837511;
		public static int none = 2130837506;
		public static int progress_indicator = 2130837512;
		public static int random = 2130837505;
		public static int sequential = 2130837504;
		public static int slideAndZoom = 2130837509;
		public static int zoom = 2130837508;
	}

	public static final class styleable {
		public static final int[] SlideShowView = new int[] { 0x7f010000,
				0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
				0x7f010006 };
		public static final int SlideShowView_enableAutoAdvance = 4;
		public static final int SlideShowView_loop = 3;
		public static final int SlideShowView_playlist = 1;
		public static final int SlideShowView_selector = 0;
		public static final int SlideShowView_slideDuration = 2;
		public static final int SlideShowView_transition = 5;
		public static final int SlideShowView_transitionDuration = 6;
	}

	public static final class attr {
		public static int enableAutoAdvance = 2130771972;
		public static int loop = 2130771971;
		public static int playlist = 2130771969;
		public static int selector = 2130771968;
		public static int slideDuration = 2130771970;
		public static int transition = 2130771973;
		public static int transitionDuration = 2130771974;
	}
}
