/*
 * Holds static form-validation helpers. validateEmail requires the whole string to match Android's
 * stock email pattern.
 */
package com.calrofen.meusim.util;

import android.util.Patterns;

/**
 * Form field checks.
 */
public class ValidaForm {

	public static boolean validateEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
