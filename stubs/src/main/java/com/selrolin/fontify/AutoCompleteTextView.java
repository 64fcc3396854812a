// Stand-in for the Fontify library's AutoCompleteTextView: the platform widget, inflatable from layouts (no custom font is applied).
package com.selrolin.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
