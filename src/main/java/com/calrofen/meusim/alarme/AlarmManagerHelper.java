/*
 * Schedules one system alarm for each enabled stored alarm, at its hour and minute on the next
 * weekday it is set for. onReceive loads the current city and then calls setAlarms. AlarmService
 * also calls setAlarms after each alarm fires, which books the next occurrence. setAlarms first
 * cancels what is booked, then looks for a time still ahead this week, and falls back to next week
 * for weekly alarms. Each alarm is keyed by its id, so booking it again replaces the old alarm
 * instead of adding a second one.
 */
package com.calrofen.meusim.alarme;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.AlarmModel;

import java.util.Calendar;
import java.util.List;

public class AlarmManagerHelper extends BroadcastReceiver {

    /**
     * Keys for the extras on the service intent; AlarmService reads NAME back under the same key.
     */
    public final static String NAME = "name";
    public final static String ID = "id";
    public final static String TIME_HOUR = "timeHour";
    public final static String TIME_MINUTE = "timeMinute";
    public final static String TONE = "alarmTone";
    private CustomerDataManager dataManager;
    private static String cityId;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	dataManager = new CustomerDataManager(context);
    	cityId = dataManager.getCurrentCity().getID();
        setAlarms(context);
    }

    public static void setAlarms(Context context)
    {
        // Cancelling first means an enabled alarm that finds no day below leaves no earlier
        // booking behind.
        cancelAlarms(context);
        
        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        List<AlarmModel> alarms = dbHelper.getAlarms();

        if (alarms != null && !alarms.isEmpty())
        {
            for (AlarmModel item : alarms)
            {
                if (item.isEnabled)
                {
                    PendingIntent pIntent = createPendingIntent(context, item);

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, item.timeHour);
                    calendar.set(Calendar.MINUTE, item.timeMinute);
                    calendar.set(Calendar.SECOND, 0);

                    // Obtem data atual para fazer os comparativos!
                    int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    int currentHourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    int currentMinuteOfHour = Calendar.getInstance().get(Calendar.MINUTE);

                    // Procura o próximo dia ainda nesta semana
                    boolean alarmSet = false;
                    // Calendar.SUNDAY is 1 and SATURDAY is 7, so i - 1 maps the days onto
                    // repeating-day indexes 0 to 6, starting at Sunday.
                    for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
                    {
                        if (item.getRepeatingDay(i - 1))
                        {
                            // A day qualifies if it comes later this week, or if it is today with
                            // a time strictly after the current minute. For example, on Wednesday
                            // (4) at 10:30, an alarm at 10:30 for Wednesday and Friday skips
                            // Wednesday because 30 is not greater than 30, so Friday (6) is used.
                            if ((i >= currentDayOfWeek) && ((i != currentDayOfWeek) || (item.timeHour >= currentHourOfDay)) && ((i != currentDayOfWeek) || (item.timeHour != currentHourOfDay) || (item.timeMinute > currentMinuteOfHour)))
                            {
                                calendar.set(Calendar.DAY_OF_WEEK, i);
                                setAlarm(context,calendar,pIntent);
                                alarmSet = true;
                                break;
                            }
                        }
                    }
                    // Semanalmente: agenda para a próxima semana
                    if (!alarmSet)
                    {
                        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
                        {
                            if (item.getRepeatingDay(i - 1))
                            {
                                // Reached only when no day is left this week, so the first chosen
                                // day up to today is moved one week ahead. For example, on Friday
                                // an alarm set only for Monday lands on next week's Monday. Alarms
                                // without repeatWeekly get nothing scheduled.
                                if ((i <= currentDayOfWeek) && item.repeatWeekly)
                                {
                                    calendar.set(Calendar.DAY_OF_WEEK, i);
                                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                    setAlarm(context,calendar,pIntent);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @SuppressLint("NewApi")
    private static void setAlarm(Context context, Calendar calendar, PendingIntent pIntent)
	{
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // Both branches use RTC_WAKEUP, which is wall-clock time that wakes the device; from
	    // KitKat on, set may be deferred, so setExact keeps the exact minute.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
	    {
			Log.d("teste", "entrou errado aqui! Danadinho - sdk: "+ Build.VERSION.SDK_INT);
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);			
	    }
	    else
	    	alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);	
	    
	}

	/**
	 * Rebuilds the same pending intent for each enabled alarm; AlarmManager matches on the request
	 * code and the target, not on the extras.
	 */
	public static void cancelAlarms(Context context)
    {
		//Obtem todos os alarmes, desativa-os
        AlarmDBHelper dbHelper = new AlarmDBHelper(context);
        List<AlarmModel> alarms = dbHelper.getAlarms();

        if (alarms != null)
        {
            for (AlarmModel item : alarms)
            {
                if (item.isEnabled)
                {
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(createPendingIntent(context, item));
                }
            }
        }
    }

    private static PendingIntent createPendingIntent(Context context, AlarmModel model)
    {
    	Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(ID, model.id);
        intent.putExtra(NAME, model.name);
        intent.putExtra(TIME_HOUR, model.timeHour);
        intent.putExtra(TIME_MINUTE, model.timeMinute);
        intent.putExtra(TONE, model.alarmTone.toString());
    	
        // The alarm id, cast to int, is the request code, so each alarm has its own pending
        // intent, and FLAG_UPDATE_CURRENT refreshes its extras when they change.
        return PendingIntent.getService(context, (int)model.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }    
}
