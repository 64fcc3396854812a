/*
 * Drives route planning through the app's screens under Robolectric. goPlaces opens the main
 * screen's "Como chegar" drawer section, and choose or pick type into the origin and destination
 * fields and take the first suggestion. search presses the button that checks both fields and
 * starts PlacesActivity with a "places" map of start and end coordinates; route opens
 * PlacesActivity directly with such a map. onMap, steps and alert then read the drawn markers and
 * polylines, the steps tab and the info dialog. Place details are fetched on AsyncTask's serial
 * executor, so details waits by queuing an empty task behind them.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrofen.meusim.inbound.LocationBackgroundService;
import com.calrofen.meusim.menu.NavigationContent;
import com.calrofen.meusim.tabs.PlacesMapFragment;
import com.calrofen.meusim.util.Alert;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {
	/**
	 * search sets these texts as field errors: EMPTY when a field has no text, INVALID when it has
	 * text that was not resolved to a picked place.
	 */
	private static final String EMPTY = "Você deve preencher este campo para continuar";
	private static final String INVALID = "Você deve preencher este campo com um endereço válido";

	/** The platform's reverse geocoding, answering one address in Mauá. */
	@Implements(Geocoder.class)
	public static class MauaGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Whatever coordinates and max are passed, one address comes back. The first test
			// expects the origin to show its address line, locality, admin area and country joined
			// by ", ".
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, "Av. Barão de Mauá, 1");
			a.setLocality("Mauá");
			a.setAdminArea("SP");
			a.setCountryName("Brasil");
			return Arrays.asList(a);
		}
	}

	/** MainActivity with "Como chegar" opened from the drawer; the location service runs first if asked. */
	private static MainActivity goPlaces(boolean located) {
		// Device and registration are set through Support before the activity is built, as in
		// every test here that opens a screen.
		Support.device();
		Support.registered();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setting up MainActivity starts LocationBackgroundService. Robolectric only records
		// started services, so the recorded intent is checked here and reused below to run the
		// service by hand.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationBackgroundService.class.getName(), service.getComponent().getClassName());
		if (located) {
			// The service is created and given one start command, and the helper then waits until
			// Support.data() holds a "location" entry.
			Robolectric.buildService(LocationBackgroundService.class, service).create().startCommand(0, 1);
			Support.waitUntil(() -> Support.data().get("location") != null);
		}
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		// Scans the drawer adapter for the row titled "Como chegar" and clicks it. With no
		// matching row nothing is clicked and the wait below does not succeed.
		for (int i = 0; i < menu.getCount(); i++)
			if (((NavigationContent) menu.getAdapter().getItem(i)).getMenuItem().equals("Como chegar"))
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
		// The section's fields exist only once its fragment is shown, so callers can look up
		// originPlaces and destinationPlaces right after this returns.
		Support.waitUntil(() -> main.findViewById(R.id.originPlaces) != null);
		return main;
	}

	/** Types into a field and picks the first suggestion; its details are looked up in the background. */
	private static void choose(AutoCompleteTextView field, String text) {
		field.requestFocus();
		field.setText(text);
		// Suggestions arrive in the background from the typed text, so the drop-down is shown only
		// once the adapter holds at least one.
		Support.waitUntil(() -> field.getAdapter().getCount() > 0);
		field.showDropDown();
		Support.waitUntil(() -> true);
		// Row 0 is selected and performCompletion applies it as if it were tapped, which starts
		// the lookup of that place's details.
		field.setListSelection(0);
		field.performCompletion();
	}

	/** Picks the first suggestion and waits for its details. */
	private static void pick(AutoCompleteTextView field, String text) {
		// choose alone leaves the details lookup running. The origin test uses that gap to show
		// that search ignores a pick whose details have not arrived yet.
		choose(field, text);
		details();
	}

	/** Waits for the background tasks started so far (they run one after another) and their results. */
	private static void details() {
		// SERIAL_EXECUTOR runs its tasks one at a time in submit order. So once this empty task is
		// done, every task queued before it has finished too.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		Support.waitUntil(done::isDone);
	}

	private static void search(MainActivity main) {
		// The search button checks the fields and starts PlacesActivity only when both hold picked
		// places.
		main.findViewById(R.id.imageButton).performClick();
	}

	private static PlacesActivity route(double lat1, double lng1, double lat2, double lng2) {
		// The keys must match the ones search puts into the "places" extra, spelling and case
		// included, as the tests below read them back.
		HashMap<String, Double> places = new HashMap<String, Double>();
		places.put("starLocation_Lat", lat1);
		places.put("starLocation_Lng", lng1);
		places.put("EndLocation_Lat", lat2);
		places.put("EndLocation_Lng", lng2);
		return Support.open(new Intent(Support.app(), PlacesActivity.class).putExtra("places", places));
	}

	/** The map's markers (with their icons) or polylines, in the order drawn. */
	private static List<Object> onMap(PlacesActivity a, Class<?> kind, List<Integer> icons) {
		// The activity's "mapa" fragment holds fragment_map in its child fragment manager. Each
		// drawn marker or polyline is a child view of that map whose tag is the Marker or Polyline
		// object.
		ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentByTag("mapa").getChildFragmentManager()
				.findFragmentById(R.id.fragment_map).getView();
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < map.getChildCount(); i++)
			if (kind.isInstance(map.getChildAt(i).getTag())) {
				out.add(map.getChildAt(i).getTag());
				if (icons != null)
					icons.add(shadowOf(((ImageView) map.getChildAt(i)).getDrawable()).getCreatedFromResId());
			}
		return out;
	}

	/** Opens the steps tab and waits for its rows: each as "W|B text". */
	private static List<String> steps(PlacesActivity a) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag("passos");
		// After the "passos" tab is selected, the steps list and its adapter may still be missing,
		// so the wait covers both.
		Support.waitUntil(() -> a.findViewById(R.id.steps_list) != null && ((ListView) a.findViewById(R.id.steps_list)).getAdapter() != null);
		ListView list = (ListView) a.findViewById(R.id.steps_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is rebuilt with getView and turned into a prefix from its displacement
			// icon: "W " for icon_walk, "B " for icon_bus, "? " for any other. Its description
			// text follows, e.g. "W Caminhe até o destino".
			int icon = shadowOf(((ImageView) row.findViewById(R.id.icon_displacement)).getDrawable()).getCreatedFromResId();
			rows.add((icon == R.drawable.icon_walk ? "W " : icon == R.drawable.icon_bus ? "B " : "? ")
					+ ((TextView) row.findViewById(R.id.txt_desc)).getText());
		}
		return rows;
	}

	@Test
	@Config(shadows = MauaGeocoder.class)
	public void fromTheDrawerToTheRouteOnMapAndAsSteps() {
		// With the service run and MauaGeocoder active, the origin fills by itself from the found
		// address. Only the destination needs picking before search carries Support.LAT as start
		// latitude and the picked place's longitude as end.
		MainActivity main = goPlaces(true);
		AutoCompleteTextView origin = (AutoCompleteTextView) main.findViewById(R.id.originPlaces);
		AutoCompleteTextView destination = (AutoCompleteTextView) main.findViewById(R.id.destinationPlaces);
		Support.waitUntil(() -> origin.getText().length() > 0);
		assertEquals("Av. Barão de Mauá, 1, Mauá, SP, Brasil", origin.getText().toString());

		pick(destination, "maua plaza");
		assertTrue(destination.getText().toString().startsWith("Mauá Plaza Shopping"));
		search(main);
		Intent next = Support.nextStarted();
		HashMap<?, ?> places = (HashMap<?, ?>) next.getSerializableExtra("places");
		assertEquals(Support.LAT, places.get("starLocation_Lat"));
		assertEquals(-46.4562, places.get("EndLocation_Lng"));

		PlacesActivity route = Support.open(next);
		List<Integer> icons = new ArrayList<Integer>();
		// The two markers are counted before their icons are read. The first is the device
		// position with icon_minha_localizacao, the second is the destination; this walking answer
		// has one polyline and a single walking step.
		Support.waitUntil(() -> onMap(route, Marker.class, null).size() == 2);
		List<Object> markers = onMap(route, Marker.class, icons);
		assertEquals(Arrays.asList(R.drawable.icon_minha_localizacao, R.drawable.icon_location), icons);
		assertEquals(new LatLng(Support.LAT, Support.LON), ((Marker) markers.get(0)).getPosition());
		assertEquals(1, onMap(route, Polyline.class, null).size());
		assertEquals(Arrays.asList("W Caminhe até o destino"), steps(route));
	}

	@Test
	public void searchChecksTheFieldsInOrder() {
		// Without the service run the origin starts empty. search checks for empty fields, origin
		// then destination, before it checks for picked places, also origin first. It stops at the
		// first failure, and errors set by an earlier search stay, e.g. the origin's EMPTY after
		// the second search.
		MainActivity main = goPlaces(false);
		AutoCompleteTextView origin = (AutoCompleteTextView) main.findViewById(R.id.originPlaces);
		AutoCompleteTextView destination = (AutoCompleteTextView) main.findViewById(R.id.destinationPlaces);
		search(main);
		assertEquals(EMPTY, origin.getError().toString());
		assertNull(destination.getError());

		origin.setText("Paço Municipal");
		search(main);
		assertEquals(EMPTY, destination.getError().toString());
		assertEquals(EMPTY, origin.getError().toString());

		destination.setText("Shopping");
		search(main);
		assertEquals(INVALID, origin.getError().toString());
		assertEquals(EMPTY, destination.getError().toString());

		// Once the origin is a picked place, the validity check moves on and marks the
		// destination.
		pick(origin, "jardim");
		search(main);
		assertEquals(INVALID, destination.getError().toString());

		pick(destination, "estação");
		// After the clear button is pressed and the error is reset by hand, the origin is retyped
		// without picking, so search marks it INVALID even though the destination is picked.
		main.findViewById(R.id.btn_input_clear1).performClick();
		origin.setError(null);
		origin.setText("Jardim Zaíra");
		search(main);
		assertEquals(INVALID, origin.getError().toString());

		// With both fields picked, search starts PlacesActivity with coordinates from the picked
		// places' details. Support.nextStarted takes that intent, and the last assert shows no
		// second activity was started.
		pick(origin, "jardim");
		search(main);
		HashMap<?, ?> places = (HashMap<?, ?>) Support.nextStarted().getSerializableExtra("places");
		assertEquals(-23.677, places.get("starLocation_Lat"));
		assertEquals(-46.4614, places.get("EndLocation_Lng"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theOriginCountsOnlyWithAFoundAddressOrThePickedPlacesDetails() {
		// The location service runs, but without the MauaGeocoder shadow no address is found. Once
		// the progress dialog closes, the origin is still empty.
		MainActivity main = goPlaces(true);
		AutoCompleteTextView origin = (AutoCompleteTextView) main.findViewById(R.id.originPlaces);
		AutoCompleteTextView destination = (AutoCompleteTextView) main.findViewById(R.id.destinationPlaces);
		Support.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", origin.getText().toString());
		// Typed text does not count as an origin even when the device is located: search starts
		// nothing and marks the origin INVALID.
		origin.setText("Paço Municipal");
		pick(destination, "maua plaza");
		search(main);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(INVALID, origin.getError().toString());

		// The suggestion is applied, but search still starts nothing until details() has let its
		// details arrive. The same search then starts PlacesActivity with the picked origin's
		// latitude.
		choose(origin, "paco");
		search(main);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		details();
		search(main);
		HashMap<?, ?> places = (HashMap<?, ?>) Support.nextStarted().getSerializableExtra("places");
		assertEquals(-23.6659, places.get("starLocation_Lat"));
		assertEquals(-46.4562, places.get("EndLocation_Lng"));

		// Retyping drops the picked origin, so search rejects it again.
		origin.setText("Jardim Zaíra");
		search(main);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(INVALID, origin.getError().toString());
	}

	@Test
	public void aRefreshedRouteCountsItsItinerariesAnewAndReusedStepRowsShowTheirTimes() {
		Support.device();
		Support.registered();
		// route opens PlacesActivity directly. Three polylines show that the bus answer was drawn,
		// and its info dialog is closed before the refresh.
		PlacesActivity bus = route(-23.6693, -46.4665, -23.6662, -46.4512);
		Support.waitUntil(() -> onMap(bus, Polyline.class, null).size() == 3);
		Alert first = alert();
		first.findViewById(R.id.fechar).performClick();
		shadowOf(bus).clickMenuItem(R.id.action_refresh);
		// Three polylines are already on the map, so the new Alert is what shows the refresh
		// finished. Its hidden second_itinerary means the itinerary count started over after the
		// refresh.
		Support.waitUntil(() -> onMap(bus, Polyline.class, null).size() == 3 && alert() != first);
		assertEquals(View.GONE, alert().findViewById(R.id.second_itinerary).getVisibility());

		assertEquals(4, steps(bus).size());
		ListView list = (ListView) bus.findViewById(R.id.steps_list);
		// Row 1 (boarding, a bus row) is passed as convertView for row 3 (the final walk). The
		// reused row must still show container_time_place, so the adapter has to set that
		// visibility on every bind.
		View row = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.container_time_place).getVisibility());
	}

	@Test
	public void walkingOnlyAndBusAnswersAndTheInfoDialog() {
		Support.device();
		Support.registered();
		// A walking-only answer draws one polyline and two markers and shows no info dialog.
		PlacesActivity walk = route(-23.6659, -46.4603, -23.6671, -46.4562);
		Support.waitUntil(() -> onMap(walk, Polyline.class, null).size() == 1);
		assertEquals(2, onMap(walk, Marker.class, null).size());
		assertNull(alert());
		assertEquals(Arrays.asList("W Caminhe até o destino"), steps(walk));

		PlacesActivity bus = route(-23.6693, -46.4665, -23.6662, -46.4512);
		Support.waitUntil(() -> onMap(bus, Polyline.class, null).size() == 3);
		List<Integer> icons = new ArrayList<Integer>();
		// Icons run from icon_minha_localizacao to icon_location. In between, each icon_ponto
		// marker has a "Previsão: hh:mm" title. Any other marker must be icon_bus_branco with a
		// "Horário: hh:mm" title, placed on the marker before it.
		List<Object> markers = onMap(bus, Marker.class, icons);
		assertEquals(R.drawable.icon_minha_localizacao, (int) icons.get(0));
		assertEquals(R.drawable.icon_location, (int) icons.get(icons.size() - 1));
		int stops = 0;
		for (int i = 1; i < icons.size() - 1; i++) {
			Marker m = (Marker) markers.get(i);
			if (icons.get(i) == R.drawable.icon_ponto) {
				stops++;
				assertTrue(m.getTitle(), m.getTitle().matches("Previsão: \\d\\d:\\d\\d"));
			} else {
				assertEquals(R.drawable.icon_bus_branco, (int) icons.get(i));
				assertTrue(m.getTitle(), m.getTitle().matches("Horário: \\d\\d:\\d\\d"));
				assertEquals(((Marker) markers.get(i - 1)).getPosition(), m.getPosition());
			}
		}
		assertEquals(7, stops);
		// Seven stop markers are expected, and the first one after the device marker has a snippet
		// beginning "3001 - ".
		assertTrue(((Marker) markers.get(1)).getSnippet().startsWith("3001 - "));

		// The info dialog opens by itself for the bus answer. Ticking show_message stores false
		// under "msg" in "MyPrefs", and fechar closes the dialog.
		Dialog info = alert();
		assertTrue(info.isShowing());
		assertEquals(View.GONE, info.findViewById(R.id.second_itinerary).getVisibility());
		CheckBox dontShow = (CheckBox) info.findViewById(R.id.show_message);
		assertFalse(dontShow.isChecked());
		dontShow.performClick();
		assertFalse(Support.app().getSharedPreferences("MyPrefs", 0).getBoolean("msg", true));
		info.findViewById(R.id.fechar).performClick();
		assertFalse(info.isShowing());

		// The four steps are: walk to the stop, board at stop 3001, get off at stop 3006, walk to
		// the destination.
		List<String> rows = steps(bus);
		assertEquals(4, rows.size());
		assertTrue(rows.get(0).startsWith("W Caminhe até o ponto"));
		assertTrue(rows.get(1), rows.get(1).matches("B Pegue o itinerário .+ no ponto: 3001\\. - .+"));
		assertTrue(rows.get(2), rows.get(2).startsWith("B Desça no ponto 3006 - "));
		assertEquals("W Caminhe até o destino", rows.get(3));

		// With "msg" false the same route opens no new dialog, so alert() is still the closed one.
		// action_info opens it on request with the box ticked, and unticking stores true.
		PlacesActivity again = route(-23.6693, -46.4665, -23.6662, -46.4512);
		Support.waitUntil(() -> onMap(again, Polyline.class, null).size() == 3);
		assertEquals(info, alert());
		shadowOf(again).clickMenuItem(R.id.action_info);
		Dialog asked = alert();
		assertTrue(asked.isShowing());
		CheckBox box = (CheckBox) asked.findViewById(R.id.show_message);
		assertTrue(box.isChecked());
		box.performClick();
		assertTrue(Support.app().getSharedPreferences("MyPrefs", 0).getBoolean("msg", false));
	}

	/** The info dialog shown last, if any. */
	private static Alert alert() {
		// Keeps the last Alert in the shown dialogs list, or null if none is an Alert.
		Alert last = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof Alert)
				last = (Alert) d;
		return last;
	}

	@Test
	public void decodesEncodedPolylines() {
		// Each encoded string is decoded and compared point by point with the expected pairs,
		// within 1e-9.
		assertPoints(PlacesMapFragment.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@"), 38.5, -120.2, 40.7, -120.95, 43.252, -126.453);
		assertPoints(PlacesMapFragment.decodePolyline("brmoCb_qzGoF{O"), -23.6677, -46.4589, -23.6665, -46.4562);
	}

	private static void assertPoints(List<LatLng> points, double... latLngs) {
		// latLngs holds lat, lng pairs one after another, so six values mean three points.
		assertEquals(latLngs.length / 2, points.size());
		for (int i = 0; i < points.size(); i++) {
			assertEquals(latLngs[2 * i], points.get(i).latitude, 1e-9);
			assertEquals(latLngs[2 * i + 1], points.get(i).longitude, 1e-9);
		}
	}
}
