/*
 * Stores alarms in a SQLite table through SQLiteOpenHelper and converts between rows and
 * AlarmModel objects. Writes go through populateContent, which encodes the seven repeat days as
 * comma-separated booleans, and reads go through populateModel, which decodes them. Update and
 * delete match rows by _id. deleteAllAlarms and a version upgrade both drop the table and recreate
 * it empty.
 */
package com.calrofen.meusim.alarme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.calrofen.meusim.model.AlarmModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmDBHelper extends SQLiteOpenHelper {

    /**
     * Booleans are stored as 0 or 1, the tone as a URI string or empty text, and days as text such
     * as "true,false,false,false,false,false,false,".
     */
    private static final String SQL_CREATE_ALARM =
            "CREATE TABLE alarm (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT," +
                    "hour INTEGER," +
                    "minute INTEGER," +
                    "days TEXT," +
                    "weekly BOOLEAN," +
                    "tone TEXT," +
                    "enabled BOOLEAN " +
                    ")";

    private static final String SQL_DELETE_ALARM =
            "DROP TABLE IF EXISTS alarm";
    private static final String SQL_TRUNCATE_ALARM =
    		"TRUNCATE alarm";


    // Database name and version
    public static final String DATABASE_NAME = "alarmclock.db";
    public static final int    DATABASE_VERSION = 1;

    public AlarmDBHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ALARM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored alarm before the table is recreated.
        db.execSQL(SQL_DELETE_ALARM);
        onCreate(db);
    }
    /**
     * Columns are looked up by name, so their order in SELECT * does not matter; an empty tone
     * becomes a null Uri.
     */
    private AlarmModel populateModel(Cursor c) {
        AlarmModel model = new AlarmModel();
        model.id = c.getLong(c.getColumnIndex("_id"));
        model.name = c.getString(c.getColumnIndex("name"));
        model.timeHour = c.getInt(c.getColumnIndex("hour"));
        model.timeMinute = c.getInt(c.getColumnIndex("minute"));
        model.repeatWeekly = c.getInt(c.getColumnIndex("weekly")) != 0;
        model.alarmTone = !"".equals(c.getString(c.getColumnIndex("tone"))) ? Uri.parse(c.getString(c.getColumnIndex("tone"))) : null;
        model.isEnabled = c.getInt(c.getColumnIndex("enabled")) != 0;

        // split drops the trailing empty entry, leaving seven values; any entry other than "false"
        // counts as a repeat day.
        String[] repeatingDays = c.getString(c.getColumnIndex("days")).split(",");
        for (int i = 0; i < repeatingDays.length; ++i) {
            model.setRepeatingDay(i, !repeatingDays[i].equals("false"));
        }
        return model;
    }

    /**
     *
     * @param model Model to populate contents
     * @return Generated contents
     */
    private ContentValues populateContent(AlarmModel model) {
        ContentValues values = new ContentValues();

        values.put("name", model.name);
        values.put("hour", model.timeHour);
        values.put("minute", model.timeMinute);
        values.put("weekly", model.repeatWeekly);
        values.put("tone", model.alarmTone != null ? model.alarmTone.toString() : "");
        values.put("enabled", model.isEnabled);
        String repeatingDays = "";
        // Writes the seven days in index order, each followed by a comma, so index i lands at
        // position i of the stored text.
        for(int i = 0; i < 7; ++i) {
            repeatingDays += model.getRepeatingDay(i) + ",";
        }

        //Condicionando as informaçoes de dias da semana.
        if (!repeatingDays.contains("true")) {
            // With no day selected, today's day is switched on: Calendar.DAY_OF_WEEK runs from 1
            // for Sunday to 7 for Saturday, so on a Wednesday (4) index 3 is set and
            // "false,false,false,true,false,false,false," is stored.
            String s[] = repeatingDays.split(",");
            s[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 ] = "true";
            repeatingDays = "";
            for (int i = 0; i < s.length; i++) {
                repeatingDays += s[i] + ",";
            }
        }
        values.put("days", repeatingDays);

        return values;
    }

    public long createAlarm(AlarmModel model) {
        ContentValues values = populateContent(model);
        // insert returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert("alarm", null, values);
    }

    public long updateAlarm(AlarmModel model) {
        ContentValues values = populateContent(model);
        // Returns the number of rows changed, which is 0 when no row has model.id.
        return getWritableDatabase().update("alarm", values, "_id = ?", new String[] { String.valueOf(model.id) });
    }


    public AlarmModel getAlarm(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM alarm WHERE _id = " + id, null);
        // Only the first matching row is read; an unknown id yields null.
        AlarmModel model = c.moveToNext() ? populateModel(c) : null;
        c.close();
        return model;
    }

    public List<AlarmModel> getAlarms() {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM alarm", null);
        List<AlarmModel> alarmList = new ArrayList<>();
        while(c.moveToNext()) {
            alarmList.add(populateModel(c));
        }
        c.close();
        // An empty table yields null, not an empty list, so callers must check for null.
        return alarmList.isEmpty() ? null : alarmList;
    }

    public int deleteAlarm(long id) {
        return getWritableDatabase().delete("alarm", "_id = ?", new String[] { String.valueOf(id) });
    }
    
    public void deleteAllAlarms(){
    	// Dropping and recreating the table removes every alarm in one step.
    	getWritableDatabase().execSQL(SQL_DELETE_ALARM);
    	onCreate(getWritableDatabase());
    }
}
