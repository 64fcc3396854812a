/*
 * Drives MainActivity and the screens it opens under Robolectric, checking banners, the slideshow,
 * events, favourites, surveys, partners and the about text as they load from the served data.
 * Every test begins with start(), which prepares the device and registration through Support
 * before the activity is built. Helpers then open drawer entries by position (section), advance
 * the main looper in 20 ms steps until a condition holds (tick), and read views back as strings
 * (texts, titles) or pixel colours (colour, shown). Results come either from real requests or from
 * calling processFinish with a map that holds the body under "retorno" (answer). State shared
 * between steps lives in the data file read by Support.data() and in the CustomerDataManager
 * store, which city() and newUser() change.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.model.BannerModel;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.model.Event;
import com.calrofen.meusim.model.Question;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.server.VolleyConnection;
import com.calrofen.meusim.tabs.EventContentActivity;
import com.calrofen.meusim.tabs.FavoriteEventActivity;
import com.calrofen.meusim.tabs.SendFeedBackActivity;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.slideshow.CustomSlideShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** City content from MainActivity's drawer against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityContentTest {
	/** Colours of the served images at (8, 0): banner1-3, the events' and the partners' picture. */
	static final int BLUE = 0xff0066cc, GREEN = 0xff009933, ORANGE = 0xffe67e22, PURPLE = 0xff8e44ad, RED = 0xffc0392b;
	/**
	 * Every expected date string is formatted in this locale, so month names and digits match the
	 * rows' own formatting.
	 */
	static final Locale PT = new Locale("pt", "BR");

	@Test
	public void bannersDownloadPlayAndOpenTheirLink() {
		MainActivity main = start().get();
		CustomSlideShow show = main.findViewById(R.id.slideshow);
		// Blue on top means the first banner was downloaded, decoded and placed as the slideshow's
		// last child.
		tick(() -> shown(show) == BLUE);
		// The downloaded banner list is also cached in the data file under "banners".
		assertEquals(3, ((List<?>) Support.data().get("banners")).size());
		// A click on the slideshow opens the link of the slide on top, here the first banner's.
		show.performClick();
		Intent link = Support.nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://busapp.example/agenda", link.getDataString());
	}

	@Test
	public void bannerErrorThenRefresh() {
		// The wait runs inside the steps because the proxy properties are cleared as soon as
		// startOffline returns, and only requests sent before then fail.
		MainActivity main = startOffline(m -> Support.waitUntil(() -> m.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE));
		assertEquals(main.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
		// A failed download caches nothing.
		assertNull(Support.data().get("banners"));
		// The proxy is gone by now, so this retry reaches the server.
		main.findViewById(R.id.btnRefresh).performClick();
		CustomSlideShow show = main.findViewById(R.id.slideshow);
		tick(() -> shown(show) == BLUE);
		// After a successful load the button is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnRefresh).getVisibility());
	}

	@Test
	public void bannerFilterAndCache() {
		ActivityController<MainActivity> app = start();
		CustomSlideShow show = app.get().findViewById(R.id.slideshow);
		tick(() -> shown(show) == BLUE);
		BannerFragment banner = (BannerFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.container);
		// Of the three entries, only the second is kept: the first has a display time of 0 and the
		// third has no image URL, so the cache ends with one banner pointing at b.example.
		banner.processFinish(answer("[{\"TempoVisualizacao\":0,\"URL\":\"https://a.example\",\"UrlImage\":\"http://banners.example/img/banner1.png\"},"
				+ "{\"TempoVisualizacao\":3,\"URL\":\"https://b.example\",\"UrlImage\":\"http://banners.example/img/banner3.png\"},"
				+ "{\"TempoVisualizacao\":2,\"URL\":\"https://c.example\"}]"));
		List<?> cache = (List<?>) Support.data().get("banners");
		assertEquals(1, cache.size());
		assertEquals("https://b.example", ((BannerModel) cache.get(0)).getUrl());
		// The slideshow restarts from the new list, so banner3's orange is the first slide.
		assertEquals(ORANGE, first(show));
		// A body that is not JSON leaves the cached list as it was.
		banner.processFinish(answer("<html><body>Serviço indisponível</body></html>"));
		assertEquals(1, ((List<?>) Support.data().get("banners")).size());
		// Stopping the activity removes every slide.
		app.pause().stop();
		assertEquals(0, show.getChildCount());
		// The restarted activity rebuilds the slides from the cached list without a new answer.
		app.restart().start().resume();
		assertEquals(ORANGE, first(show));

		// Picasso's disk cache lives in this folder; a subfolder is made so its removal can be
		// checked.
		File pictures = new File(Support.app().getCacheDir(), "picasso-cache");
		assertTrue(new File(pictures, "banner").mkdirs());
		// Setting up the splash screen clears the cached banners and deletes the picture cache
		// folder.
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash starts another screen; it is taken from the queue here and not checked.
		Support.nextStarted();
		assertNull(Support.data().get("banners"));
		assertFalse(pictures.exists());
	}

	@Test
	public void slideshowTimingLoopAndClick() {
		// With frames paused, animation frames run only as tick moves the clock, so the fade
		// follows the 20 ms steps.
		ShadowChoreographer.setPaused(true);
		CustomSlideShow show = start().get().findViewById(R.id.slideshow);
		tick(() -> shown(show) == BLUE);
		long blue = SystemClock.uptimeMillis();
		long green = change(show, GREEN);
		// The blue slide stays 5000 ms; the 40 ms margin covers two ticks.
		assertEquals(5000, green - blue, 40);
		// A click while green opens the second banner's link, so the link follows the slide on
		// top.
		show.performClick();
		assertEquals("https://busapp.example/cartao", Support.nextStarted().getDataString());
		long orange = change(show, ORANGE);
		assertEquals(4000, orange - green, 40);
		// After orange, which stays 4000 ms, the show loops back to the first banner after another
		// 6000 ms.
		long again = change(show, BLUE);
		assertEquals(6000, again - orange, 40);
		// The fade ends with the old slide removed and the new one fully opaque, 500 ms after the
		// change began.
		tick(() -> show.getChildCount() == 1);
		assertEquals(1, show.getChildAt(0).getAlpha(), 0);
		assertEquals(500, SystemClock.uptimeMillis() - again, 40);
	}

	@Test
	public void nextAndPastEventsFavouriteAndDetails() {
		MainActivity main = start().get();
		// Drawer position 8 is the list of next events.
		ListView next = section(main, 8).findViewById(R.id.event_list);
		// Waiting for the first thumbnail's colour too makes sure Picasso has drawn it, not only
		// that the rows exist.
		tick(() -> next.getChildCount() == 4 && colour(next.getChildAt(0).findViewById(R.id.img_tumb)) == PURPLE);
		// The first row is an event that began two days ago and is still running, so its date
		// header reads today minus two.
		assertEquals(day(-2) + "Mostra de Cinema Nacional Feira de Artesanato Teatro na Praça Corrida de Rua de Mauá ", titles(next));
		next.getChildAt(1).findViewById(R.id.chkFavoriteEvent).performClick();
		assertEquals("Voce favoritou o evento Feira de Artesanato", ShadowToast.getTextOfLatestToast());

		// A tap on a row opens EventContentActivity for that event.
		next.performItemClick(next.getChildAt(0), 0, 0);
		EventContentActivity content = Support.open(Support.nextStarted());
		tick(() -> colour(content.findViewById(R.id.img_header)) == PURPLE);
		assertEquals("Mostra de Cinema Nacional", content.getActionBar().getTitle());
		// The week day is read from the screen itself; the rest is compared as the whole visible
		// text, with the start two days ago and the end five days ahead.
		assertEquals("De " + date(-2) + " Até " + date(5) + " " + texts(content.findViewById(R.id.txt_week_day))
				+ "19:30 2 horas Teatro Municipal Vila Bocaina Sala 2 Sessões gratuitas de filmes brasileiros. https://busapp.example/agenda/103 ",
				texts(content.findViewById(android.R.id.content)));

		// Position 9 lists past events, newest first, the first having been ten days ago.
		ListView past = section(main, 9).findViewById(R.id.event_list);
		tick(() -> past.getChildCount() == 2);
		assertEquals(day(-10) + "Exposição Mauá em Fotos Festival de Inverno ", titles(past));

		// Position 6 opens FavoriteEventActivity instead of a fragment, which lists only the event
		// starred above.
		section(main, 6);
		FavoriteEventActivity favourites = Support.open(Support.nextStarted());
		ListView list = favourites.findViewById(R.id.event_list);
		tick(() -> list.getChildCount() == 1);
		assertEquals(day(3) + "Feira de Artesanato ", titles(list));
	}

	@Test
	public void eventsRequestFailsThenRefresh() {
		// Both event screens are opened while every request fails; each waits for its loading
		// dialog to close and then for a pulled refresh to end.
		MainActivity main = startOffline(m -> {
			for (int position : new int[] {8, 9}) {
				View screen = section(m, position);
				Dialog loading = ShadowDialog.getLatestDialog();
				Support.waitUntil(() -> !loading.isShowing());
				SwipeRefreshLayout swipe = pull(screen);
				Support.waitUntil(() -> !swipe.isRefreshing());
			}
		});
		// The last screen opened in the steps, the past events, is still in the container.
		View past = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		// With the proxy cleared, a new pull loads the two past events.
		pull(past);
		tick(() -> list(past).getChildCount() == 2);
	}

	@Test
	public void answersAfterTheScreenWasLeft() {
		MainActivity main = start().get();
		for (int position : new int[] {8, 9}) {
			// Each screen is left right after its refresh was started, and settled() then lets the
			// late answers arrive at a fragment no longer shown.
			View screen = section(main, position);
			list(screen);
			pull(screen);
			section(main, 13);
			settled();
		}
		// The surveys are left before their answer arrives.
		ListView menu = main.findViewById(R.id.listMenu);
		// Position 10 is opened through the adapter's row view and left at once for position 13.
		menu.performItemClick(menu.getAdapter().getView(10, null, menu), 10, 10);
		section(main, 13);
		settled();
		// The late answers neither crashed nor replaced the screen that was shown last.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SobreFragment);
	}

	@Test
	public void eventsWithoutEndDate() {
		MainActivity main = start().get();
		ListView past = list(section(main, 9));
		tick(() -> past.getChildCount() == 2);
		((OnTaskCompleted) main.getSupportFragmentManager().findFragmentById(R.id.container)).processFinish(answer("[" + startOnly("301", "Sarau", -3) + "]"));
		// An event with only a start three days ago counts as past and, being the newest, becomes
		// the first row.
		tick(() -> past.getChildCount() == 3);
		assertEquals(day(-3) + "Sarau Exposição Mauá em Fotos Festival de Inverno ", titles(past));
		ListView next = list(section(main, 8));
		((OnTaskCompleted) main.getSupportFragmentManager().findFragmentById(R.id.container)).processFinish(answer("[" + startOnly("302", "Oficina", 1) + "]"));
		tick(() -> next.getChildCount() == 5);
		assertEquals("Oficina ", texts(next.getChildAt(1).findViewById(R.id.txNotification)));
	}

	@Test
	public void eventDateWindowsPerCity() {
		MainActivity main = start().get();
		// Events are written straight to the store: three for PK9 end today or later, one ended
		// yesterday, and PK7 has one ahead and one behind.
		new CustomerDataManager(main).insertEvent(Arrays.asList(event("1", "PK9", "Ontem", -1, 10, -1, 23), event("2", "PK9", "Hoje cedo", 0, 0, 0, 1),
				event("3", "PK9", "Em curso", -3, 20, 2, 20), event("4", "PK9", "Amanhã", 1, 9, 1, 12),
				event("5", "PK7", "Santo André", 1, 8, 1, 9), event("6", "PK7", "Santo André antes", -5, 8, -5, 9)));
		// Next events are ordered by start: the one running since three days ago, then today's
		// early one, then tomorrow's; "Hoje cedo" stays listed even once its hour has passed.
		assertEquals(day(-3) + "Em curso Hoje cedo Amanhã ", titles(list(section(main, 8))));
		assertEquals(day(-1) + "Ontem ", titles(list(section(main, 9))));
		city("PK7");
		assertEquals(day(1) + "Santo André ", titles(list(section(main, 8))));
		assertEquals(day(-5) + "Santo André antes ", titles(list(section(main, 9))));
		// With PK5 selected, the next-events screen shows its not-found layout.
		city("PK5");
		View none = section(main, 8);
		tick(() -> none.findViewById(R.id.not_found_event_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void favouriteEventKeptOnReDownload() {
		MainActivity main = start().get();
		View screen = section(main, 8);
		ListView next = list(screen);
		tick(() -> next.getChildCount() == 4);
		((CheckBox) next.getChildAt(1).findViewById(R.id.chkFavoriteEvent)).performClick();
		SwipeRefreshLayout swipe = pull(screen);
		// A refresh stores the downloaded events again but keeps the star on the row and in the
		// store.
		tick(() -> !swipe.isRefreshing());
		assertTrue(((CheckBox) next.getChildAt(1).findViewById(R.id.chkFavoriteEvent)).isChecked());
		List<Event> favourites = new CustomerDataManager(main).getFavoriteEvents();
		assertEquals(1, favourites.size());
		assertEquals("104", favourites.get(0).getID());
	}

	@Test
	public void surveyNotSentWithoutChoice() {
		ActivityController<MainActivity> app = start();
		// A fresh user id makes the server list both surveys as not yet answered.
		newUser();
		// Position 10 lists the surveys.
		ListView questions = section(app.get(), 10).findViewById(R.id.question_list);
		tick(() -> questions.getChildCount() == 2);
		questions.performItemClick(questions.getChildAt(1), 1, 1);
		Intent opened = Support.nextStarted();
		SendFeedBackActivity send = Support.open(opened);
		RadioGroup answers = send.findViewById(R.id.answer_group);
		tick(() -> answers.getChildCount() == 3);
		// Sending with no answer chosen has no effect that the test waits on here.
		send.findViewById(R.id.btn_send).performClick();
		// A tap before the answers arrive still lets them show.
		ActivityController<SendFeedBackActivity> early = Robolectric.buildActivity(SendFeedBackActivity.class, opened).create();
		// The tap comes after create but before start and resume.
		early.get().findViewById(R.id.btn_send).performClick();
		RadioGroup later = early.start().resume().get().findViewById(R.id.answer_group);
		tick(() -> later.getChildCount() == 3);
		// Answers that did not load leave nothing to choose either.
		Question unknown = new com.google.gson.Gson().fromJson("{ID:'0'}", Question.class);
		SendFeedBackActivity none = Support.open(new Intent(app.get(), SendFeedBackActivity.class).putExtra("question", unknown));
		// Gives the answer request 500 ms, so the send tap comes after it has failed.
		Support.waitUntil(() -> false, 500);
		none.findViewById(R.id.btn_send).performClick();
		// Within two seconds neither the thanks dialog nor any toast appears, so nothing was sent.
		assertFalse(Support.waitUntil(() -> dialog().startsWith("Obrigado") || ShadowToast.getTextOfLatestToast() != null, 2000));
		// Resuming main reloads the surveys; both are still open.
		app.pause().resume();
		tick(() -> questions.getChildCount() == 2);
	}

	@Test
	public void surveyAnswerIsSent() {
		ActivityController<MainActivity> app = start();
		newUser();
		ListView questions = section(app.get(), 10).findViewById(R.id.question_list);
		tick(() -> questions.getChildCount() == 2);
		assertEquals("Como você avalia o transporte público de Mauá? Em qual horário você mais usa o ônibus? ", texts(questions));
		questions.performItemClick(questions.getChildAt(0), 0, 0);
		SendFeedBackActivity send = Support.open(Support.nextStarted());
		RadioGroup answers = send.findViewById(R.id.answer_group);
		tick(() -> answers.getChildCount() == 4);
		assertEquals("Ótimo Bom Regular Ruim ", texts(answers));
		// Choosing an answer is what allows the send below to go through.
		answers.check(12);
		send.findViewById(R.id.btn_send).performClick();
		tick(() -> dialog().equals("Obrigado por responder a nossa enquete."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Support.waitUntil(send::isFinishing);
		app.pause().resume();
		// After resuming, the answered survey is no longer listed.
		tick(() -> questions.getChildCount() == 1);
		assertEquals("Em qual horário você mais usa o ônibus? ", texts(questions));
		city("PK5");
		View none = section(app.get(), 10);
		tick(() -> none.findViewById(R.id.not_found_question_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void partnersOfTheCityOrNone() {
		MainActivity main = start().get();
		// Position 11 lists the partners of the selected city.
		View screen = section(main, 11);
		ListView partners = screen.findViewById(R.id.partners_list);
		// Waiting for the third logo's colour makes sure its picture has loaded before its text is
		// read.
		tick(() -> partners.getChildCount() == 3 && colour(partners.getChildAt(2).findViewById(R.id.logo_partner)) == RED);
		assertEquals("Cine Mauá Meia-entrada às terças-feiras. ", texts(partners.getChildAt(2)));
		city("PK5");
		View none = section(main, 11);
		tick(() -> none.findViewById(R.id.not_found_partners_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aboutText() {
		// Position 13 is the about screen, with a fixed text.
		TextView about = section(start().get(), 13).findViewById(R.id.txAbout);
		assertTrue(about.getText().toString().startsWith("MEU SIM é o aplicativo ideal para você que usa o transporte público"));
		assertTrue(about.getText().toString().contains("Principais funcionalidades:"));
	}

	private static ActivityController<MainActivity> start() {
		Support.device();
		Support.registered();
		// setup() runs create, start and resume at once, so the Support state must be in place
		// first.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** A user the backend has not seen, so no survey is answered yet. */
	@SuppressWarnings("unchecked")
	private static void newUser() {
		Map<String, Object> file = Support.data();
		((Map<String, String>) file.get("user")).put("id", "u" + System.nanoTime());
		// The whole map is written back to the "data" file with only the user id changed.
		FilesUtil.writeFile(Support.app(), "data", file);
	}

	/** The colour of the first slide shown from now on. */
	private static int first(CustomSlideShow show) {
		tick(() -> shown(show) != 0);
		return shown(show);
	}

	/** Waits for the slideshow to change to the banner of this colour, fading in over the last one; returns when. */
	private static long change(CustomSlideShow show, int colour) {
		tick(() -> shown(show) == colour);
		// During a fade both slides are children: the old one below, the new one on top and still
		// partly transparent.
		assertEquals(2, show.getChildCount());
		assertTrue(show.getChildAt(1).getAlpha() < 1);
		return SystemClock.uptimeMillis();
	}

	/** Starts the app with every request sent to a closed port, as with no backend reachable, and runs the steps so. */
	private static MainActivity startOffline(Consumer<MainActivity> steps) {
		// Port 9 on the local host refuses the connection, so each HTTP request fails quickly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			MainActivity main = start().get();
			steps.accept(main);
			return main;
		} finally {
			// Clearing in finally lets later requests, and later tests, reach the server even when
			// a step fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Pulls the screen's list down to refresh it; returns its swipe layout. */
	private static SwipeRefreshLayout pull(View screen) {
		SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeContainer);
		// setRefreshing(true) alone does not call the listener, so the private listener field is
		// read and called as a real pull would.
		swipe.setRefreshing(true);
		try {
			Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
			pulled.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return swipe;
	}

	/** Waits until every request that the app sent has been answered and its background tasks have ended. */
	private static void settled() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			// Volley keeps every request not yet finished in the queue's mCurrentRequests set; the
			// queue is the static field of VolleyConnection.
			Field queue = VolleyConnection.class.getDeclaredField("queue"), current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			queue.setAccessible(true);
			current.setAccessible(true);
			Set<?> requests = (Set<?>) current.get(queue.get(null));
			Support.waitUntil(() -> {
				// RequestQueue guards this set by locking on it, so reading it here takes the same
				// lock.
				synchronized (requests) {
					if (!requests.isEmpty())
						return false;
				}
				// Requests alone are not enough: their answers are then handled on the AsyncTask
				// pool, which must be idle too.
				return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** An event of the city as the agenda sends it with a start only, some days from today at 10:00. */
	private static String startOnly(String id, String title, int days) {
		// The time is written without a zone, as the agenda's dates are.
		String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", PT).format(time(days, 10));
		// Data and DataFinal are null, so only DataInicial places the event.
		return "{\"ID\":\"" + id + "\",\"IDCidade\":\"PK9\",\"TituloEvento\":\"" + title + "\",\"Data\":null,\"DataInicial\":\"" + start + "\",\"DataFinal\":null,\"UrlThumnail\":\"http://city-api.example/img/evento.png\"}";
	}

	private static Map<String, Object> answer(String body) {
		// The result map has the same shape the screens get from a request: the body under
		// "retorno".
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("retorno", body);
		return output;
	}

	private static String dialog() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// An empty string when no dialog exists lets callers use startsWith or equals without a
		// null check.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static Event event(String id, String city, String title, int startDay, int startHour, int endDay, int endHour) {
		Event event = new Event();
		event.setID(id);
		event.setIDCidade(city);
		event.setTituloEvento(title);
		// Both ends go through time(), so an event is placed by day offset and hour.
		event.setDataInicial(time(startDay, startHour));
		event.setDataFinal(time(endDay, endHour));
		return event;
	}

	/** Today plus some days, at this hour. */
	private static long time(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		// Seconds and milliseconds stay those of now.
		return c.getTimeInMillis();
	}

	private static ListView list(View screen) {
		ListView list = screen.findViewById(R.id.event_list);
		// Waits for at least one row, so it cannot be used on a screen expected to stay empty.
		tick(() -> list.getChildCount() > 0);
		return list;
	}

	/** Makes this city the selected one. */
	private static void city(String id) {
		List<City> cities = new ArrayList<City>();
		// Exactly one of the three ids is marked selected, or none when the id is another.
		for (String c : new String[] {"PK9", "PK7", "PK5"}) {
			City city = new City();
			city.setID(c);
			city.setSelected(c.equals(id));
			cities.add(city);
		}
		new CustomerDataManager(Support.app()).updateCurrentCity(cities);
	}

	/** Opens the drawer entry at this position and returns the screen. */
	private static View section(MainActivity main, int position) {
		ListView menu = main.findViewById(R.id.listMenu);
		// The click uses the adapter's row view, so the entry need not be laid out in the menu.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		Support.waitUntil(() -> true);
		// If the entry starts an activity instead, the fragment shown before is still the one
		// returned.
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	/** Runs the device clock in 20 ms steps (Picasso's threads and the slideshow wait on it) until the condition holds. */
	private static void tick(BooleanSupplier condition) {
		Support.waitUntil(() -> {
			// Each step moves the main looper's clock 20 ms and runs what is due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** The colour of the slide on top, 0 when none. */
	private static int shown(CustomSlideShow show) {
		// The last child is drawn on top.
		return show.getChildCount() == 0 ? 0 : colour(show.getChildAt(show.getChildCount() - 1));
	}

	private static int colour(View image) {
		Object d = ((ImageView) image).getDrawable();
		// Pixel (8, 0) is where the served pictures differ; a placeholder or no drawable reads 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(8, 0) : 0;
	}

	/** Day and month (as a row shows them) of today plus some days. */
	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Both parts end in a space, like texts(); for the 7th of a month this is "07 " followed
		// by the uppercase month abbreviation and a space.
		return new SimpleDateFormat("dd", PT).format(c.getTime()) + " " + new SimpleDateFormat("MMM", PT).format(c.getTime()).toUpperCase() + " ";
	}

	private static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("dd/MM/yyyy", PT).format(c.getTime());
	}

	/** The first row's day and month, then every row's title. */
	private static String titles(ListView list) {
		// Only the first row's date is read, because the list groups rows under one date header.
		StringBuilder b = new StringBuilder(texts(list.getChildAt(0).findViewById(R.id.txDayNotification)) + texts(list.getChildAt(0).findViewById(R.id.txMonthNotification)));
		for (int i = 0; i < list.getChildCount(); i++)
			b.append(texts(list.getChildAt(i).findViewById(R.id.txNotification)));
		return b.toString();
	}

	/** The visible texts under a view, each followed by a space. */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + " " : "";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
