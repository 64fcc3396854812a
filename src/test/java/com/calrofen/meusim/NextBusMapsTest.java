/*
 * Robolectric tests of the next-bus screen, the itinerary-on-screen tabs and the stops map. Most
 * tests read answers from the transit service over HTTP and are skipped outside a service-hours
 * window. They then feed hand-built answers, shaped like the service's retorno JSON, to
 * processFinish to control times, cars and positions. Times are built relative to now, so
 * countdown checks allow one second of drift. Map checks find marker and polyline objects kept as
 * tags on child views of the map fragment's view.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrofen.meusim.alarme.AlarmDetailsActivity;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.inbound.LocationBackgroundService;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.PontoModel;
import com.calrofen.meusim.tabs.HorarioActivity;
import com.calrofen.meusim.tabs.ItinerarioScreenFragment;
import com.calrofen.meusim.tabs.PontoItinerarioActivity;
import com.calrofen.meusim.tabs.RouteMapFragment;
import com.calrofen.meusim.util.FilesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Next bus at a stop, an itinerary on screen and the stops map. */
@RunWith(RobolectricTestRunner.class)
public class NextBusMapsTest {

	@Before
	public void setUp() {
		Support.device();
	}

	@Test
	public void nextBusAtStopWithRefreshAndAlert() throws Exception {
		// Skipped unless the local time is between 00:40 and 22:20.
		assumeTrue(inService());
		// The stop comes from the id=1001 query's infoponto object; itinerary 2102 must be among
		// those it lists.
		PontoModel ponto = new Gson().fromJson(get("id=1001").getJSONObject("infoponto").toString(), PontoModel.class);
		ItinerarioModel iti = itinerary(ponto, "2102");
		HorarioActivity a = Support.open(horario(ponto, iti));
		TextView hora = (TextView) a.findViewById(R.id.txHoraOnibus);
		// Waits for the first answer to fill the bus time, then compares it with the horario of
		// the first 2102 entry in passagens from a second query.
		Support.waitUntil(() -> hora.length() > 0);
		assertEquals(busAt(get("id=1001").getJSONArray("passagens"), "2102"), hora.getText().toString());
		// The countdown is mm'ss", with an hh: prefix only when needed, e.g. 01:05'30".
		assertTrue(((TextView) a.findViewById(R.id.txDiferencaHorario)).getText().toString().matches("(\\d\\d:)?\\d\\d'\\d\\d\""));
		assertTrue(shown(a, R.id.lPrev) && shown(a, R.id.btnCreateAlert) && !shown(a, R.id.lSemPrev));
		// The stop line is the id, a slash and the address.
		assertEquals("1001 / Av. Barão de Mauá, 100", ((TextView) a.findViewById(R.id.txDescPonto)).getText().toString());

		// Clearing the time before choosing the refresh item shows that the refresh filled it
		// again.
		hora.setText("");
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		Support.waitUntil(() -> hora.length() > 0);

		// The alert button opens AlarmDetailsActivity with id 9999999 and the current stop and
		// itinerary as serializable extras.
		a.findViewById(R.id.btnCreateAlert).performClick();
		Intent alert = Support.nextStarted();
		assertEquals(AlarmDetailsActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(9999999L, alert.getLongExtra("id", 0));
		assertEquals("1001", ((PontoModel) alert.getSerializableExtra("ponto")).getId());
		assertEquals("2102", ((ItinerarioModel) alert.getSerializableExtra("itinerario")).getCodigo());
	}

	@Test
	public void nextBusReadsPassagensForTipo2AndCountsDown() throws Exception {
		assumeTrue(inService());
		PontoModel ponto = new Gson().fromJson(get("id=1001").getJSONObject("infoponto").toString(), PontoModel.class);
		HorarioActivity a = Support.open(horario(ponto, itinerary(ponto, "2102")));
		Support.waitUntil(() -> shown(a, R.id.lPrev) || shown(a, R.id.lSemPrev));
		TextView hora = (TextView) a.findViewById(R.id.txHoraOnibus), tempo = (TextView) a.findViewById(R.id.txDiferencaHorario);
		// soon is 65 min 30 s ahead (3930 s) and later 40 min ahead; later goes into partidas and
		// soon into passagens.
		String soon = at(65 * 60 + 30), later = at(40 * 60);

		// With tipo 2 the screen reads passagens and shows soon, counting down 01:05'30" or
		// 01:05'29" if a second has passed; with tipo 1 it reads partidas and shows later as
		// 40'00" or 39'59".
		a.processFinish(answer(stop("2102", "2"), buses("2102", later), buses("2102", soon)));
		assertEquals(soon, hora.getText().toString());
		assertTrue(tempo.getText().toString(), tempo.getText().toString().matches("01:05'(30|29)\""));
		a.processFinish(answer(stop("2102", "1"), buses("2102", later), buses("2102", soon)));
		assertEquals(later, hora.getText().toString());
		assertTrue(tempo.getText().toString().matches("(40'00|39'59)\""));
		// an itinerary the stop does not list has no tipo: partidas
		a.processFinish(answer(stop("9999", "2"), buses("2102", later), buses("2102", soon)));
		assertEquals(later, hora.getText().toString());
	}

	@Test
	public void noPredictionPanel() throws Exception {
		assumeTrue(inService());
		PontoModel ponto = new Gson().fromJson(get("id=1001").getJSONObject("infoponto").toString(), PontoModel.class);
		HorarioActivity a = Support.open(horario(ponto, itinerary(ponto, "2101")));
		Support.waitUntil(() -> shown(a, R.id.lPrev) || shown(a, R.id.lSemPrev));

		// A bus 90 s in the past leaves no prediction, so only the no-prediction panel is shown.
		a.processFinish(answer(stop("2101", "1"), buses("2101", at(-90)), buses()));
		assertTrue(noPrediction(a));
		// A valid time followed by a past one must clear the panel again rather than keep the
		// earlier prediction.
		a.processFinish(answer(stop("2101", "1"), buses("2101", at(600)), buses()));
		a.processFinish(answer(stop("2101", "1"), buses("2101", at(-120)), buses()));
		assertTrue(noPrediction(a));
		a.processFinish(answer(stop("2101", "1"), buses("2101", at(600)), buses()));
		assertFalse(noPrediction(a));
		// Partidas list only 2201, and the 2101 entry in passagens is not read for tipo 1, so
		// there is no prediction.
		a.processFinish(answer(stop("2101", "1"), buses("2201", at(600)), buses("2101", at(600))));
		assertTrue(noPrediction(a));
		a.processFinish(answer(stop("2101", "1"), buses("2101", at(600)), buses()));
		Map<String, Object> erro = new HashMap<String, Object>();
		// A retorno of erro, which is not JSON, must hide the prediction and toast the internet
		// error string.
		erro.put("retorno", "erro");
		a.processFinish(erro);
		assertTrue(noPrediction(a));
		assertEquals(a.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void itineraryOnScreenListsStopsAndMapsTheRoute() throws Exception {
		assumeTrue(inService());
		// The location is written to the data file before the screen opens.
		locate(Support.LAT, Support.LON);
		ItinerarioModel iti = itineraries("2301").get(0);
		FragmentActivity a = Support.open(new Intent(Support.app(), ItineraryOnScreenFragment.class).putExtra("itinerario", iti));
		ListView list = (ListView) a.findViewById(R.id.listItinerariosScreen);
		Support.waitUntil(() -> list.getAdapter() != null);
		// The title is the itinerary code, a dash and its flag; the 2301 itinerary from the
		// service has seven stops.
		assertEquals("2301 - JD. ITAPEVA", a.getActionBar().getTitle().toString());
		assertEquals(7, list.getAdapter().getCount());
		// For this location the own-position field shows 0m and the bus field a clock time; list
		// rows describe each stop as id (address).
		assertEquals("0m", ((TextView) a.findViewById(R.id.txPtoMe)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.txPtoOnibus)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("3001 (Av. Itapark, 1200)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txDescPonto)).getText().toString());

		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		// Runs twice: switching to the map and back must rebuild the same markers, line and seven
		// list rows rather than adding them again.
		for (int again = 0; again < 2; again++) {
			switchTab(tabs, 1);
			RouteMapFragment route = (RouteMapFragment) tab(a, "mapa");
			Support.waitUntil(() -> markers(route, "Bandeira").size() > 0);
			// Stop markers have snippets starting with the stop id, here ids beginning with 3 plus
			// 1001, seven in all, with one Minha Posição marker; the polyline has one point per
			// stop and the camera centres on the stored location.
			assertEquals(7, markers(route, "3").size() + markers(route, "1001").size());
			assertEquals(1, markers(route, "Minha Posição").size());
			assertEquals(7, polyline(route).getPoints().size());
			assertEquals(new LatLng(Support.LAT, Support.LON), map(route).getCameraPosition().target);
			// back on the list, its rows are loaded anew, not added twice
			switchTab(tabs, 0);
			Support.waitUntil(() -> ((ListView) a.findViewById(R.id.listItinerariosScreen)).getAdapter() != null);
			assertEquals(7, ((ListView) a.findViewById(R.id.listItinerariosScreen)).getAdapter().getCount());
		}
	}

	@Test
	public void oneBusPerCarAtTheTimeNearestNowAndTheClosestBusTime() throws Exception {
		assumeTrue(inService());
		locate(-23.6721, -46.4552);
		ItinerarioModel iti = new Gson().fromJson("{coditi:'9901',bandeira:'T',tipo:'1',pontos:['1001','1002','1003','1004','1005','2001','2002']}", ItinerarioModel.class);
		FragmentActivity a = Support.open(new Intent(Support.app(), ItineraryOnScreenFragment.class).putExtra("itinerario", iti));
		// Waits until no shown dialog is still showing before injecting the hand-built answer.
		Support.waitUntil(NextBusMapsTest::dialogsDone);
		// in bus distance order: car A at 1001 (-3 min, bus at the stop), 1002 (+5); B at 1003 (+30), 1004 (+8), 1005 (-10); C at 2001 (+6), 2002 (-3)
		String closest = at(-180);
		// All seven entries are partidas for itinerary 9901; infoponto is the service's list for
		// the seven stop ids.
		JSONArray partidas = new JSONArray()
				.put(bus("1001", closest, "A", -23.6677, -46.4589)).put(bus("1002", at(300), "A", -23.6799, -46.4570))
				.put(bus("1003", at(1800), "B", -23.6731, -46.4552)).put(bus("1004", at(480), "B", -23.6764, -46.4533))
				.put(bus("1005", at(-600), "B", -23.6797, -46.4514))
				.put(bus("2001", at(360), "C", -23.6696, -46.4600)).put(bus("2002", at(-180), "C", -23.6684, -46.4611));
		Map<String, Object> answer = answer(get("id=-3&idlist=" + String.join(",", iti.getPontos())).getJSONArray("infoponto"), partidas, new JSONArray());

		((ItinerarioScreenFragment) tab(a, "lista")).processFinish(answer);
		// The bus time field shows the time closest to now, 3 min ago at 1001, over the later
		// ones.
		assertEquals(closest, ((TextView) a.findViewById(R.id.txPtoOnibus)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.listItinerariosScreen);
		// Each car keeps only the passage nearest now: A at 1001 (3 min ago versus 5 ahead), B at
		// 1004 (8 ahead versus 10 ago and 30 ahead), C at 2002 (3 ago versus 6 ahead); these are
		// rows 0, 3 and 6, coloured bg_pto_onibus.
		int bus = a.getResources().getColor(R.color.bg_pto_onibus);
		List<Boolean> busRows = new ArrayList<Boolean>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			busRows.add(((ColorDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor() == bus);
		assertEquals("[true, false, false, true, false, false, true]", busRows.toString());

		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		RouteMapFragment route = (RouteMapFragment) tab(a, "mapa");
		Support.waitUntil(NextBusMapsTest::dialogsDone);
		route.processFinish(answer);
		// A TreeSet sorts the marker positions as strings, so the check ignores marker order; one
		// bus marker per car is expected.
		TreeSet<String> at = new TreeSet<String>();
		for (Marker m : markers(route, "Bandeira"))
			at.add(m.getPosition().toString());
		assertEquals("[lat/lng: (-23.6634,-46.4611), lat/lng: (-23.6677,-46.4589), lat/lng: (-23.6744,-46.4533)]", at.toString());
	}

	@Test
	public void twoBusesAtOneStopEachKeepTheirOwnRowAndMarker() throws Exception {
		assumeTrue(inService());
		locate(Support.LAT, Support.LON);
		ItinerarioModel iti = new Gson().fromJson("{coditi:'9901',bandeira:'T',tipo:'1',pontos:['1001','1002']}", ItinerarioModel.class);
		FragmentActivity a = Support.open(new Intent(Support.app(), ItineraryOnScreenFragment.class).putExtra("itinerario", iti));
		Support.waitUntil(NextBusMapsTest::dialogsDone);
		// at 1001 a departure of car A and a passage of car B; A again at 1002, later
		String soon = at(120), later = at(600), last = at(1800);
		// Car A departs 1001 in partidas and reaches 1002 later; car B's passage at 1001 goes into
		// passagens.
		Map<String, Object> answer = answer(get("id=-3&idlist=1001,1002").getJSONArray("infoponto"),
				new JSONArray().put(bus("1001", soon, "A", -23.6690, -46.4580)).put(bus("1002", last, "A", -23.6690, -46.4580)),
				new JSONArray().put(bus("1001", later, "B", -23.6650, -46.4600)));

		((ItinerarioScreenFragment) tab(a, "lista")).processFinish(answer);
		ListView list = (ListView) a.findViewById(R.id.listItinerariosScreen);
		// Stop 1001 gets a row per bus, so the three rows read soon, later and last.
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			times.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txHorarioPonto)).getText().toString());
		assertEquals(Arrays.asList(soon, later, last), times);
		// a row that showed the location pin, reused for the stop without a bus, loses it
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.pin)).getDrawable());
		assertNull(((ImageView) list.getAdapter().getView(2, row, list).findViewById(R.id.pin)).getDrawable());

		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		RouteMapFragment route = (RouteMapFragment) tab(a, "mapa");
		Support.waitUntil(NextBusMapsTest::dialogsDone);
		// Both bus markers sit at (-23.6677,-46.4589), the coordinates stop() gives 1001, not at
		// either car's own lat/lon, and neither is dropped as a duplicate.
		route.processFinish(answer);
		List<String> at = new ArrayList<String>();
		for (Marker m : markers(route, "Bandeira"))
			at.add(m.getPosition().toString());
		assertEquals(Arrays.asList("lat/lng: (-23.6677,-46.4589)", "lat/lng: (-23.6677,-46.4589)"), at);
	}

	@Test
	public void stopsMapAroundMeOpensTheTappedStop() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starts the location service from MainActivity's queued intent so a location is stored
		// before the map opens.
		Robolectric.buildService(LocationBackgroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		Support.waitUntil(() -> Support.data().get("location") != null);
		RouteMapFragment route = openStopsMap(main);
		Support.waitUntil(() -> markers(route, "1001").size() > 0);
		// Around the stored location the map opens at zoom 16 and must show a marker for each stop
		// that the query returns within 500 m, matched by the id before " - " in the snippet.
		assertEquals(16f, map(route).getCameraPosition().zoom, 0);
		assertEquals(new LatLng(Support.LAT, Support.LON), map(route).getCameraPosition().target);
		TreeSet<String> near = new TreeSet<String>(), shown = new TreeSet<String>();
		JSONArray pontos = get("id=0&lat=" + Support.LAT + "&lon=" + Support.LON + "&dist=500").getJSONArray("pontos");
		for (int i = 0; i < pontos.length(); i++)
			near.add(pontos.getJSONObject(i).getString("id"));
		// The empty prefix matches every marker, so the own-position marker is skipped here.
		for (Marker m : markers(route, ""))
			if (!m.getSnippet().equals("Minha Posição"))
				shown.add(m.getSnippet().split(" - ")[0]);
		assertEquals(near, shown);

		// Clicking the marker's view opens an info window; the snippet view's parent is that
		// window, which must show the stop text and the info button.
		mapView(route).findViewWithTag(markers(route, "1001").get(0)).performClick();
		ViewGroup window = (ViewGroup) mapView(route).findViewById(R.id.snippet).getParent();
		assertEquals("1001 - Av. Barão de Mauá, 100", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
		assertTrue(window.findViewById(R.id.btn_info).getVisibility() == View.VISIBLE);
		// Clicking the window opens PontoItinerarioActivity with the tapped stop as extra.
		window.performClick();
		Intent open = Support.nextStarted();
		assertEquals(PontoItinerarioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", ((PontoModel) open.getSerializableExtra("ponto")).getId());
		// Before the weekly stop download the stop lists the itineraries the map got with it.
		ListView itineraries = (ListView) Support.open(open).findViewById(R.id.listItinerariosPontos);
		assertEquals(6, itineraries.getCount());
	}

	@Test
	public void stopsLoadOnlyAboveZoom15() throws Exception {
		// Stores the city list from the service before MainActivity opens; the map then opens at
		// (-23.667707,-46.458932) at zoom 15 and toasts that it must be zoomed in.
		new CustomerDataManager(Support.app()).insertCity(new Gson().<List<City>>fromJson(
				read("http://api.example/api/cidade"), new TypeToken<List<City>>() {}.getType()));
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RouteMapFragment route = openStopsMap(main);
		Support.waitUntil(() -> "Aproxime o mapa para visualizar os pontos".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(new LatLng(-23.667707, -46.458932), map(route).getCameraPosition().target);
		assertEquals(15f, map(route).getCameraPosition().zoom, 0);
		// The bounded waitUntil returns false when the condition never held within 1500, so no
		// markers appear at zoom 15; after moving to zoom 15.5, stop 1001 loads.
		assertFalse(Support.waitUntil(() -> !markers(route, "").isEmpty(), 1500));
		map(route).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Support.LAT, Support.LON), 15.5f));
		Support.waitUntil(() -> markers(route, "1001").size() == 1);
	}

	/* ---- helpers ---- */

	private static boolean inService() {
		// This window keeps every at() offset used here, from -600 s to +3930 s, inside the same
		// day, since LocalTime wraps at midnight: 00:40 minus 10 min is 00:30 and 22:20 plus 65.5
		// min is 23:25:30.
		LocalTime now = LocalTime.now();
		return now.isAfter(LocalTime.of(0, 40)) && now.isBefore(LocalTime.of(22, 20));
	}

	/**
	 * Reads the whole response body as UTF-8; try-with-resources closes the stream.
	 */
	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Adds the fixed cidade and chave parameters to the caller's query; the tests pass a stop id,
	 * or id values -1, -3 and 0 with their own extra parameters.
	 */
	private static JSONObject get(String query) throws Exception {
		return new JSONObject(read("http://transit.example/cbchgjson.php?cidade=PK9&chave=K&" + query));
	}

	/**
	 * Fetches itineraries by code with id=-1 and parses the itinerarios array.
	 */
	private static List<ItinerarioModel> itineraries(String coditis) throws Exception {
		return new Gson().fromJson(get("id=-1&coditis=" + coditis).getJSONArray("itinerarios").toString(),
				new TypeToken<List<ItinerarioModel>>() {}.getType());
	}

	/**
	 * Fails the test with the code as message when the stop does not list that itinerary.
	 */
	private static ItinerarioModel itinerary(PontoModel ponto, String codigo) {
		for (ItinerarioModel i : ponto.getItinerarios())
			if (i.getCodigo().equals(codigo))
				return i;
		throw new AssertionError(codigo);
	}

	private static Intent horario(PontoModel ponto, ItinerarioModel iti) {
		return new Intent(Support.app(), HorarioActivity.class).putExtra("itinerario", iti).putExtra("ponto", ponto);
	}

	/**
	 * Returns the horario of the first entry for that itinerary and fails if there is none.
	 */
	private static String busAt(JSONArray buses, String coditi) throws Exception {
		for (int i = 0; i < buses.length(); i++)
			if (buses.getJSONObject(i).getString("coditi").equals(coditi))
				return buses.getJSONObject(i).getString("horario");
		throw new AssertionError(coditi);
	}

	/** The time of day so many seconds from now. */
	private static String at(int seconds) {
		// HH:mm:ss, the form the assertions compare with the displayed bus times.
		return LocalTime.now().plusSeconds(seconds).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}

	private static JSONObject stop(String coditi, String tipo) throws Exception {
		// Always stop 1001 with one itinerary entry whose codigo and coditi are both the given
		// code; tipo decides which list the next-bus screen reads.
		return new JSONObject().put("id", "1001").put("endereco", "Av. Barão de Mauá, 100").put("lat", "-23.6677").put("lon", "-46.4589")
				.put("itinerarios", new JSONArray().put(new JSONObject().put("codigo", coditi).put("coditi", coditi).put("tipo", tipo)));
	}

	private static JSONObject bus(String stop, String horario, String carro, double lat, double lon) throws Exception {
		return bus("9901", stop, horario, carro, lat, lon);
	}

	/**
	 * Coordinates are put as strings; every bus has the flag TESTE and nolocal 1.
	 */
	private static JSONObject bus(String coditi, String stop, String horario, String carro, double lat, double lon) throws Exception {
		return new JSONObject().put("coditi", coditi).put("id", stop).put("horario", horario).put("carro", carro)
				.put("bandeira", "TESTE").put("lat", String.valueOf(lat)).put("lon", String.valueOf(lon)).put("nolocal", "1");
	}

	/**
	 * Takes coditi and horario in pairs, all at stop 1001 on car 1; an odd count throws
	 * ArrayIndexOutOfBoundsException, and no arguments give an empty array.
	 */
	private static JSONArray buses(String... coditiHorario) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < coditiHorario.length; i += 2)
			a.put(bus(coditiHorario[i], "1001", coditiHorario[i + 1], "1", -23.67, -46.46));
		return a;
	}

	/**
	 * Wraps the three parts as one JSON string under retorno, the key the processFinish calls here
	 * receive.
	 */
	private static Map<String, Object> answer(Object infoponto, JSONArray partidas, JSONArray passagens) throws Exception {
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("retorno", new JSONObject().put("infoponto", infoponto).put("partidas", partidas).put("passagens", passagens).toString());
		return out;
	}

	private static boolean shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * No prediction means the no-prediction panel shows while the prediction, next-bus and alert
	 * views are all hidden.
	 */
	private static boolean noPrediction(android.app.Activity a) {
		return shown(a, R.id.lSemPrev) && !shown(a, R.id.lPrev) && !shown(a, R.id.lProx) && !shown(a, R.id.btnCreateAlert);
	}

	/**
	 * True when none of the dialogs shown so far is still showing, including when none was shown.
	 */
	private static boolean dialogsDone() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				return false;
		return true;
	}

	/**
	 * Replaces location in the current data map and writes the map back to the data file.
	 */
	private static void locate(double lat, double lon) {
		Map<String, Object> file = Support.data();
		file.put("location", new LocationModel(lat, lon));
		FilesUtil.writeFile(Support.app(), "data", file);
	}

	private static void switchTab(TabHost tabs, int index) {
		tabs.setCurrentTab(index);
		// Idling the main looper runs the tab change and its fragment work before the caller looks
		// up the fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment tab(FragmentActivity a, String tag) {
		Support.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static RouteMapFragment openStopsMap(FragmentActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		// Item 2 of the side menu opens the stops map in the container.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		Support.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RouteMapFragment);
		return (RouteMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static GoogleMap map(RouteMapFragment route) {
		// getMap is SupportMapFragment's synchronous map accessor.
		return ((SupportMapFragment) route.getChildFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
	}

	private static ViewGroup mapView(RouteMapFragment route) {
		return (ViewGroup) route.getView().findViewById(R.id.fragment_map);
	}

	/** The markers whose snippet starts with the prefix. */
	private static List<Marker> markers(RouteMapFragment route, String prefix) {
		List<Marker> found = new ArrayList<Marker>();
		ViewGroup v = mapView(route);
		// Markers are found as tags on child views of the map view; an empty prefix matches them
		// all.
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i).getTag() instanceof Marker && ((Marker) v.getChildAt(i).getTag()).getSnippet().startsWith(prefix))
				found.add((Marker) v.getChildAt(i).getTag());
		return found;
	}

	/**
	 * Returns the first polyline tag found; the route test expects one.
	 */
	private static Polyline polyline(RouteMapFragment route) {
		ViewGroup v = mapView(route);
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i).getTag() instanceof Polyline)
				return (Polyline) v.getChildAt(i).getTag();
		throw new AssertionError("no route line");
	}
}
