// Stand-in for the Fontify library's EditText: the platform widget, inflatable from layouts (no custom font is applied).
package com.selrolin.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
