/*
 * Drives the card feature the way a user does: picks "Meu cartão" in MainActivity's drawer, fills
 * the login form and then builds each activity the app starts from its intent, checking views,
 * toasts and dialogs against the backend replacement that Support starts. The helpers chain into
 * each other: cardList logs in, openStatement opens the first card's statement, and openFilter
 * opens the period filter on top of it. The fields home, main and statement are shared across one
 * test. openFilter pauses statement, and a test calls statement.resume() only after the filter is
 * finishing, before it reads the filtered rows. connections and offline swap the JVM's default
 * ProxySelector around a block, so they can watch or break every connection the app makes.
 */
package com.calrofen.meusim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrofen.meusim.menu.NavigationContent;
import com.calrofen.meusim.tabs.SimMasterCardActivity;
import com.calrofen.meusim.tabs.SimMasterCardFiltroActivity;
import com.calrofen.meusim.tabs.SimMasterCardManagementActivity;
import com.calrofen.meusim.util.SimMasterCardPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** "Meu cartão" from the drawer, the card list, the statement and its period filter, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TransitCardTest {
	/**
	 * Exact toast texts shown when the filter refuses a period; refused() compares the whole
	 * string, so any change in wording or accents fails the period tests.
	 */
	static final String MSG_90 = "ATENÇÃO: O filtro não pode ultrapassar 90 dias.";
	static final String MSG_ORDER = "ATENÇÃO: A data final não pode ser menor que a data inicial.";

	/**
	 * Drawer screen built in setUp; tests drive its lifecycle to leave and come back while a
	 * request is still running.
	 */
	private ActivityController<MainActivity> home;
	private MainActivity main;
	/**
	 * Set only by openStatement or by a test, and used when the statement has to be paused and
	 * resumed around the filter; it stays null in tests that never open a statement.
	 */
	private ActivityController<SimMasterCardManagementActivity> statement;

	@Before
	public void setUp() {
		// Backend, Picasso, location and the saved registered user must all exist before
		// MainActivity is built, so that its setup already finds them.
		Support.device();
		Support.registered();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		main = home.get();
	}

	@Test
	public void loginListsCardsAndIsRemembered() {
		ListView list = (ListView) cardList().findViewById(R.id.mastercardList);
		// Two cards are expected for this login, the first with the "cidadao" logo and the second
		// with the "transporte" logo.
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("6063 7200 0001 2345", text(row, R.id.id_card));
		assertEquals("Saldo: R$ 37,80", text(row, R.id.card_saldo1));
		assertEquals(R.drawable.meucartao_cidadao, logo(row));
		assertEquals(R.drawable.meucartao_transporte, logo(list.getAdapter().getView(1, null, list)));

		// Opening "Meu cartão" again after a successful login starts the card list straight away,
		// and the login form keeps the login and the masked CPF.
		openMeuCartao();
		assertEquals(SimMasterCardActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
		assertEquals("maria", field(R.id.edtLogin).getText().toString());
		assertEquals("123.456.789-09", field(R.id.edtCPF).getText().toString());
	}

	@Test
	public void statementByDaysAndByPeriod() {
		SimMasterCardManagementActivity s = openStatement();
		assertEquals("6063 7200 0001 2345", text(s.getWindow().getDecorView(), R.id.id_card));
		assertEquals("R$ 37,80", text(s.getWindow().getDecorView(), R.id.card_saldo2));
		assertEquals(R.drawable.meucartao_cidadao, logo(s.getWindow().getDecorView()));
		// The statement opened without a period shows 3 rows; the 15- and 30-day buttons fetch
		// again, and the rows arrive later, so the test polls for 5 and then 6 rows instead of
		// asserting at once.
		assertEquals(3, rows(s));
		assertEquals(View.GONE, s.findViewById(R.id.empty_list).getVisibility());
		View first = rows(s, 0);
		assertEquals("Linha 021 - Centro / Jardim Zaíra", text(first, R.id.extract_description));
		assertEquals("-4,50", text(first, R.id.extract_value));
		s.findViewById(R.id.fifteen_days).performClick();
		Support.waitUntil(() -> rows(s) == 5);
		s.findViewById(R.id.thirty_days).performClick();
		Support.waitUntil(() -> rows(s) == 6);

		SimMasterCardFiltroActivity f = openFilter(s);
		// A window from 50 to 40 days ago, which lies outside the 30-day list, is expected to hold
		// exactly one transaction.
		period(f, R.id.datePickerDiaInicial, R.id.datePickerDiaFinal, LocalDate.now().minusDays(50), LocalDate.now().minusDays(40));
		f.findViewById(R.id.btnConfirmFiltroDia).performClick();
		Support.waitUntil(f::isFinishing);
		// Resuming is what brings the filtered rows onto the statement, so the assertions below
		// only hold after it.
		statement.resume();
		assertEquals(1, rows(s));
		assertEquals("Posto de Recarga Terminal Central", text(rows(s, 0), R.id.extract_description));
	}

	@Test
	public void requiredFieldsAndCpfMask() {
		openMeuCartao();
		EditText login = field(R.id.edtLogin), cpf = field(R.id.edtCPF), password = field(R.id.edtPassword);
		String required = main.getString(R.string.error_field_required);
		// Each call leaves exactly one field empty, and the error appears only on that field; the
		// dialog check at the end shows that no request was started.
		enter("", "12345678909", "1234");
		assertEquals(required, login.getError());
		assertNull(cpf.getError());
		enter("maria", "", "1234");
		assertNull(login.getError());
		assertEquals(required, cpf.getError());
		enter("maria", "12345678909", "");
		assertNull(cpf.getError());
		assertEquals(required, password.getError());
		assertNull(ShadowDialog.getLatestDialog());

		cpf.setText("");
		// Typing one character at a time runs the mask on every change: the letter and the space
		// are dropped, digits after the eleventh are ignored, and "12345678909" becomes
		// "123.456.789-09".
		for (char c : "123a45678909 77".toCharArray())
			cpf.append(String.valueOf(c));
		assertEquals("123.456.789-09", cpf.getText().toString());
		// The dot is added as soon as a fourth digit exists, so "1234" shows as "123.4".
		cpf.setText("1234");
		assertEquals("123.4", cpf.getText().toString());
	}

	@Test
	public void backendErrorsAreShown() {
		openMeuCartao();
		// The backend matches no holder for this password and answers with an error message, which
		// the app shows as it is and does not treat as a login.
		enter("maria", "12345678909", "9999");
		Support.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Login, CPF ou senha inválidos.", ShadowToast.getTextOfLatestToast());
		assertFalse(new SimMasterCardPreferences(main).isAutenticated());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The toast is cleared first, so the wait below ends on the new toast and not on the
		// earlier one.
		ShadowToast.reset();
		offline(() -> {
			enter("maria", "12345678909", "1234");
			Support.waitUntil(() -> ShadowToast.getLatestToast() != null);
		});
		assertEquals(main.getString(R.string.server_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void periodChecks() {
		SimMasterCardFiltroActivity f = openFilter(openStatement());
		LocalDate today = LocalDate.now();
		// 91 days back to today is refused, which puts the limit at 90 days; an end date before
		// the start date is refused with its own message.
		period(f, R.id.datePickerDiaInicial, R.id.datePickerDiaFinal, today.minusDays(91), today);
		refused(f, R.id.btnConfirmFiltroDia, MSG_90);
		period(f, R.id.datePickerDiaInicial, R.id.datePickerDiaFinal, today, today.minusDays(1));
		refused(f, R.id.btnConfirmFiltroDia, MSG_ORDER);
		((TabHost) f.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The month tab runs the same checks, and a span of four months is over the 90-day limit.
		period(f, R.id.datePickerMesInicial, R.id.datePickerMesFinal, today.minusMonths(4), today);
		refused(f, R.id.btnConfirmFiltroMes, MSG_90);
		period(f, R.id.datePickerMesInicial, R.id.datePickerMesFinal, today, today.minusMonths(1));
		refused(f, R.id.btnConfirmFiltroMes, MSG_ORDER);

		LocalDate start = today.minusDays(70);
		// For the month filter the backend widens the range to the whole month (from its first day
		// to its last), so every row must carry the chosen month: characters 3 to 9 of "dd/MM/yyyy
		// HH:mm" are "MM/yyyy".
		period(f, R.id.datePickerMesInicial, R.id.datePickerMesFinal, start, start);
		f.findViewById(R.id.btnConfirmFiltroMes).performClick();
		Support.waitUntil(f::isFinishing);
		statement.resume();
		SimMasterCardManagementActivity s = statement.get();
		String month = start.format(DateTimeFormatter.ofPattern("MM/yyyy"));
		assertTrue(rows(s) > 0);
		for (int i = 0; i < rows(s); i++)
			assertEquals(month, text(rows(s, i), R.id.extract_data).substring(3, 10));
		assertEquals(start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 19:05", text(rows(s, rows(s) - 1), R.id.extract_data));

		f = openFilter(s);
		// A period from 180 to 90 days ago holds no transactions: the filter shows the "no data"
		// toast before it closes, and after resuming, the statement shows its empty view in place
		// of the list.
		period(f, R.id.datePickerDiaInicial, R.id.datePickerDiaFinal, today.minusDays(180), today.minusDays(90));
		f.findViewById(R.id.btnConfirmFiltroDia).performClick();
		Support.waitUntil(f::isFinishing);
		assertEquals(main.getString(R.string.filtro_sem_dados), ShadowToast.getTextOfLatestToast());
		statement.resume();
		assertEquals(View.VISIBLE, s.findViewById(R.id.empty_list).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.extract_List).getVisibility());
	}

	@Test
	public void loginOverHttpsAndScreensLeftWhileLoading() {
		openMeuCartao();
		enter("maria", "12345678909", "1234");
		// Leaving and coming back to the screen while the login request runs must not leave the
		// loading dialog on screen.
		home.pause().stop().restart().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With NO_PROXY the connections still go through, but every URI the app connects to is
		// recorded; the login must use HTTPS.
		List<URI> sent = connections(Proxy.NO_PROXY, () -> {
			enter("maria", "12345678909", "1234");
			Support.nextStarted();
		});
		assertTrue(sent.contains(URI.create("https://api.example/api/consultarcartao")));

		ActivityController<SimMasterCardActivity> cards = Robolectric.buildActivity(SimMasterCardActivity.class,
				new Intent(main, SimMasterCardActivity.class)).setup();
		ListView list = (ListView) cards.get().findViewById(R.id.mastercardList);
		// The same holds on the card list: a statement request left mid-way leaves no dialog
		// behind, and a second tap still opens the statement.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		cards.pause().stop().restart().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(SimMasterCardManagementActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
	}

	@Test
	public void failedAnswersLeaveTheCardScreensUsable() {
		openMeuCartao();
		// For this holder, the backend answers the second card's statement with a text page
		// instead of JSON, which the app reports as "server not found" while staying on the card
		// list.
		enter("joao", "98765432100", "senha1");
		Activity cards = Support.open(Support.nextStarted());
		ListView list = (ListView) cards.findViewById(R.id.mastercardList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Support.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.server_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		statement = Robolectric.buildActivity(SimMasterCardManagementActivity.class, Support.nextStarted()).setup();
		ShadowToast.reset();
		offline(() -> {
			statement.get().findViewById(R.id.fifteen_days).performClick();
			Support.waitUntil(() -> ShadowToast.getLatestToast() != null);
		});
		// After a failed refresh, recreating the statement must show the empty view and must not
		// crash.
		statement.recreate();
		assertEquals(View.VISIBLE, statement.get().findViewById(R.id.empty_list).getVisibility());

		ShadowToast.reset();
		offline(() -> {
			// A failed login made offline after a successful one leaves the card list that "Meu
			// cartão" then opens with no cards.
			enter("joao", "98765432100", "senha1");
			Support.waitUntil(() -> ShadowToast.getLatestToast() != null);
		});
		openMeuCartao();
		cards = Support.open(Support.nextStarted());
		assertEquals(0, ((ListView) cards.findViewById(R.id.mastercardList)).getCount());
	}

	/**
	 * Finds the drawer entry by its label rather than by its position, then waits until the login
	 * form has been inflated.
	 */
	private void openMeuCartao() {
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		for (int i = 0; i < menu.getCount(); i++)
			if (((NavigationContent) menu.getAdapter().getItem(i)).getMenuItem().equals("Meu cartão"))
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
		Support.waitUntil(() -> main.findViewById(R.id.edtLogin) != null);
	}

	private EditText field(int id) {
		return (EditText) main.findViewById(id);
	}

	/**
	 * Clicking confirm validates the fields at once; only a valid form goes on to a request, whose
	 * answer arrives later.
	 */
	private void enter(String login, String cpf, String password) {
		field(R.id.edtLogin).setText(login);
		field(R.id.edtCPF).setText(cpf);
		field(R.id.edtPassword).setText(password);
		main.findViewById(R.id.btnConfirm).performClick();
	}

	/**
	 * Logs in with the holder that has two cards and opens the card list the app starts.
	 */
	private Activity cardList() {
		openMeuCartao();
		enter("maria", "12345678909", "1234");
		Intent i = Support.nextStarted();
		assertEquals(SimMasterCardActivity.class.getName(), i.getComponent().getClassName());
		return Support.open(i);
	}

	private SimMasterCardManagementActivity openStatement() {
		ListView list = (ListView) cardList().findViewById(R.id.mastercardList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent i = Support.nextStarted();
		assertEquals(SimMasterCardManagementActivity.class.getName(), i.getComponent().getClassName());
		statement = Robolectric.buildActivity(SimMasterCardManagementActivity.class, i).setup();
		return statement.get();
	}

	/**
	 * The statement is paused by hand, as happens when the filter covers it, so that the later
	 * statement.resume() is a real return to it.
	 */
	private SimMasterCardFiltroActivity openFilter(SimMasterCardManagementActivity s) {
		s.findViewById(R.id.others_days).performClick();
		statement.pause();
		Intent i = Support.nextStarted();
		assertEquals(SimMasterCardFiltroActivity.class.getName(), i.getComponent().getClassName());
		return Support.open(i);
	}

	/**
	 * DatePicker months count from 0 and LocalDate months from 1, so March (3) is passed as 2.
	 */
	private static void period(Activity a, int from, int to, LocalDate start, LocalDate end) {
		((DatePicker) a.findViewById(from)).updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
		((DatePicker) a.findViewById(to)).updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
	}

	/**
	 * Toasts and dialogs are reset first, so an earlier toast cannot satisfy the check; a refused
	 * period shows only a toast, opens no dialog and keeps the filter open.
	 */
	private static void refused(Activity a, int button, String message) {
		ShadowToast.reset();
		ShadowDialog.reset();
		a.findViewById(button).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(a.isFinishing());
	}

	/**
	 * Row count comes from the adapter, so it does not depend on how many rows the ListView has
	 * laid out.
	 */
	private static int rows(Activity s) {
		return ((ListView) s.findViewById(R.id.extract_List)).getAdapter().getCount();
	}

	/**
	 * Builds a new view for the row (no convertView), so its text is read directly from the
	 * adapter.
	 */
	private static View rows(Activity s, int i) {
		ListView l = (ListView) s.findViewById(R.id.extract_List);
		return l.getAdapter().getView(i, null, l);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Compares drawables by the resource id they were created from, as Robolectric records it.
	 */
	private static int logo(View v) {
		return shadowOf(((ImageView) v.findViewById(R.id.logo_card)).getDrawable()).getCreatedFromResId();
	}

	/** Runs with every connection sent through the proxy, and gives the URLs of the connections made meanwhile. */
	private static List<URI> connections(Proxy proxy, Runnable r) {
		// Copy-on-write because select() runs on the app's network threads while the test thread
		// may read the list.
		List<URI> sent = new CopyOnWriteArrayList<URI>();
		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				sent.add(uri);
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			r.run();
		} finally {
			// Restored in finally, so a failing block does not leave other tests routed through
			// this proxy.
			ProxySelector.setDefault(saved);
		}
		return sent;
	}

	/** Runs with every connection sent to a closed port, as with no backend reachable. */
	private static void offline(Runnable r) {
		// An HTTP proxy on loopback port 1, where nothing listens, makes every HTTP and HTTPS
		// connection fail at connect time.
		connections(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)), r);
	}
}
