package com.calrofen.meusim.model;

import android.media.RingtoneManager;
import android.net.Uri;

/**
 * A bus alert: name holds the stop and itinerary as JSON, repeating days run from Sunday (0).
 */
public class AlarmModel {

	public long id = -1;
	public String name;
	public int timeHour;
	public int timeMinute;
	public boolean repeatWeekly;
	public Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	public boolean isEnabled;
	public String cityId;
	private boolean[] repeatingDays = new boolean[7];

	public boolean getRepeatingDay(int dayOfWeek) {
		return repeatingDays[dayOfWeek];
	}

	public void setRepeatingDay(int dayOfWeek, boolean value) {
		repeatingDays[dayOfWeek] = value;
	}
}
