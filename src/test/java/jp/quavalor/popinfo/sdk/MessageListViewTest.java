package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quavalor.popinfo.sdk.tracking.Message2;
import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(MessageListViewTest.Sandbox.class)
public class MessageListViewTest {

	@Test
	public void theListShowsTheStoredMessagesAndARowOpensThatMessage() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		sale.shop = "Store 12";
		server.addPopinfoMessage("Coupon", "Free coffee");

		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, new Intent(app(), PopinfoList.class)).setup().get();
		serve("jp.quavalor.popinfo.sdk.intent.GET_INFO");
		ListView rows = list.findViewById(android.R.id.list);
		await(() -> rows.getCount() == 2);
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Store 12", text(row, R.id.name));
		assertEquals("Sale", text(row, R.id.title));
		assertEquals("0分前", text(row, R.id.time));

		shadowOf(rows).performItemClick(1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(PopinfoMessageView.class.getName(), open.getComponent().getClassName());
		assertEquals(sale.id, open.getStringExtra("id"));
	}

	@Test
	public void theMessageViewShowsTheMessageMarksItReadAndOpensItsLinkThroughTheTracker() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		sale.shop = "Store 12";
		sale.url = server.clickUrl("https://www.retailer.example/sale");
		fetched();

		PopinfoMessageView view = view(sale.id);
		View screen = view.getWindow().getDecorView();
		assertEquals("Store 12", text(screen, R.id.name));
		assertEquals("Sale", text(screen, R.id.title));
		assertEquals("All drinks 10% off", text(screen, R.id.message));
		assertEquals(View.GONE, view.findViewById(R.id.message_html).getVisibility());
		assertEquals(1, column(sale.id, "read"));
		assertEquals(Arrays.asList("_view " + sale.id), events());

		view.findViewById(R.id.open_url).performClick();
		Intent[] link = new Intent[1];
		await(() -> (link[0] = shadowOf(view).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, link[0].getAction());
		assertEquals("https://www.retailer.example/sale", link[0].getDataString());
		assertEquals("https://www.retailer.example/sale", server.clicks().get(0).getString("target"));
	}

	@Test
	public void aRowTellsHowLongAgoItsMessageWasSent() throws Exception {
		StubServer server = registered();
		long now = System.currentTimeMillis();
		long[] ages = {5 * 60000L, 3 * 3600000L, 24 * 3600000L, 3 * 24 * 3600000L};
		for (long age : ages) {
			server.addPopinfoMessage("Sale", "All drinks 10% off").time = jst(now - age);
		}
		fetched();
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, new Intent(app(), PopinfoList.class)).setup().get();
		ListView rows = list.findViewById(android.R.id.list);
		List<String> times = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			times.add(text(rows.getAdapter().getView(i, null, rows), R.id.time));
		}
		assertEquals(Arrays.asList("5分前", "3時間前", "昨日", new SimpleDateFormat("yyyy/MM/dd").format(new Date(now - ages[3]))), times);
	}

	@Test
	public void theListButtonOpensTheListOfTheMessagesCategoryOrOfAll() throws Exception {
		StubServer server = registered();
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		StubServer.PopinfoMessage coupon = server.addPopinfoMessage("Coupon", "Free coffee");
		coupon.category = "coupon";
		fetched();

		PopinfoMessageView view = view(coupon.id);
		view.findViewById(R.id.goto_list).performClick();
		assertTrue(view.isFinishing());
		Intent open = started(PopinfoList.class);
		assertEquals("coupon", open.getStringExtra("category"));
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, open).setup().get();
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(1, rows.getCount());
		assertEquals("Coupon", text(rows.getAdapter().getView(0, null, rows), R.id.title));

		Message2 message = new Message2();
		message.id = coupon.id;
		Popinfo.showMessageViewWithAllCategory(list, message);
		view = Robolectric.buildActivity(PopinfoMessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
		view.findViewById(R.id.goto_list).performClick();
		open = started(PopinfoList.class);
		assertNull(open.getStringExtra("category"));
		list = Robolectric.buildActivity(PopinfoList.class, open).setup().get();
		assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void eachKindOfMessageIsShownAndItsLinkOpenedItsOwnWay() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage html = server.addPopinfoMessage("Sale", "<p>All drinks <b>10%</b> off</p>");
		html.contentType = "text/html";
		html.url = "https://www.retailer.example/sale";
		StubServer.PopinfoMessage plain = server.addPopinfoMessage("Notice", "Closed on Monday");
		StubServer.PopinfoMessage lost = server.addPopinfoMessage("Coupon", "Free coffee");
		lost.url = "https://click.tracking.example/c/999";
		fetched();

		PopinfoMessageView view = view(html.id);
		WebView page = view.findViewById(R.id.message_html);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.message).getVisibility());
		assertEquals(html.content, shadowOf(page).getLastLoadDataWithBaseURL().data);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.retailer.example/menu");
		assertEquals("https://www.retailer.example/menu", shadowOf(view).getNextStartedActivity().getDataString());
		view.findViewById(R.id.open_url).performClick();
		assertEquals(html.url, shadowOf(view).getNextStartedActivity().getDataString());

		assertFalse(view(plain.id).findViewById(R.id.open_url).isEnabled());

		view = view(lost.id);
		view.findViewById(R.id.open_url).performClick();
		await(() -> dialogMessage().startsWith("通信エラー"));
		assertNull(shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void aMessageThatCannotBeFoundOrFetchedIsReportedAndItsViewClosed() throws Exception {
		StubServer server = registered();
		fetched();
		PopinfoMessageView view = view("999");
		assertEquals("お知らせが見つかりませんでした。", dialogMessage());
		ok();
		assertTrue(view.isFinishing());

		Preferences.setMessagesReceived(app(), false);
		server.reset();
		view = view("999");
		await(() -> dialogMessage().startsWith("通信エラー"));
		ok();
		assertTrue(view.isFinishing());
	}

	static PopinfoMessageView view(String id) {
		return Robolectric.buildActivity(PopinfoMessageView.class, new Intent(app(), PopinfoMessageView.class).putExtra("id", id))
				.setup().get();
	}

	// ---------------------------------------------------------------- helpers shared by the popinfo tests

	/**
	 * Robolectric's android-all carries a few classes of the platform's old org.apache.http (among
	 * them an SSLSocketFactory that is no SchemeSocketFactory), which would shadow the HttpClient
	 * library's own: DefaultHttpClient's default https scheme then fails. On a device the platform's
	 * HttpClient is whole; here the library's classes are taken as a whole instead, from the test
	 * class path (where httpclient has to come before android-all).
	 */
	public static class Sandbox extends RobolectricTestRunner {
		public Sandbox(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears the SDK's static caches, which outlive one test's application. */
	static void resetSdk() throws Exception {
		set(Preferences.class, "preferences", null);
		set(Preferences.class, "editor", null);
		set(MetaDataReader.class, "metaData", null);
		set(CallbackDispatcher.class, "callback", null);
		set(EventTracker.class, "retryCount", 0);
		set(EventTracker.class, "retryPending", 0);
		PopinfoActivity.dialog = null;
		PopinfoSettings.dialog = null;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A device whose first-run questions were all answered "allow" (P1), not registered yet. */
	static StubServer consented() throws Exception {
		resetSdk();
		StubServer server = StubServer.start();
		server.reset();
		PreferenceManager.setDefaultValues(app(), R.xml.popinfo_prefs, false);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("popinfo_agreement_push", true).putBoolean("popinfo_agreement_location", true)
				.putBoolean("popinfo_agreement_analytics", true).putBoolean("popinfo_agreement_wifi", true)
				.putBoolean("popinfo_segment_initialized", true).commit();
		return server;
	}

	/** A consented device that then registered with the popinfo server (REGISTER, users/insert). */
	static StubServer registered() throws Exception {
		StubServer server = consented();
		Popinfo.registerPopinfo(app());
		serve("jp.quavalor.popinfo.sdk.intent.REGISTER");
		assertTrue(Preferences.isRegistered(app()));
		return server;
	}

	/**
	 * Runs the PopinfoService intents started so far whose action is one of {@code actions}, as the
	 * IntentService would, until none is left; the other started services are dropped.
	 */
	static void serve(String... actions) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PopinfoService.class.getName())
					&& Arrays.asList(actions).contains(intent.getAction())) {
				Robolectric.setupService(PopinfoService.class).onHandleIntent(intent);
			}
		}
	}

	/** The server's messages fetched into the message provider, as Popinfo.updateListData does. */
	static void fetched() {
		Popinfo.updateListData(app());
		serve("jp.quavalor.popinfo.sdk.intent.GET_INFO");
	}

	/**
	 * The push host delivers a message (C2DM RECEIVE) as the popinfo server sends it: its id, icon
	 * and the Base64 of its popup text; PopinfoReceiver hands it to PopinfoService, which runs (with
	 * the widget update it asks for).
	 */
	static void push(StubServer.PopinfoMessage m) {
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.putExtra("from", "100000000001").putExtra("id", m.id).putExtra("icon", m.icon)
				.putExtra("message", Base64.getEncoder().encodeToString(m.message.getBytes(StandardCharsets.UTF_8))));
		ShadowLooper.idleMainLooper();
		serve("com.google.android.c2dm.intent.RECEIVE", "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
	}

	/** The next activity the application was asked to start, which must be of {@code type}. */
	static Intent started(Class<?> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The message of the dialog shown last. */
	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps OK on the dialog shown last. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Japan time as the popinfo servers write it. */
	static String jst(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return format.format(new Date(millis));
	}

	/** A column of a stored message (the message provider), as a number. */
	static long column(String id, String name) {
		try (Cursor c = app().getContentResolver().query(Popinfo.MessageColumns.buildMessagesUri(app()),
				new String[] {name}, "_id=?", new String[] {id}, null)) {
			assertTrue("message " + id + " is stored", c.moveToFirst());
			return c.getLong(0);
		}
	}

	/** The recorded events (popinfoWifi.db) other than "_active" and "_update", as "name value". */
	static List<String> events() {
		List<String> out = new ArrayList<>();
		SQLiteDatabase db = PopinfoSqlStore.openDatabase(app());
		try (Cursor c = db.rawQuery("select name, value from events where name not in ('_active', '_update') order by id", null)) {
			while (c.moveToNext()) {
				out.add(c.getString(0) + " " + c.getString(1));
			}
		}
		db.close();
		return out;
	}

	/** Idles the main looper until the condition holds (at most about 10 s). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 500 && !met; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			met = condition.getAsBoolean();
		}
		assertTrue("condition not met in 10 s", met);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
