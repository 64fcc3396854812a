// Stand-in for the Fontify library's TextView: the platform widget, inflatable from layouts (no custom font is applied).
package com.selrolin.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
