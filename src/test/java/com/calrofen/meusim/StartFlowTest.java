/*
 * Tests the app from launch to its main screen. route writes a "data" file, builds SplashActivity
 * and returns the class it started, so each routing case is just the file it reads. Further tests
 * cover registration saving the user and opening terms, each register form check, accepting terms
 * to reach main, and every drawer entry. Support.device runs before each test; Support.registered
 * and Support.data set and read the stored state between steps.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calrofen.meusim.alarme.AlarmDetailsActivity;
import com.calrofen.meusim.connection.CustomerDataManager;
import com.calrofen.meusim.inbound.LocationBackgroundService;
import com.calrofen.meusim.login.AppLoginActivity;
import com.calrofen.meusim.login.RegisterActivity;
import com.calrofen.meusim.login.SimMasterCardLoginFragment;
import com.calrofen.meusim.login.TermsActivity;
import com.calrofen.meusim.menu.NavigationContent;
import com.calrofen.meusim.tabs.FavoriteEventActivity;
import com.calrofen.meusim.tabs.FavoriteLineFragment;
import com.calrofen.meusim.tabs.FavoritePointFragment;
import com.calrofen.meusim.tabs.GoPlacesFragment;
import com.calrofen.meusim.tabs.NextEventsFragment;
import com.calrofen.meusim.tabs.PartnersFragment;
import com.calrofen.meusim.tabs.PastEventsFragment;
import com.calrofen.meusim.tabs.QuestionsFragment;
import com.calrofen.meusim.tabs.RouteMapFragment;
import com.calrofen.meusim.util.FilesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Launch routing, registration, terms and the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	/**
	 * Each test builds its activities after the device is set up.
	 */
	@Before
	public void setUp() {
		Support.device();
	}

	private static Class<?> route(Map<String, Object> file) {
		// The file must be written before SplashActivity is built, since routing depends on it.
		// Support.nextStarted takes the started intent, and classOf turns it into a class.
		FilesUtil.writeFile(Support.app(), "data", file);
		Robolectric.buildActivity(SplashActivity.class).setup();
		return classOf(Support.nextStarted());
	}

	private static Class<?> classOf(Intent i) {
		// A class missing from the classpath fails the test as an AssertionError rather than a
		// checked exception.
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void splashRoutesByUserAndTerms() {
		// With only a cached "linhas" entry and no user, the splash goes to login, writes a
		// pending registration id under "tmpPush" and drops "linhas".
		Map<String, Object> file = new HashMap<String, Object>();
		file.put("linhas", "cached");
		assertEquals(AppLoginActivity.class, route(file));
		Map<String, Object> data = Support.data();
		assertNotNull(((Map<?, ?>) data.get("tmpPush")).get(SplashActivity.PROPERTY_REG_ID));
		assertFalse(data.containsKey("linhas"));

		// A registered user without "terms" goes to TermsActivity, and with the full registered
		// state to MainActivity.
		Support.registered();
		data = Support.data();
		data.remove("terms");
		assertEquals(TermsActivity.class, route(data));
		Support.registered();
		assertEquals(MainActivity.class, route(Support.data()));
		// A user whose push registration failed and left no pending token is routed all the same.
		data = Support.data();
		data.remove("tmpPush");
		// The static flag is reset in finally so a failed assertion does not leave it set for
		// later tests.
		GoogleCloudMessaging.unavailable = true;
		try {
			assertEquals(MainActivity.class, route(data));
		} finally {
			GoogleCloudMessaging.unavailable = false;
		}

		// Offline: the error panel, and its retry button routes once the connection is back.
		ConnectivityManager cm = (ConnectivityManager) Support.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved, then cleared along with wifi and mobile. The splash then
		// shows its error panel, and waitUntil returns false because nothing starts within 2000
		// ms. Restoring the network and pressing retry routes to main.
		android.net.NetworkInfo active = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_internet_error).getVisibility());
		assertFalse(Support.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 2000));
		shadowOf(cm).setActiveNetworkInfo(active);
		splash.findViewById(R.id.btn_refresh).performClick();
		assertEquals(MainActivity.class, classOf(Support.nextStarted()));
	}

	@Test
	public void registrationKeepsTheUserAndOpensTerms() {
		// The register button starts RegisterActivity for a result, and Support.open builds that
		// activity from the recorded intent.
		AppLoginActivity login = Robolectric.buildActivity(AppLoginActivity.class).setup().get();
		login.findViewById(R.id.btnLoginRegister).performClick();
		Intent toRegister = Support.nextStarted();
		RegisterActivity register = Support.open(toRegister);

		Button date = (Button) register.findViewById(R.id.edtDataNasc);
		// The picker opens on the current year. DatePicker months start at 0, so updateDate(1990,
		// 2, 5) shows "05/03/1990", and reopening starts from that date.
		DatePickerDialog picker = pickDate(register);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Support.waitUntil(() -> date.length() > 0);
		assertEquals("05/03/1990", date.getText().toString());
		picker = pickDate(register);
		assertEquals(1990, picker.getDatePicker().getYear());
		assertEquals(2, picker.getDatePicker().getMonth());
		assertEquals(5, picker.getDatePicker().getDayOfMonth());
		picker.dismiss();

		fill(register, "Ana Souza", "ana@example.com", "segredo", "segredo");
		// Saving sets RESULT_OK. receiveResult hands the result to login by hand; login then opens
		// TermsActivity and stores the user with birth date "1990-03-05", an id and id_inbound.
		register.findViewById(R.id.btnSaveRegister).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(TermsActivity.class, classOf(Support.nextStarted()));
		Map<?, ?> user = (Map<?, ?>) Support.data().get("user");
		assertEquals("Ana Souza", user.get("Nome"));
		assertEquals("1990-03-05", user.get("DataNascimento"));
		assertNotNull(user.get("id"));
		assertNotNull(user.get("id_inbound"));

		// A failed request keeps the user on the login screen.
		login = Robolectric.buildActivity(AppLoginActivity.class).setup().get();
		// An empty file, raw user JSON in the private "user" field and a "retorno" of "erro" drive
		// processFinish's failure branch. It shows the internet_error toast, stores no user,
		// starts nothing and leaves login open.
		FilesUtil.writeFile(Support.app(), "data", new HashMap<String, Object>());
		ReflectionHelpers.setField(login, "user", "{\"Nome\":\"Ana Souza\"}");
		Map<String, Object> erro = new HashMap<String, Object>();
		erro.put("retorno", "erro");
		login.processFinish(erro);
		assertEquals(login.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
		assertNull(Support.data().get("user"));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private static DatePickerDialog pickDate(RegisterActivity register) {
		register.findViewById(R.id.edtDataNasc).performClick();
		// Executing pending transactions makes the DialogFragment shown by the click findable by
		// its "datePicker" tag right away.
		register.getFragmentManager().executePendingTransactions();
		return (DatePickerDialog) ((DialogFragment) register.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
	}

	private static void fill(Activity a, String nome, String email, String senha, String rsenha) {
		((EditText) a.findViewById(R.id.edtNome)).setText(nome);
		((EditText) a.findViewById(R.id.edtEmail)).setText(email);
		((EditText) a.findViewById(R.id.edtSenha)).setText(senha);
		((EditText) a.findViewById(R.id.edtRSenha)).setText(rsenha);
	}

	@Test
	public void invalidFormShowsItsMessage() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row is name, e-mail, password, repeat and expected toast. The rows cover a missing
		// e-mail, an e-mail without a domain, a five-character password, a mismatched repeat, a
		// single name, and a single name with a trailing space.
		String[][] cases = {
				{"Ana Souza", "", "segredo", "segredo", "Você deve preencher todos os campos."},
				{"Ana Souza", "ana@", "segredo", "segredo", "Você deve informar um e-mail válido."},
				{"Ana Souza", "ana@example.com", "curta", "curta", "A senha deve conter no mínimo 6 caracteres."},
				{"Ana Souza", "ana@example.com", "segredo", "segredo2", "As senhas informadas não são compatíveis."},
				{"Ana", "ana@example.com", "segredo", "segredo", "Você deve informar ao menos um sobrenome."},
				{"Ana ", "ana@example.com", "segredo", "segredo", "Você deve informar ao menos um sobrenome."}};
		// The static setDate fills the birth date first, so only the varied field fails in each
		// case. Every case must also keep the activity open.
		RegisterActivity.setDate(5, 2, 1990);
		for (String[] c : cases) {
			ShadowToast.reset();
			fill(register, c[0], c[1], c[2], c[3]);
			register.findViewById(R.id.btnSaveRegister).performClick();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			assertFalse(register.isFinishing());
		}
		// With everything else valid, clearing only the date button's text brings back the
		// all-fields message.
		fill(register, "Ana Souza", "ana@example.com", "segredo", "segredo");
		((Button) register.findViewById(R.id.edtDataNasc)).setText("");
		register.findViewById(R.id.btnSaveRegister).performClick();
		assertEquals("Você deve preencher todos os campos.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void acceptedTermsOpenMain() {
		// The terms screen needs a registered user without "terms". Its cities load in the
		// background, so the wait expects three, with "PK9" as the current one.
		Support.registered();
		Map<String, Object> data = Support.data();
		data.remove("terms");
		FilesUtil.writeFile(Support.app(), "data", data);
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		CustomerDataManager db = new CustomerDataManager(terms);
		Support.waitUntil(() -> db.getAllCities().size() == 3);
		assertEquals("PK9", db.getCurrentCity().getID());
		assertEquals(-23.667707, db.getCurrentCity().getLatitude(), 0);

		// The accept button follows the checkbox, enabled only while ticked. Accepting opens main
		// and records a "terms" entry with Terms "read" and UserId "1".
		Button accept = (Button) terms.findViewById(R.id.btnConfirmTerms);
		View check = terms.findViewById(R.id.checkTerms);
		assertFalse(accept.isEnabled());
		check.performClick();
		assertTrue(accept.isEnabled());
		check.performClick();
		assertFalse(accept.isEnabled());
		check.performClick();
		accept.performClick();
		assertEquals(MainActivity.class, classOf(Support.nextStarted()));
		Map<?, ?> read = (Map<?, ?>) ((List<?>) Support.data().get("terms")).get(0);
		assertEquals("read", read.get("Terms"));
		assertEquals("1", read.get("UserId"));
	}

	@Test
	public void drawerOpensEverySection() {
		Support.registered();
		// Setup starts LocationBackgroundService and marks the app visible; pausing at the end
		// clears that flag.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals(LocationBackgroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(MeuSimApp.isActivityVisible());

		// Sections follow the order of nav_drawer_items. The menu must have exactly this many rows
		// and open on BannerFragment.
		Class<?>[] sections = {BannerFragment.class, ItinerariosFragment.class, RouteMapFragment.class,
				GoPlacesFragment.class, FavoriteLineFragment.class, FavoritePointFragment.class,
				FavoriteEventActivity.class, AlarmesFragment.class, NextEventsFragment.class, PastEventsFragment.class,
				QuestionsFragment.class, PartnersFragment.class, SimMasterCardLoginFragment.class, SobreFragment.class};
		String[] titles = main.getResources().getStringArray(R.array.nav_drawer_items);
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		assertEquals(sections.length, menu.getCount());
		assertTrue(current(main) instanceof BannerFragment);
		for (int i = 0; i < sections.length; i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			assertEquals(titles[i], ((NavigationContent) menu.getAdapter().getItem(i)).getMenuItem());
			assertEquals(titles[i], ((android.widget.TextView) row.findViewById(R.id.txtItemMenu)).getText().toString());
			menu.performItemClick(row, i, i);
			// The condition never holds, so this waits the full 1500 ms for the section to come
			// up.
			Support.waitUntil(() -> false, 1500);
			// FavoriteEventActivity is started as an activity rather than shown in the container.
			// It is opened, and the loop moves on without checking the fragment.
			if (sections[i] == FavoriteEventActivity.class) {
				Intent next = Support.nextStarted();
				assertEquals(FavoriteEventActivity.class, classOf(next));
				Support.open(next);
				Support.waitUntil(() -> false, 500);
				continue;
			}
			// Every other entry must put a resumed fragment with a view in the container and set
			// the action bar title to its row's title.
			Fragment shown = current(main);
			assertEquals(sections[i], shown.getClass());
			assertTrue(shown.isResumed() && shown.getView() != null);
			assertEquals(titles[i], main.getActionBar().getTitle());
			// The alarms section adds action_alarmes. Clicking it starts AlarmDetailsActivity with
			// an "id" extra of -1.
			if (shown instanceof AlarmesFragment) {
				assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_alarmes));
				shadowOf(main).clickMenuItem(R.id.action_alarmes);
				Intent add = Support.nextStarted();
				assertEquals(AlarmDetailsActivity.class, classOf(add));
				assertEquals(-1L, add.getLongExtra("id", 0));
			}
		}
		controller.pause();
		assertFalse(MeuSimApp.isActivityVisible());
	}

	private static Fragment current(MainActivity main) {
		// The shown section is the fragment in R.id.container of the support fragment manager.
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
