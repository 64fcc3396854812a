package com.calrofen.meusim.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats an EditText while typing: each '#' of the mask takes the next digit typed, and the
 * other mask characters are inserted before the digit that follows them.
 */
public class Mask {

	public static TextWatcher insert(final String mask, final EditText editText) {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String digitos = s.toString().replaceAll("[^0-9]", "");
				StringBuilder texto = new StringBuilder();
				int i = 0;
				for (char m : mask.toCharArray()) {
					if (i == digitos.length())
						break;
					texto.append(m == '#' ? digitos.charAt(i++) : m);
				}
				if (!texto.toString().equals(s.toString())) {
					editText.setText(texto);
					editText.setSelection(texto.length());
				}
			}
		};
	}
}
