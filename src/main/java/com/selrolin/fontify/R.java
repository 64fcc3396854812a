package com.selrolin.fontify;

public final class R {
	public static final class attr {
		public static final int font = 2130771972;
		public static final int fontifyStyle = 2130771973;
	}

	public static final class styleable {
		public static final int[] Fontify = new int[] { 0x7F010004 };
		public static final int Fontify_font = 0;
		public static final int[] FontifyTheme = new int[] { 0x7F010005 };
		public static final int FontifyTheme_fontifyStyle = 0;
	}
}
