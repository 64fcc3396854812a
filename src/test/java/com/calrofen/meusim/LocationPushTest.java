/*
 * Robolectric tests drive the app's activities and services and check what they leave in the data
 * map from Support.data(), in started-service intents and in the log. Location tests start
 * LocationBackgroundService from the intent the app queued, then feed positions through the shadow
 * LocationManager. The geofence test chains a HAL fence answer from HorarioActivity through that
 * service to GeofenceActionService. Helpers pop the next started service, so each test must
 * consume queued intents in the order the app issued them. Other tests cover push registration in
 * SplashActivity, the notifications adapter, the shuffled slide show and the HAL Gson mapping.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrofen.meusim.adapter.NotificacoesAdapter;
import com.calrofen.meusim.inbound.LocationBackgroundService;
import com.calrofen.meusim.inbound.geofence.GeofenceActionService;
import com.calrofen.meusim.inbound.geofence.GeofenceManager;
import com.calrofen.meusim.model.FenceModel;
import com.calrofen.meusim.model.LocationModel;
import com.calrofen.meusim.model.NotificationModel;
import com.calrofen.meusim.tabs.HorarioActivity;
import com.calrofen.meusim.util.FilesUtil;
import com.calrofen.meusim.util.Tools;
import com.calrofen.meusim.util.hal.HalEmbedded;
import com.calrofen.meusim.util.hal.HalLink;
import com.calrofen.meusim.util.hal.HalResource;
import com.calrofen.meusim.util.slideshow.CustomRemoteBitmapAdapter;
import com.calrofen.meusim.util.slideshow.CustomSlideShow;
import com.calrofen.meusim.util.slideshow.PlaylistCustomShufleDuration;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocationPushTest {
	/**
	 * Three fences in HAL form: the list sits under _embedded.fence and the self link under
	 * _links. f3 has radius 80 around the point fencesReachGeofenceActionService later moves to,
	 * and halEmbeddedAndLinkFields checks f2's radius of 150 and f3's longitude.
	 */
	private static final String FENCES = "{\"_embedded\":{\"fence\":["
			+ "{\"_id\":\"f1\",\"loc\":{\"lat\":-23.6677,\"lon\":-46.4589},\"radius\":100},"
			+ "{\"_id\":\"f2\",\"loc\":{\"lat\":-23.6693,\"lon\":-46.4665},\"radius\":150},"
			+ "{\"_id\":\"f3\",\"loc\":{\"lat\":-23.6662,\"lon\":-46.4512},\"radius\":80}]},"
			+ "\"_links\":{\"self\":{\"href\":\"/fences\"}}}";

	/**
	 * HAL type for the mapping test: nome is a plain field, self is filled from _links and cercas
	 * from _embedded under the name fence, never from keys named after the fields.
	 */
	static class Page implements HalResource {
		String nome;
		@HalLink
		String self;
		@HalEmbedded(name = "fence")
		List<FenceModel.FenceResource> cercas;
	}

	/**
	 * Feeds one GPS fix, stamped with the current time, to the shadow LocationManager and then
	 * calls waitUntil once before the caller asserts.
	 */
	private static void moveTo(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) Support.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Support.waitUntil(() -> true);
	}

	/**
	 * Pops the next started-service intent, fails if it names another class, then runs create and
	 * one start command with that intent, since Robolectric records the start without running the
	 * service.
	 */
	private static void start(Class<? extends Service> service) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), i.getComponent().getClassName());
		Robolectric.buildService(service, i).create().startCommand(0, 1);
	}

	/**
	 * True if any log line under the tag has exactly this message; ShadowLog keeps the log calls
	 * made during the test.
	 */
	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (msg.equals(item.msg))
				return true;
		return false;
	}

	/**
	 * Expected shape of a stored push entry: the registration id under
	 * SplashActivity.PROPERTY_REG_ID and the version under appVersion, compared by map equality.
	 */
	private static Map<String, Object> push(String id, int version) {
		Map<String, Object> push = new HashMap<String, Object>();
		push.put(SplashActivity.PROPERTY_REG_ID, id);
		push.put("appVersion", version);
		return push;
	}

	/** MainActivity starts the service, which keeps the device location and its changes under "location". */
	@Test
	public void mainKeepsDeviceLocation() {
		Support.device();
		Support.registered();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting the service from the intent MainActivity queued also fails the test if
		// MainActivity started a different service first.
		start(LocationBackgroundService.class);
		// The first location value arrives asynchronously, hence the wait; it must match
		// Support.LAT and Support.LON within 1e-9.
		Support.waitUntil(() -> Support.data().get("location") != null);
		LocationModel here = (LocationModel) Support.data().get("location");
		assertEquals(Support.LAT, here.getLat(), 1e-9);
		assertEquals(Support.LON, here.getLng(), 1e-9);
		// A simulated fix at f2's centre must replace the stored location; only the longitude is
		// checked.
		moveTo(-23.6693, -46.4665);
		assertEquals(-46.4665, ((LocationModel) Support.data().get("location")).getLng(), 1e-9);
		// Banners that arrive afterwards keep the location.
		Map<String, Object> banners = new HashMap<String, Object>();
		// A one-banner answer in the retorno form goes to the BannerFragment in the container, and
		// the next assertion checks that location still holds the last fix.
		banners.put("retorno", "[{\"TempoVisualizacao\":3,\"URL\":\"https://b.example\",\"UrlImage\":\"http://banners.example/img/banner3.png\"}]");
		((BannerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).processFinish(banners);
		assertEquals(-46.4665, ((LocationModel) Support.data().get("location")).getLng(), 1e-9);
	}

	/** A HAL answer stores "fences", the restarted service watches them and an entry reaches GeofenceActionService. */
	@Test
	public void fencesReachGeofenceActionService() {
		Support.device();
		Support.registered();
		// The name extra carries the stop and itinerary as a JSON string with pId, pEnd, itiId and
		// itiBandeira.
		Intent i = new Intent(Support.app(), HorarioActivity.class).putExtra("name",
				"{\"pId\":\"1001\",\"pEnd\":\"Terminal Central\",\"itiId\":\"2101\",\"itiBandeira\":\"Centro\"}");
		HorarioActivity horario = Support.open(i);
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("retorno", FENCES);
		// The HAL fence answer must store the three fences in order under fences and stop
		// LocationBackgroundService, which is then started again.
		horario.inboundProcessFinish(out);
		List<FenceModel.FenceResource> stored = (List<FenceModel.FenceResource>) Support.data().get("fences");
		assertEquals("f3", stored.get(2).get_id());
		assertEquals(LocationBackgroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		start(LocationBackgroundService.class);
		Support.waitUntil(() -> true);
		// Moving to f3's centre, inside its 80 m radius, must queue an intent whose Play Services
		// transition extra is ENTER; peek leaves it queued so start() consumes it next.
		moveTo(-23.6662, -46.4512);
		Intent transition = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER,
				transition.getIntExtra("com.google.android.location.intent.extra.transition", 0));
		// GeofenceActionService must then log Entered followed by the fence id under the TAG tag.
		start(GeofenceActionService.class);
		Support.waitUntil(() -> logged("TAG", "Entered f3"));

		// An answer with an empty fence list removes the fences key instead of storing an empty
		// list.
		out.put("retorno", "{\"_embedded\":{\"fence\":[]}}");
		horario.inboundProcessFinish(out);
		assertFalse(Support.data().containsKey("fences"));
	}

	/** Push registration: the registration id is kept under "tmpPush" with the app version before routing on. */
	@Test
	public void splashRegistersForPush() throws Exception {
		Support.device();
		Support.registered();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Setup must route to MainActivity, and tmpPush must then hold the id from
		// GoogleCloudMessaging's register together with app version 1.
		assertEquals(MainActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
		assertEquals(push(GoogleCloudMessaging.getInstance(Support.app()).register(), 1), Support.data().get("tmpPush"));
	}

	/** A stored "push" counts only for the same app version; an equal one skips the token refresh. */
	@Test
	public void registrationIdVersionCheck() throws Exception {
		Support.device();
		Support.registered();
		String token = GoogleCloudMessaging.getInstance(Support.app()).register();
		Map<String, Object> file = Support.data();
		// The data file gets a push entry for version 1, as expected in splashRegistersForPush,
		// before SplashActivity is built.
		file.put("push", push(token, 1));
		FilesUtil.writeFile(Support.app(), "data", file);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(token, splash.getRegistrationId(Support.app()));
		Support.nextStarted();
		// With an equal version the stored token is kept: possui token is logged and token
		// diferente is not.
		assertTrue(logged("token", "possui token"));
		assertFalse(logged("token", "token diferente"));

		// Version 0 no longer matches, so getRegistrationId returns the empty string and token
		// diferente is logged; file is the same map, with only its push entry replaced.
		file.put("push", push(token, 0));
		FilesUtil.writeFile(Support.app(), "data", file);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("", splash.getRegistrationId(Support.app()));
		Support.nextStarted();
		assertTrue(logged("token", "token diferente"));
	}

	/** Notifications list: day, pt-BR month and the first campaign's message. */
	@Test
	public void notificationsShowDayMonthAndMessage() {
		// The row must render tm as the two-digit day 05 and the pt-BR abbreviation MAR., and show
		// only the first campaign's message, so outra is never displayed.
		List<NotificationModel> items = new Gson().fromJson("[{\"tm\":1709640000,\"campaigns\":[{\"message\":\"Linha 021 alterada\"},"
				+ "{\"message\":\"outra\"}]}]", new TypeToken<List<NotificationModel>>() {}.getType());
		ListView list = new ListView(Support.app());
		list.setAdapter(new NotificacoesAdapter(Support.app(), items));
		// getView is called with no recycled view, so the row is inflated fresh.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("05", ((TextView) row.findViewById(R.id.txDayNotification)).getText().toString());
		assertEquals("MAR.", ((TextView) row.findViewById(R.id.txMonthNotification)).getText().toString());
		assertEquals("Linha 021 alterada", ((TextView) row.findViewById(R.id.txNotification)).getText().toString());
	}

	/** The shuffled playlist and remote bitmaps play every slide in a shuffled order, then loop. */
	@Test
	public void shuffledRemoteSlideShowPlays() {
		Support.device();
		CustomSlideShow show = new CustomSlideShow(Support.app());
		// Three slides of 1000 ms each; the loop below idles the main looper by the same 1000 ms
		// to move one slide forward.
		PlaylistCustomShufleDuration playlist = new PlaylistCustomShufleDuration(new long[] { 1000, 1000, 1000 });
		show.setAdapter(new CustomRemoteBitmapAdapter(Support.app(), Arrays.asList("http://banners.example/img/banner1.png",
				"http://banners.example/img/banner2.png", "http://banners.example/img/banner3.png")));
		show.setPlaylist(playlist);
		// The click listener records the position on screen; the one-element array lets the lambda
		// write it.
		final int[] clicked = { -1 };
		show.setOnSlideClickListener((parent, position) -> clicked[0] = position);
		show.play();
		List<Integer> shown = new ArrayList<Integer>();
		for (int n = 0; n < 4; n++) {
			// Each round clicks until the recorded position differs from the previous round's, so
			// shown gets one entry per slide change; four rounds over three slides must show all
			// three, then the first again.
			final int last = shown.isEmpty() ? -1 : shown.get(n - 1);
			Support.waitUntil(() -> {
				show.performClick();
				return clicked[0] != last;
			});
			shown.add(clicked[0]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		// The last child is the slide on screen; the remote adapter must have loaded a bitmap into
		// it, scaled with FIT_XY.
		ImageView slide = (ImageView) show.getChildAt(show.getChildCount() - 1);
		assertEquals(ImageView.ScaleType.FIT_XY, slide.getScaleType());
		assertTrue(((BitmapDrawable) slide.getDrawable()).getBitmap() != null);
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(shown.subList(0, 3)));
		assertEquals(shown.get(0), shown.get(3));
		assertEquals(playlist.getFirstSlide(), (int) shown.get(0));

		Set<List<Integer>> orders = new HashSet<List<Integer>>();
		for (int n = 0; n < 5; n++) {
			// Five reshuffles over eight slides: each order must wrap forward to its own first
			// slide after eight next calls, and previous must then step back to its last.
			playlist.onSlideCountChanged(8);
			playlist.rewind();
			List<Integer> order = new ArrayList<Integer>();
			for (int s = 0; s < 8; s++)
				order.add(playlist.next());
			assertEquals(order.get(0), (Integer) playlist.next());
			assertEquals(order.get(7), (Integer) playlist.previous());
			orders.add(order);
		}
		// With the identity order removed at least one order must remain, so the shuffle does
		// reorder; each draw is the identity with a chance of 1 in 8! = 40320.
		orders.remove(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
		assertFalse(orders.isEmpty());
		// Fewer slides than the position played: play starts over.
		playlist.onSlideCountChanged(3);
		assertEquals(playlist.getFirstSlide(), playlist.next());
	}

	/** HAL: embedded and link fields come only from "_embedded"/"_links", and are written back there. */
	@Test
	public void halEmbeddedAndLinkFields() {
		Gson gson = Tools.createGson(Page.class);
		// The Gson from Tools.createGson(Page.class) is asked for HalResource and returns a Page;
		// the replace adds a plain nome key before _embedded.
		Page page = (Page) gson.fromJson(FENCES.replace("{\"_embedded\"", "{\"nome\":\"ponto\",\"_embedded\""), HalResource.class);
		assertEquals("ponto", page.nome);
		assertEquals("/fences", page.self);
		assertEquals(3, page.cercas.size());
		assertEquals(150, page.cercas.get(1).getRadius(), 0);
		assertEquals(-46.4512, page.cercas.get(2).getLoc().lon, 0);

		// Top-level self and cercas keys are ignored and both fields stay null, so they are read
		// only from _links and _embedded.
		Page flat = (Page) gson.fromJson("{\"self\":\"/x\",\"cercas\":[{\"_id\":\"f9\"}]}", HalResource.class);
		assertNull(flat.self);
		assertNull(flat.cercas);

		// Serialising back puts self at _links.self.href and the list at _embedded.fence under the
		// annotation's name, with neither field at top level.
		JsonObject json = gson.toJsonTree(page, HalResource.class).getAsJsonObject();
		assertFalse(json.has("self") || json.has("cercas"));
		assertEquals("/fences", json.getAsJsonObject("_links").getAsJsonObject("self").get("href").getAsString());
		assertEquals("f1", json.getAsJsonObject("_embedded").getAsJsonArray("fence").get(0).getAsJsonObject().get("_id").getAsString());
	}

	/** GeofenceManager: none before the data file exists; get is 1-based and ids follow the stored fences, as the geofences do. */
	@Test
	public void geofenceManagerOrder() {
		// With no data file written yet the manager has no geofence ids.
		assertTrue(new GeofenceManager(Support.app()).getGeofenceIds().isEmpty());
		// Fences are parsed through the HAL Gson into FenceModel and written under fences in the
		// data file that a new GeofenceManager reads.
		FenceModel model = (FenceModel) Tools.createGson(FenceModel.class).fromJson(FENCES, HalResource.class);
		Map<String, Object> file = new HashMap<String, Object>();
		file.put("fences", model.getFence());
		FilesUtil.writeFile(Support.app(), "data", file);
		GeofenceManager manager = new GeofenceManager(Support.app());
		// get counts from 1: with three fences index 0 and index 4 give null, 1 gives f1 and 3
		// gives f3.
		assertNull(manager.get(0));
		assertEquals("f1", manager.get(1).getId());
		assertEquals("f3", manager.get(3).getId());
		assertNull(manager.get(4));
		assertEquals(Arrays.asList("f1", "f2", "f3"), manager.getGeofenceIds());
		List<String> built = new ArrayList<String>();
		for (Geofence g : manager.buildGeofences())
			built.add(g.getRequestId());
		// buildGeofences must yield one Geofence per fence, with request ids in the same order as
		// getGeofenceIds.
		assertEquals(manager.getGeofenceIds(), built);
	}
}
