// Stand-in for the Fontify library's CheckBox: the platform widget, inflatable from layouts (no custom font is applied).
package com.selrolin.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
