package com.calrofen.meusim.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.calrofen.meusim.login.RegisterActivity;

import java.util.Calendar;

/**
 * Birth date picker of the registration form. It opens on the date set with setDtNasc
 * ({day, month 1-12, year}) or on today, and hands the chosen date to RegisterActivity.setDate.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private int[] dtNasc;

	public void setDtNasc(int[] dtNasc) {
		this.dtNasc = dtNasc;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		if (dtNasc != null && dtNasc.length == 3 && dtNasc[2] > 0) {
			day = dtNasc[0];
			month = dtNasc[1] - 1;
			year = dtNasc[2];
		}
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		RegisterActivity.setDate(day, month, year);
	}
}
