/*
 * Exercises the lines and stops screens, their favourites, the itinerary screen and the
 * CustomerDataManager store under Robolectric. setUp stores a location at Support.LAT and
 * Support.LON in the data file, so stop distances are measured from it, and MainActivity is built
 * lazily by the first open() call. openLines and openStops wait for the downloaded lists of 3
 * lines and 15 stops; rows() and star() go through the adapter's getView, so they reach every row
 * whether laid out or not. Some tests skip the screens and feed the store lists read from the same
 * URLs the screens download (fromBackend).
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrofen.meusim.adapter.PontosAdapter;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.menu.NavigationContent;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LinhaModel;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.server.OnTaskCompleted;
import com.calrofen.meusim.tabs.HorarioActivity;
import com.calrofen.meusim.tabs.PontoItinerarioActivity;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lines and stops tabs, favourites and the itineraries of a stop or a line. */
@RunWith(RobolectricTestRunner.class)
public class LinesStopsTest {
	/**
	 * Stays null in tests that never open a drawer entry.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		Support.device();
		Support.registered();
		Map<String, Object> file = Support.data();
		// With this location stored, the stops list sorts by distance and shows the nearest one at
		// 0m.
		file.put("location", new LocationModel(Support.LAT, Support.LON));
		FilesUtil.writeFile(Support.app(), "data", file);
	}

	@Test
	public void linesTabDownloadsStoresAndFilters() {
		ListView list = openLines();
		assertEquals(Arrays.asList("021", "022", "023"), rows(list, R.id.txLinha));
		// Every downloaded line is also stored.
		assertEquals(3, new CustomerDataManager(Support.app()).getAllLines().size());
		EditText search = (EditText) main.findViewById(R.id.edSearchLine);
		// The search matches a line by name as well as by number.
		search.setText("magini");
		assertEquals(Arrays.asList("022"), rows(list, R.id.txLinha));
		search.setText("023");
		assertEquals(Arrays.asList("023"), rows(list, R.id.txLinha));
		// Cleared first so the empty state below is not caused by the filter.
		search.setText("");

		// The lines tab is a child fragment tagged "linhas"; an "erro" answer empties it, shows
		// the empty panel and the internet toast.
		fail(child("linhas"));
		View empty = main.findViewById(R.id.lSemLinhas);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(0, rows(list, R.id.txLinha).size());
		assertEquals(main.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
		// The retry reloads the three lines and hides the panel again.
		main.findViewById(R.id.btnRefreshPontos).performClick();
		Support.waitUntil(() -> empty.getVisibility() == View.GONE && list.getCount() == 3);
	}

	@Test
	public void stopsTabSyncsWeeklyAndListsNearestFirst() {
		openLines();
		// The stop sync records its date only when it ends, so this waits for it.
		Support.waitUntil(() -> !new Tools(main).verifyDayToRequest());
		List<PontoModel> stored = new CustomerDataManager(main).getAllPoints();
		assertEquals(15, stored.size());
		assertEquals("1001", stored.get(0).getId());
		// Stop 1001 is served by six stored itineraries.
		assertEquals(6, new CustomerDataManager(main).getItinery(stored.get(0)).size());

		ListView list = openStops();
		// The nearest stops come first, 1001 at 0m.
		assertEquals(Arrays.asList("1001", "3003", "3004"), rows(list, R.id.txIdPonto).subList(0, 3));
		assertEquals("0m", rows(list, R.id.txDist).get(0));
		EditText search = (EditText) main.findViewById(R.id.edSearchPoint);
		// The name search keeps the distance order: 3002 before 3001.
		search.setText("itapark");
		assertEquals(Arrays.asList("3002", "3001"), rows(list, R.id.txIdPonto));
		search.setText("3001");
		assertEquals(Arrays.asList("3001"), rows(list, R.id.txIdPonto));
	}

	@Test
	public void favouriteLinesAndStops() {
		open("Linhas favoritas");
		// Before anything is starred both favourite screens show their not-found titles.
		Support.waitUntil(() -> text(R.id.txSemLinhasTitle).equals(main.getString(R.string.favorites_line_not_found)));
		open("Pontos favoritos");
		Support.waitUntil(() -> text(R.id.txSemPontosTitle).equals(main.getString(R.string.favorites_point_not_found)));

		ListView lines = openLines();
		star(lines, 1, R.id.chkFavoriteLine);
		star(openStops(), 0, R.id.chkFavoritePoint);
		// An itinerary of line 022 starred at a stop is not one of the line's favourites.
		openStops().performItemClick(null, 0, 0);
		ListView atStop = (ListView) Support.open(Support.nextStarted()).findViewById(R.id.listItinerariosPontos);
		star(atStop, rows(atStop, R.id.txItineratioList).indexOf("2201 - VILA MAGINI"), R.id.chkFavoriteItinerary);

		ListView favourites = (ListView) open("Linhas favoritas").getView().findViewById(R.id.listLinhas);
		Support.waitUntil(() -> favourites.getAdapter() != null);
		assertEquals(Arrays.asList("022"), rows(favourites, R.id.txLinha));
		favourites.performItemClick(null, 0, 0);
		Intent line = Support.nextStarted();
		// A line opened from the favourites carries the "favorite" extra.
		assertTrue(line.getBooleanExtra("favorite", false));
		PontoItinerarioActivity screen = Support.open(line);
		ListView itineraries = (ListView) screen.findViewById(R.id.listItinerariosPontos);
		Support.waitUntil(() -> itineraries.getAdapter() != null);
		assertEquals(Arrays.asList("2201 - VILA MAGINI", "2202 - CENTRO"), rows(itineraries, R.id.txItineratioList));
		// Once one of its itineraries is starred, opening the favourite line goes straight to
		// ItineraryOnScreenFragment with that itinerary.
		star(itineraries, 0, R.id.chkFavoriteItinerary);
		Support.open(line);
		Intent onScreen = Support.nextStarted();
		assertEquals(ItineraryOnScreenFragment.class.getName(), onScreen.getComponent().getClassName());
		assertEquals("2201", ((ItinerarioModel) onScreen.getSerializableExtra("itinerario")).getCoditi());

		ListView points = (ListView) open("Pontos favoritos").getView().findViewById(R.id.listPontos);
		Support.waitUntil(() -> points.getAdapter() != null);
		assertEquals(Arrays.asList("1001"), rows(points, R.id.txIdPonto));
		ListView again = (ListView) open("Linhas favoritas").getView().findViewById(R.id.listLinhas);
		Support.waitUntil(() -> again.getCount() == 1);
		// Unstarring the line drops it from the favourites and clears its starred itineraries as
		// well.
		star(again, 0, R.id.chkFavoriteLine);
		CustomerDataManager data = new CustomerDataManager(main);
		assertEquals(0, data.getFavoriteLines().size());
		// The line object is the one read from the favourites list before it was unstarred.
		assertEquals(0, data.getFavoriteItineraries(((LinhaModel) favourites.getItemAtPosition(0))).size());
	}

	@Test
	public void itinerariesOfAStopAndOfALine() {
		ListView lines = openLines();
		lines.performItemClick(null, 0, 0);
		PontoItinerarioActivity line = Support.open(Support.nextStarted());
		ListView list = (ListView) line.findViewById(R.id.listItinerariosPontos);
		Support.waitUntil(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("2101 - JD. ZAÍRA", "2102 - CENTRO"), rows(list, R.id.txItineratioList));
		LinhaModel l21 = (LinhaModel) lines.getItemAtPosition(0);
		// Opening the line stored its two itineraries.
		assertEquals(2, new CustomerDataManager(main).getItinery(l21).size());
		list.performItemClick(null, 1, 1);
		Intent onScreen = Support.nextStarted();
		assertEquals("2102", ((ItinerarioModel) onScreen.getSerializableExtra("itinerario")).getCoditi());

		// An error answer shows the lSemIti panel and the internet toast.
		line.processFinish(erro());
		assertEquals(View.VISIBLE, line.findViewById(R.id.lSemIti).getVisibility());
		assertEquals(main.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
		// The adapter is cleared so the count below can only come from the retry.
		list.setAdapter(null);
		line.findViewById(R.id.btnRefreshIti).performClick();
		assertEquals(2, list.getCount());
		// A failed download closes the loading dialog, so the panel's retry can be reached.
		LinhaModel unknown = new Gson().fromJson("{codlinha:'99',cityID:'PK9'}", LinhaModel.class);
		PontoItinerarioActivity none = Support.open(new Intent(main, PontoItinerarioActivity.class).putExtra("linha", unknown));
		// The loading dialog opens with the request.
		none.getAllItinerary();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		none.processFinish(erro());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		openStops().performItemClick(null, 0, 0);
		PontoItinerarioActivity screen = Support.open(Support.nextStarted());
		ListView stopList = (ListView) screen.findViewById(R.id.listItinerariosPontos);
		// Stop 1001 lists its six itineraries under its address as the title.
		assertEquals(6, stopList.getCount());
		assertEquals("Av. Barão de Mauá, 100", screen.getActionBar().getTitle());
		// A tap on an itinerary at a stop opens that stop's timetable.
		stopList.performItemClick(null, 0, 0);
		Intent timetable = Support.nextStarted();
		assertEquals(HorarioActivity.class.getName(), timetable.getComponent().getClassName());
		assertEquals("1001", ((PontoModel) timetable.getSerializableExtra("ponto")).getId());
	}

	@Test
	public void favouritesSurviveReDownloadAndRowsAreUpserted() throws Exception {
		CustomerDataManager data = new CustomerDataManager(Support.app());
		data.insertLines(lines());
		data.insertPoints(points());
		LinhaModel line = lines().get(0);
		line.setFavorite(true);
		data.update(line);
		PontoModel point = points().get(0);
		point.setFavorite(true);
		data.update(point);

		// Storing the same download again updates rows instead of adding them, so the counts stay
		// 3 and 15.
		data.insertLines(lines());
		List<PontoModel> again = points();
		again.get(0).setEndereco("Av. Barão de Mauá, 102");
		data.insertPoints(again);
		assertEquals(3, data.getAllLines().size());
		assertEquals(15, data.getAllPoints().size());
		// The stars set before survive the second download.
		assertEquals(line.getCodlinha(), data.getFavoriteLines().get(0).getCodlinha());
		assertEquals(1, data.getFavoriteLines().size());
		assertEquals(1, data.getFavoritePoints().size());
		// The favourite stop shows the address from the newer download.
		assertEquals("Av. Barão de Mauá, 102", data.getFavoritePoints().get(0).getEndereco());
		assertEquals(6, data.getItinery(point).size());

		List<ItinerarioModel> its = new Gson().fromJson("[{coditi:'2101',codlinha:'21',bandeira:'A',pontos:['1','2']},"
				+ "{coditi:'2102',codlinha:'21',bandeira:'B',pontos:['2','1']}]", new TypeToken<List<ItinerarioModel>>(){}.getType());
		// Inserting the same itineraries twice still leaves two, and each keeps its stop order.
		data.insertItinerary(its);
		data.insertItinerary(its);
		List<ItinerarioModel> stored = data.getItinery(line);
		assertEquals(2, stored.size());
		assertEquals(Arrays.asList("1", "2"), stored.get(0).getPontos());
	}

	@Test
	public void currentCityIsTheSelectedOneElseTheFixedOne() {
		CustomerDataManager data = new CustomerDataManager(Support.app());
		// With no cities stored, PK9 is returned with latitude 0.
		City fixed = data.getCurrentCity();
		assertEquals("PK9", fixed.getID());
		assertEquals(0, fixed.getLatitude(), 0);

		List<City> cities = new Gson().fromJson("[{ID:'PK7',Nome:'Santo André'},{ID:'PK9',Nome:'Mauá'}]",
				new TypeToken<List<City>>(){}.getType());
		// None of these cities is marked selected, yet PK9 stays current and now reads a stored
		// latitude that the inserted JSON did not give.
		data.insertCity(cities);
		City selected = new CustomerDataManager(Support.app()).getCurrentCity();
		assertEquals("PK9", selected.getID());
		assertEquals(-23.667707, selected.getLatitude(), 1e-6);

		List<LinhaModel> other = lines();
		for (LinhaModel l : other)
			l.setCityID("PK7");
		data.insertLines(other);
		// Lines of PK7 are not listed while PK9 is current.
		assertEquals(0, data.getAllLines().size());
	}

	@Test
	public void distanceIsShownInMetresKilometresOrNotAtAll() {
		List<PontoModel> points = new ArrayList<PontoModel>();
		for (double d : new double[] { 850.4, 1000, 1600, 2000, 2000.5 }) {
			PontoModel p = new PontoModel();
			p.setId("1");
			p.setDistance(d);
			points.add(p);
		}
		ListView list = new ListView(Support.app());
		list.setAdapter(new PontosAdapter(Support.app(), points));
		// Distances up to 1000 read in whole metres; 1600 and 2000 round to 2km; 2000.5 is past
		// 2000 and shows nothing.
		assertEquals(Arrays.asList("850m", "1000m", "2km", "2km", ""), rows(list, R.id.txDist));
	}

	@Test
	public void stopsAreSyncedOncePerWeek() {
		Tools tools = new Tools(Support.app());
		// With no date stored a sync is due; storing today's date makes it not due.
		assertTrue(tools.verifyDayToRequest());
		tools.insertDayToRequest();
		assertFalse(tools.verifyDayToRequest());
		daysAgo(6);
		assertFalse(tools.verifyDayToRequest());
		// Six days ago is not due yet; seven days ago is due again.
		daysAgo(7);
		assertTrue(tools.verifyDayToRequest());
		tools.insertDayToRequest();
		assertFalse(tools.verifyDayToRequest());
	}

	/** Opens the drawer entry with this title on MainActivity and returns the fragment shown. */
	private Fragment open(String entry) {
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		for (int i = 0; i < menu.getCount(); i++)
			if (((NavigationContent) menu.getItemAtPosition(i)).getMenuItem().equals(entry))
				menu.performItemClick(null, i, i);
		// The wait always times out, which gives the screen 300 ms to settle.
		Support.waitUntil(() -> false, 300);
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Opens "Itinerários" and waits for the lines tab to list the downloaded lines. */
	private ListView openLines() {
		open("Itinerários");
		Support.waitUntil(() -> main.findViewById(R.id.listLinhas) != null
				&& ((ListView) main.findViewById(R.id.listLinhas)).getCount() == 3);
		return (ListView) main.findViewById(R.id.listLinhas);
	}

	/** Once the weekly stop sync has ended, shows the stops tab and waits for its list. */
	private ListView openStops() {
		Support.waitUntil(() -> !new Tools(main).verifyDayToRequest());
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Support.waitUntil(() -> main.findViewById(R.id.listPontos) != null
				&& ((ListView) main.findViewById(R.id.listPontos)).getCount() == 15);
		return (ListView) main.findViewById(R.id.listPontos);
	}

	private Fragment child(String tag) {
		// The screen in the container holds its tabs as child fragments found by tag.
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().findFragmentByTag(tag);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void fail(Object screen) {
		((OnTaskCompleted) screen).processFinish(erro());
	}

	private static Map<String, Object> erro() {
		Map<String, Object> output = new HashMap<String, Object>();
		// The screens treat "erro" in "retorno" as a failed request.
		output.put("retorno", "erro");
		return output;
	}

	/** The texts that a list's rows show in the view with this id. */
	private static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return rows;
	}

	/** Taps the favourite box of a row. */
	private static void star(ListView list, int position, int id) {
		// The tap runs on a fresh row from the adapter, so the adapter's listener handles it even
		// though the row is not attached.
		list.getAdapter().getView(position, null, list).findViewById(id).performClick();
	}

	private static void daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		Support.app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
				.putString("date", new SimpleDateFormat("dd/MM/yyyy").format(c.getTime())).commit();
	}

	private static List<LinhaModel> lines() {
		return fromBackend("linhas", "id=-2", new TypeToken<List<LinhaModel>>(){});
	}

	private static List<PontoModel> points() {
		List<PontoModel> points = fromBackend("pontos", "id=0", new TypeToken<List<PontoModel>>(){});
		for (PontoModel p : points)
			p.setCityID("PK9");
		return points;
	}

	/** Reads a list from the backend replacement as the screens download it; lines get city PK9. */
	private static <T> List<T> fromBackend(String key, String query, TypeToken<List<T>> type) {
		// The same URL the screens request; the body is one object holding the list under the key.
		try (java.io.InputStream in = new java.net.URL("http://pontos.example/cbchgjson.php?cidade=PK9&" + query).openStream()) {
			com.google.gson.JsonObject body = new Gson().fromJson(new java.io.InputStreamReader(in, "UTF-8"), com.google.gson.JsonObject.class);
			List<T> list = new Gson().fromJson(body.get(key), type.getType());
			for (T t : list)
				if (t instanceof LinhaModel)
					((LinhaModel) t).setCityID("PK9");
			return list;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
