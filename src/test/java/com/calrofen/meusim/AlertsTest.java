/*
 * Robolectric tests of the alert feature, driving real activities through taps and checking the
 * AlarmDBHelper database, the shadow AlarmManager, toasts, dialogs and notifications. Each test
 * first runs the Support set-up calls and opens a fresh AlarmDBHelper, then builds alerts either
 * through the screens or directly with alarm(). pick() and choose() play a picker screen through
 * and hand its result back to the caller. expected() computes the minute an alert should next
 * fire, for comparison with scheduled(), which allows at most one pending alarm.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calrofen.meusim.alarme.AlarmDBHelper;
import com.calrofen.meusim.alarme.AlarmDaysSet;
import com.calrofen.meusim.alarme.AlarmDetailsActivity;
import com.calrofen.meusim.alarme.AlarmDetailsSetActivity;
import com.calrofen.meusim.alarme.AlarmManagerHelper;
import com.calrofen.meusim.alarme.AlarmService;
import com.calrofen.meusim.alarme.AlarmeNameActivity;
import com.calrofen.meusim.model.AlarmModel;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.tabs.HorarioActivity;
import com.calrofen.meusim.util.Tools;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Bus alerts: the Alertas list, creating and editing an alert, scheduling and firing. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	/**
	 * Stop JSON stored as an alert's name; the list row, details screen and notification texts
	 * asserted below are built from its itinerary and stop fields.
	 */
	private static final String NAME = "{\"itiId\":\"2101\",\"itiBandeira\":\"JD. ZAÍRA\",\"pId\":\"1001\","
			+ "\"pEnd\":\"Av. Barão de Mauá, 100\",\"itiPontos\":\"[1001, 1002, 1003, 1004, 1005]\"}";
	/**
	 * Checkbox ids indexed by day, 0 for Sunday through 6 for Saturday, the same numbering as
	 * Calendar.DAY_OF_WEEK - 1.
	 */
	private static final int[] DAYS = { R.id.alarm_details_repeat_sunday, R.id.alarm_details_repeat_monday,
			R.id.alarm_details_repeat_tuesday, R.id.alarm_details_repeat_wednesday, R.id.alarm_details_repeat_thursday,
			R.id.alarm_details_repeat_friday, R.id.alarm_details_repeat_saturday };
	/**
	 * Every day index, for alerts that repeat daily.
	 */
	private static final int[] ALL = { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * Toast shown when saving without both an itinerary and a stop.
	 */
	private static final String MISSING = "Você deve informar os dados do itinerário e ponto para criar o alerta.";
	private AlarmDBHelper db;

	@Before
	public void setUp() {
		Support.device();
		Support.registered();
		db = new AlarmDBHelper(Support.app());
	}

	@Test
	public void alertsList() throws Exception {
		ActivityController<MainActivity> c = alertas();
		MainActivity main = c.get();
		ListView list = (ListView) main.findViewById(R.id.alarmList);
		assertEquals(View.VISIBLE, main.findViewById(R.id.lSemAlarmes).getVisibility());
		assertEquals(0, list.getCount());

		// The menu item opens details with id -1 for a new alert; the test stores the alert itself
		// and returns RESULT_OK.
		shadowOf(main).clickMenuItem(R.id.action_alarmes);
		Intent add = Support.nextStarted();
		assertEquals(AlarmDetailsActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(-1, add.getLongExtra("id", 0));
		long id = alarm(7, 30, true, false, 1, 3);
		shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
		// The pause and resume cycle is what brings the new row into the list here.
		c.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.lSemAlarmes).getVisibility());
		View row = row(list, 0);
		assertEquals("07:30", text(row, R.id.alarm_item_time));
		// Day indexes 1 and 3 are shown as the abbreviations of Monday and Wednesday.
		assertEquals("seg, qua", text(row, R.id.alarm_item_text));
		assertEquals("Itinerário: 2101 / JD. ZAÍRA\nPonto: 1001 - Av. Barão de Mauá, 100", text(row, R.id.alarm_item_name));
		assertTrue(((CheckBox) row.findViewById(R.id.alarm_item_toggle)).isChecked());

		// Tapping a row opens details with that alert's id, filled from its stored name and time.
		row.performClick();
		Intent edit = Support.nextStarted();
		assertEquals(id, edit.getLongExtra("id", 0));
		Activity details = Support.open(edit);
		assertEquals("2101 / JD. ZAÍRA", text(details, R.id.txItinerario));
		assertEquals("1001 - Av. Barão de Mauá, 100", text(details, R.id.txPontoAlerta));
		assertEquals("seg, qua", text(details, R.id.txDays));
		TimePicker time = (TimePicker) details.findViewById(R.id.alarm_details_time_picker);
		assertEquals(7, (int) time.getCurrentHour());
		assertEquals(30, (int) time.getCurrentMinute());
	}

	@Test
	public void alertFromTimetable() throws Exception {
		Intent i = new Intent(Support.app(), HorarioActivity.class);
		// Gson's fromJson(String) reads leniently, so single quotes and unquoted keys are
		// accepted.
		i.putExtra("itinerario", new Gson().fromJson("{codigo:'2101',codlinha:'21',bandeira:'JD. ZAÍRA',tipo:'1'}", ItinerarioModel.class));
		i.putExtra("ponto", new Gson().fromJson("{id:'1001',endereco:'Av. Barão de Mauá, 100'}", PontoModel.class));
		Activity horario = Support.open(i);
		TextView bus = (TextView) horario.findViewById(R.id.txHoraOnibus);
		// The next bus time is filled in later; waiting avoids reading an empty text.
		Support.waitUntil(() -> bus.getText().length() > 0);
		horario.findViewById(R.id.btnCreateAlert).performClick();
		Intent create = Support.nextStarted();
		assertEquals(9999999L, create.getLongExtra("id", 0));
		Activity details = Support.open(create);
		TimePicker time = (TimePicker) details.findViewById(R.id.alarm_details_time_picker);
		// The time picker must start at that bus time, split from its "HH:mm" text.
		String[] hm = bus.getText().toString().split(":");
		assertEquals(Integer.parseInt(hm[0]), (int) time.getCurrentHour());
		assertEquals(Integer.parseInt(hm[1]), (int) time.getCurrentMinute());
		assertEquals("2101 / JD. ZAÍRA", text(details, R.id.txItinerario));

		Intent stops = pick(details, R.id.btnPonto, picker -> choose(picker, "1003 / Rua Rio Branco, 250"));
		assertEquals("2101", stops.getStringExtra("iti"));
		assertEquals("1003 - Rua Rio Branco, 250", text(details, R.id.txPontoAlerta));
		// Day index 0..6, as in DAYS.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// Monday and today are checked; on a Monday both calls tap the same box.
		Intent days = pick(details, R.id.btnDays, set -> {
			((CheckBox) set.findViewById(DAYS[1])).setChecked(true);
			((CheckBox) set.findViewById(DAYS[today])).setChecked(true);
			set.findViewById(R.id.btnDaysSet).performClick();
		});
		// The intent sent to the days screen carries the days before this change, so Monday is
		// still false there.
		assertFalse(days.getBooleanArrayExtra("weekSet")[1]);
		details.findViewById(R.id.btnSaveAlarm).performClick();

		assertEquals("Alerta criado", ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
		AlarmModel saved = db.getAlarms().get(0);
		JSONObject json = new JSONObject(saved.name);
		assertEquals("1003", json.getString("pId"));
		assertEquals("2101", json.getString("itiId"));
		assertEquals(Integer.parseInt(hm[0]), saved.timeHour);
		assertTrue(saved.getRepeatingDay(1));
		// On whatever weekday the test runs, the schedule must match expected() for the saved days
		// and time.
		assertEquals(expected(saved), scheduled());
	}

	@Test
	public void editFromTheList() throws Exception {
		long id = alarm(7, 30, true, false, 1);
		// Only the time changed: the stored itinerary and stop are kept.
		Activity details = Support.open(new Intent(Support.app(), AlarmDetailsActivity.class).putExtra("id", id));
		((TimePicker) details.findViewById(R.id.alarm_details_time_picker)).setCurrentHour(8);
		details.findViewById(R.id.btnSaveAlarm).performClick();
		assertEquals("Alerta criado", ShadowToast.getTextOfLatestToast());
		assertEquals(8, db.getAlarm(id).timeHour);
		assertEquals("1001", new JSONObject(db.getAlarm(id).name).getString("pId"));

		details = Support.open(new Intent(Support.app(), AlarmDetailsActivity.class).putExtra("id", id));
		Intent stops = pick(details, R.id.btnPonto, picker -> choose(picker, "1004 / Av. Pres. Castello Branco, 900"));
		// The stop picker gets the stored itiPontos as its list and the current stop as
		// "selected".
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005"), stops.getStringArrayListExtra("listPontos"));
		assertEquals("1001", stops.getStringExtra("selected"));
		details.findViewById(R.id.btnSaveAlarm).performClick();
		// Still one row: saving an edit updates the alert with that id.
		assertEquals(1, db.getAlarms().size());
		JSONObject json = new JSONObject(db.getAlarm(id).name);
		assertEquals("1004", json.getString("pId"));
		assertEquals("2101", json.getString("itiId"));

		// Another itinerary clears the stop, so the alert cannot be saved until one is picked again.
		details = Support.open(new Intent(Support.app(), AlarmDetailsActivity.class).putExtra("id", id));
		pick(details, R.id.btnItinerario, picker -> choose(picker, "2102 / CENTRO"));
		assertEquals("2102 / CENTRO", text(details, R.id.txItinerario));
		assertEquals("", text(details, R.id.txPontoAlerta));
		details.findViewById(R.id.btnSaveAlarm).performClick();
		assertEquals(MISSING, ShadowToast.getTextOfLatestToast());
		// The failed save leaves the stored stop at 1004.
		assertEquals("1004", new JSONObject(db.getAlarm(id).name).getString("pId"));
		// The stop picker then offers the new itinerary's stops.
		stops = pick(details, R.id.btnPonto, picker -> choose(picker, "1003 / Rua Rio Branco, 250"));
		assertEquals("2102", stops.getStringExtra("iti"));
		// The list now belongs to itinerary 2102, not the stored itiPontos of 2101.
		assertEquals(Arrays.asList("1005", "1004", "1003", "1002", "1001"), stops.getStringArrayListExtra("listPontos"));
	}

	@Test
	public void stopPickerEndsItsWait() {
		// An alert made from the timetable keeps no stop list, and its itinerary is no longer served.
		AlarmModel a = new AlarmModel();
		a.name = "{\"itiId\":\"2999\",\"itiBandeira\":\"JD. ZAÍRA\",\"pId\":\"1001\",\"pEnd\":\"Av. Barão de Mauá, 100\"}";
		Activity details = Support.open(new Intent(Support.app(), AlarmDetailsActivity.class).putExtra("id", db.createAlarm(a)));
		// The picker has to load the stops itself; its wait dialog must close even though the list
		// stays empty.
		details.findViewById(R.id.btnPonto).performClick();
		Activity picker = Support.open(Support.nextStarted());
		Dialog wait = ShadowDialog.getLatestDialog();
		Support.waitUntil(() -> !wait.isShowing());
		assertEquals(0, ((ListView) picker.findViewById(R.id.lAlarmDetailsSet)).getCount());

		// An answer without the list asked for ends the wait with the error message.
		details.findViewById(R.id.btnPonto).performClick();
		AlarmDetailsSetActivity again = Support.open(Support.nextStarted());
		// processFinish is called directly with a "retorno" JSON that lacks the expected list, as
		// if the request had answered that way.
		again.processFinish(Collections.<String, Object>singletonMap("retorno", "{}"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(again.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveNeedsItineraryAndStop() throws Exception {
		// Id -1 opens a blank alert: no days, shown as "NUNCA", and the stop button disabled until
		// an itinerary is chosen.
		Activity details = Support.open(new Intent(Support.app(), AlarmDetailsActivity.class).putExtra("id", -1L));
		assertEquals("NUNCA", text(details, R.id.txDays));
		assertFalse(details.findViewById(R.id.btnPonto).isEnabled());
		details.findViewById(R.id.btnSaveAlarm).performClick();
		assertEquals(MISSING, ShadowToast.getTextOfLatestToast());
		// A failed save keeps the screen open.
		assertFalse(details.isFinishing());

		Intent itis = pick(details, R.id.btnItinerario, picker -> choose(picker, "2201 / VILA MAGINI"));
		// A new alert sends an empty "selected" to the itinerary picker.
		assertEquals("", itis.getStringExtra("selected"));
		assertTrue(details.findViewById(R.id.btnPonto).isEnabled());
		// Resetting toasts makes the next assert prove a new toast was shown, not the earlier one.
		ShadowToast.reset();
		details.findViewById(R.id.btnSaveAlarm).performClick();
		assertEquals(MISSING, ShadowToast.getTextOfLatestToast());
		// With nothing stored, getAlarms returns null rather than an empty list.
		assertNull(db.getAlarms());

		Intent stops = pick(details, R.id.btnPonto, picker -> choose(picker, "2002 / Av. Capitão João, 300"));
		assertEquals("2201", stops.getStringExtra("iti"));
		// The chosen days repeat weekly: yesterday's weekday is scheduled six days ahead.
		int yesterday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		pick(details, R.id.btnDays, set -> {
			((CheckBox) set.findViewById(DAYS[yesterday])).setChecked(true);
			set.findViewById(R.id.btnDaysSet).performClick();
		});
		details.findViewById(R.id.btnSaveAlarm).performClick();
		assertTrue(details.isFinishing());
		AlarmModel saved = db.getAlarms().get(0);
		// Only hour and minute are set on the date six days out; the division into minutes drops
		// the leftover seconds.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 6);
		next.set(Calendar.HOUR_OF_DAY, saved.timeHour);
		next.set(Calendar.MINUTE, saved.timeMinute);
		assertEquals((Long) (next.getTimeInMillis() / 60000), scheduled());
		JSONObject json = new JSONObject(saved.name);
		assertEquals("2201", json.getString("itiId"));
		assertEquals("2002", json.getString("pId"));
		// The stop list of 2201 is stored in the alert's name along with the chosen stop.
		assertEquals("[1001, 2001, 2002, 2003, 2004]", json.getString("itiPontos"));

		// The itineraries were kept in the "data" file: the picker lists them at once, the chosen one checked.
		assertTrue(Support.data().get("itinerarios") instanceof List);
		// On reopening, the itinerary picker's checked row must be this alert's itinerary.
		details = Support.open(new Intent(Support.app(), AlarmDetailsActivity.class).putExtra("id", saved.id));
		details.findViewById(R.id.btnItinerario).performClick();
		ListView list = (ListView) Support.open(Support.nextStarted()).findViewById(R.id.lAlarmDetailsSet);
		assertEquals("2201 / VILA MAGINI", text(list.getAdapter().getView(list.getCheckedItemPosition(), null, list), R.id.singleitemId));
	}

	@Test
	public void alertFires() throws Exception {
		// Three hours ahead on every day, so it is due later today, or tomorrow when the hour
		// wraps: at 22 it becomes 1.
		long id = alarm((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24, 0, true, true, ALL);
		AlarmManagerHelper.setAlarms(Support.app());
		// The intent saved in the scheduled PendingIntent is started as the service by hand,
		// standing in for the alarm going off.
		Intent fire = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), fire.getComponent().getClassName());
		Robolectric.buildService(AlarmService.class, fire).create().startCommand(0, 1);

		Notification n = shadowOf((NotificationManager) Support.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Meu Sim - Alerta!", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("O seu ônibus está chegando! \nPonto: 1001 / Av. Barão de Mauá, 100\nItinerário: 2101 / JD. ZAÍRA",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HorarioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(NAME, open.getStringExtra("name"));
		// Firing schedules the alert again for its next time.
		assertEquals(expected(db.getAlarm(id)), scheduled());
		// The notification opens the timetable with the stop JSON under "name", and that screen
		// shows the stop read from it.
		assertEquals("1001 / Av. Barão de Mauá, 100", text(Support.open(open), R.id.txDescPonto));

		// An alert whose name is not its stop's JSON still gets its next time when it fires.
		AlarmModel plain = db.getAlarm(id);
		plain.name = "Casa";
		db.updateAlarm(plain);
		// Cancelling first means any alarm seen below was set by this second firing.
		AlarmManagerHelper.cancelAlarms(Support.app());
		Robolectric.buildService(AlarmService.class, fire.putExtra(AlarmManagerHelper.NAME, "Casa")).create().startCommand(0, 2);
		assertEquals(expected(db.getAlarm(id)), scheduled());
	}

	@Test
	public void nextTriggerOverTheWeekAndRepeatWeekly() {
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK) - 1, hour = now.get(Calendar.HOUR_OF_DAY);
		// Today, tomorrow, yesterday and every day, each tried two hours before and after now with
		// repeatWeekly off and on: 4 × 2 × 2 = 16 cases.
		int[][] days = { { today }, { (today + 1) % 7 }, { (today + 6) % 7 }, ALL };
		int found = 0;
		for (int[] d : days)
			for (int shift : new int[] { -2, 2 })
				for (boolean weekly : new boolean[] { false, true }) {
					// Adding 24 keeps the hour in 0..23: at 1 o'clock a shift of -2 gives (1 + 24
					// - 2) % 24 = 23.
					long id = alarm((hour + 24 + shift) % 24, 0, true, weekly, d);
					AlarmManagerHelper.setAlarms(Support.app());
					Long next = expected(db.getAlarm(id));
					assertEquals(next, scheduled());
					// Cases that expected() rates unschedulable yield null and are still checked,
					// as having no alarm.
					found += next == null ? 0 : 1;
					AlarmManagerHelper.cancelAlarms(Support.app());
					db.deleteAlarm(id);
				}
		// At least 9 of the 16 cases must schedule something, so the loop cannot pass with nothing
		// scheduled.
		assertTrue(found > 8);
		// A disabled alert is not scheduled; on boot the receiver schedules the enabled ones again.
		alarm(hour, 0, false, true, today);
		// With only a disabled alert stored, nothing may be scheduled.
		AlarmManagerHelper.setAlarms(Support.app());
		assertNull(scheduled());
		long id = alarm((hour + 1) % 24, 0, true, true, ALL);
		// Scheduling after the boot broadcast may not be immediate, so the test waits for it.
		Support.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Support.waitUntil(() -> !alarms().getScheduledAlarms().isEmpty());
		assertEquals(expected(db.getAlarm(id)), scheduled());
	}

	@Test
	public void daysString() {
		Tools t = new Tools(Support.app());
		boolean[] d = new boolean[7];
		assertEquals("", t.setDaysSelected(d));
		d[0] = d[3] = d[6] = true;
		// Indexes 0, 3 and 6 give the abbreviations of Sunday, Wednesday and Saturday.
		assertEquals("dom, qua, sáb", t.setDaysSelected(d));
		Arrays.fill(d, true);
		assertEquals("Todos os dias", t.setDaysSelected(d));

		// The days screen shows the days it is given; Cancel returns nothing.
		d[2] = false;
		// Monday, index 1, stays checked; only index 2 was cleared.
		Activity set = Support.open(new Intent(Support.app(), AlarmDaysSet.class).putExtra("weekSet", d));
		assertTrue(((CheckBox) set.findViewById(DAYS[1])).isChecked());
		assertFalse(((CheckBox) set.findViewById(DAYS[2])).isChecked());
		set.findViewById(R.id.btnCancelDaysSet).performClick();
		assertTrue(set.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
	}

	@Test
	public void enableDisableAndDelete() {
		long a = alarm(6, 0, true, true, ALL);
		long b = alarm(18, 0, true, true, ALL);
		AlarmManagerHelper.setAlarms(Support.app());
		MainActivity main = alertas().get();
		ListView list = (ListView) main.findViewById(R.id.alarmList);
		// Row 0 is alert a at 6:00, as the asserts on a show.
		View toggle = row(list, 0).findViewById(R.id.alarm_item_toggle);
		toggle.performClick();
		assertEquals("Alerta desativado", ShadowToast.getTextOfLatestToast());
		assertFalse(db.getAlarm(a).isEnabled);
		// Turning the toggle off also cancels that alert's alarm, leaving only b.
		assertEquals(Arrays.asList(b), scheduledIds());
		toggle.performClick();
		assertEquals("Alerta ativado", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(a, b), scheduledIds());

		// A long press asks for confirmation; the negative answer leaves both alerts.
		row(list, 0).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Deseja excluir este alerta?", shadowOf(dialog).getMessage().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, db.getAlarms().size());
		row(list, 0).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(db.getAlarm(a));
		assertEquals(1, list.getCount());
		assertEquals(Arrays.asList(b), scheduledIds());
		assertEquals(View.GONE, main.findViewById(R.id.lSemAlarmes).getVisibility());
		// The list rebuilds its rows after a delete; waiting keeps row(list, 0) from returning a
		// removed row.
		Support.waitUntil(() -> list.getChildCount() == 1);
		row(list, 0).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// After the last delete getAlarms is null, the empty view shows and no alarm is left
		// scheduled.
		assertNull(db.getAlarms());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lSemAlarmes).getVisibility());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void storedDaysAndTone() {
		AlarmModel a = new AlarmModel();
		a.name = NAME;
		a.setRepeatingDay(1, true);
		a.setRepeatingDay(5, true);
		a.alarmTone = Uri.parse("content://media/internal/audio/media/7");
		long id = db.createAlarm(a);
		AlarmModel r = db.getAlarm(id);
		for (int i = 0; i < 7; i++)
			assertEquals(i == 1 || i == 5, r.getRepeatingDay(i));
		assertEquals(a.alarmTone, r.alarmTone);
		// alarm() leaves alarmTone as AlarmModel sets it, and that reads back as the default alarm
		// URI.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), db.getAlarm(alarm(1, 2, false, false, 3)).alarmTone);

		// No day chosen keeps today only; no tone comes back as null.
		a = new AlarmModel();
		a.name = NAME;
		// An explicit null tone, unlike the default above, must read back as null.
		a.alarmTone = null;
		r = db.getAlarm(db.createAlarm(a));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < 7; i++)
			assertEquals(i == today, r.getRepeatingDay(i));
		assertNull(r.alarmTone);

		r.setRepeatingDay(today, false);
		r.setRepeatingDay((today + 1) % 7, true);
		r.isEnabled = true;
		// updateAlarm must store both the changed days and the enabled flag.
		db.updateAlarm(r);
		r = db.getAlarm(r.id);
		assertTrue(r.isEnabled && r.getRepeatingDay((today + 1) % 7) && !r.getRepeatingDay(today));
	}

	@Test
	public void nameScreenReturnsTheName() {
		Activity name = Support.open(new Intent(Support.app(), AlarmeNameActivity.class).putExtra("alarmName", "Casa"));
		EditText edit = (EditText) name.findViewById(R.id.edAlarmeName);
		assertEquals("Casa", edit.getText().toString());
		edit.setText("Trabalho");
		// The settings menu item saves: RESULT_OK with the edited name under the same "alarmName"
		// key.
		shadowOf(name).clickMenuItem(R.id.action_settings);
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
		assertEquals("Trabalho", shadowOf(name).getResultIntent().getStringExtra("alarmName"));
	}

	/** Taps the button, lets the screen it opens do its part, and returns that screen's result to the caller. */
	private static Intent pick(Activity from, int button, Consumer<Activity> act) {
		from.findViewById(button).performClick();
		Intent started = Support.nextStarted();
		Activity screen = Support.open(started);
		act.accept(screen);
		// Sent through receiveResult so the caller's onActivityResult runs as it would on a
		// device.
		shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Returns the launching intent so tests can check the extras the caller sent.
		return started;
	}

	/** In the itinerary or stop picker: waits for the list, taps the row with this text and confirms. */
	private static void choose(Activity picker, String rowText) {
		ListView list = (ListView) picker.findViewById(R.id.lAlarmDetailsSet);
		// The list is filled later; without this wait there would be no rows to match.
		Support.waitUntil(() -> list.getAdapter() != null && list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Every matching row is clicked; with no match the selection stays as it was when
			// confirming.
			if (text(row, R.id.singleitemId).equals(rowText))
				list.performItemClick(row, i, i);
		}
		// action_select turns the selection into the picker's result, which pick() then reads.
		shadowOf(picker).clickMenuItem(R.id.action_select);
	}

	private ActivityController<MainActivity> alertas() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ListView menu = (ListView) c.get().findViewById(R.id.listMenu);
		// The Alertas entry is found by its label in the drawer array rather than by a fixed
		// position.
		int i = Arrays.asList(c.get().getResources().getStringArray(R.array.nav_drawer_items)).indexOf("Alertas");
		menu.performItemClick(null, i, i);
		// The alerts list appears only after the drawer click is handled, hence the wait.
		Support.waitUntil(() -> c.get().findViewById(R.id.alarmList) != null);
		return c;
	}

	/**
	 * Stores an alert named NAME with the given time, flags and day indexes 0..6, and returns its
	 * database id.
	 */
	private long alarm(int hour, int minute, boolean enabled, boolean weekly, int... days) {
		AlarmModel a = new AlarmModel();
		a.name = NAME;
		a.timeHour = hour;
		a.timeMinute = minute;
		a.isEnabled = enabled;
		a.repeatWeekly = weekly;
		for (int d : days)
			a.setRepeatingDay(d, true);
		return db.createAlarm(a);
	}

	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs the work the dialog button posted before the asserts read
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int i) {
		// Rows exist only after layout; waiting avoids a null child.
		Support.waitUntil(() -> list.getChildCount() > i);
		return list.getChildAt(i);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The minute of the only scheduled alert, or null when none is scheduled. */
	private static Long scheduled() {
		List<ShadowAlarmManager.ScheduledAlarm> all = alarms().getScheduledAlarms();
		// More than one pending alarm fails the test, so callers cancel between cases.
		assertTrue(all.size() <= 1);
		// Whole minutes, so seconds and milliseconds don't break comparisons with expected().
		return all.isEmpty() ? null : all.get(0).getTriggerAtMs() / 60000;
	}

	private static List<Long> scheduledIds() {
		List<Long> ids = new java.util.ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms())
			ids.add(shadowOf(s.operation).getSavedIntent().getLongExtra("id", 0));
		java.util.Collections.sort(ids);
		return ids;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Support.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The minute an alert should fire next: its first flagged day and time after now, next week only when repeatWeekly. */
	private static Long expected(AlarmModel a) {
		Calendar now = Calendar.getInstance();
		// Starts from today at the alert's time with seconds and milliseconds zeroed.
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, a.timeHour);
		c.set(Calendar.MINUTE, a.timeMinute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Days left in the current Sunday-to-Saturday week: on a Thursday 7 - 5 = 2.
		int toSaturday = Calendar.SATURDAY - now.get(Calendar.DAY_OF_WEEK);
		// Checks today and the next 7 days, and the first flagged one after now wins. With only
		// Monday flagged on a Friday, toSaturday is 1 and Monday comes at d = 3, so the result is
		// null unless repeatWeekly.
		for (int d = 0; d <= 7; d++, c.add(Calendar.DATE, 1))
			if (a.getRepeatingDay(c.get(Calendar.DAY_OF_WEEK) - 1) && c.after(now))
				return d <= toSaturday || a.repeatWeekly ? c.getTimeInMillis() / 60000 : null;
		// Reached only when no day is flagged, since any flagged weekday recurs within d = 1..7.
		return null;
	}
}
