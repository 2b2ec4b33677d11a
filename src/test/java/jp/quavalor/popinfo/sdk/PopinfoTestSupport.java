package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

/** The runner and the helpers the popinfo tests share. */
public final class PopinfoTestSupport {

	static final String SDK = "jp.quavalor.popinfo.sdk.intent.";
	static final String C2DM = "com.google.android.c2dm.intent.";

	private PopinfoTestSupport() {
	}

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

	// ---------------------------------------------------------------- set-ups

	/** Clears the SDK's static caches, which outlive one test's application. */
	static void resetSdk() throws Exception {
		set(Preferences.class, "preferences", null);
		set(Preferences.class, "editor", null);
		set(MetaDataReader.class, "metaData", null);
		set(CallbackDispatcher.class, "callback", null);
		set(WifiScanReporter.class, "instance", null);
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

	/**
	 * A new process: the server replacement emptied, and none of the SDK's static caches that an
	 * earlier test left in this JVM. The clock stays where it is.
	 */
	static StubServer newProcess() throws Exception {
		resetSdk();
		StubServer server = StubServer.start();
		server.reset();
		return server;
	}

	/** A new process (as {@link #newProcess()}) on a device booted ten minutes ago. */
	static StubServer newProcessTenMinutesAfterBoot() throws Exception {
		StubServer server = newProcess();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		return server;
	}

	/**
	 * A new process on a device whose first-run questions were all answered "allow" (P1), stored
	 * straight into the preferences without the dialogs; not registered yet.
	 */
	static StubServer agreed() throws Exception {
		StubServer server = newProcess();
		PreferenceManager.setDefaultValues(app(), R.xml.popinfo_prefs, false);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("popinfo_agreement_push", true).putBoolean("popinfo_agreement_location", true)
				.putBoolean("popinfo_agreement_analytics", true).putBoolean("popinfo_agreement_wifi", true)
				.putBoolean("popinfo_segment_initialized", true).commit();
		return server;
	}

	/** An agreed device that then registered with the popinfo server (REGISTER, users/insert). */
	static StubServer registered() throws Exception {
		StubServer server = agreed();
		Popinfo.registerPopinfo(app());
		serve(SDK + "REGISTER");
		assertTrue(Preferences.isRegistered(app()));
		return server;
	}

	/**
	 * A host activity whose user allowed everything in the first-run dialogs (in the process set up
	 * before); the services it started have run, so the device is registered.
	 */
	static Activity consented() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Popinfo.checkStatus(host);
		answer(true, true, true);
		runServices();
		return host;
	}

	/** The server's messages fetched into the message provider, as Popinfo.updateListData does. */
	static void fetched() {
		Popinfo.updateListData(app());
		serve(SDK + "GET_INFO");
	}

	/** Sets one meta-data value of the host's manifest (a String or a Boolean). */
	static void host(String name, Object value) {
		Bundle metaData = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.applicationInfo.metaData;
		if (value instanceof Boolean) {
			metaData.putBoolean(name, (Boolean) value);
		} else {
			metaData.putString(name, (String) value);
		}
	}

	// ---------------------------------------------------------------- services, pushes and alarms

	/**
	 * Runs the PopinfoService intents started so far whose action is one of {@code actions}, as the
	 * IntentService would, until none is left; the other started services are dropped.
	 */
	static void serve(String... actions) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (forPopinfoService(intent) && Arrays.asList(actions).contains(intent.getAction())) {
				Robolectric.setupService(PopinfoService.class).onHandleIntent(intent);
			}
		}
	}

	/**
	 * Runs the PopinfoService intents the app started, and those they start in turn, as Android
	 * would; returns the other services started (the push host's).
	 */
	static List<Intent> runServices() {
		List<Intent> others = new ArrayList<>();
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
			if (forPopinfoService(i)) {
				Robolectric.buildIntentService(PopinfoService.class, i).create().handleIntent().destroy();
			} else {
				others.add(i);
			}
			ShadowLooper.idleMainLooper();
		}
		return others;
	}

	private static boolean forPopinfoService(Intent intent) {
		return intent.getComponent() != null && intent.getComponent().getClassName().equals(PopinfoService.class.getName());
	}

	/** The push host's RECEIVE broadcast to this app of a message (its text in Base64) with more extras. */
	static void receive(String id, String text, String... extras) {
		Intent receive = new Intent(C2DM + "RECEIVE").addCategory(app().getPackageName()).putExtra("id", id)
				.putExtra("message", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < extras.length; i += 2) {
			receive.putExtra(extras[i], extras[i + 1]);
		}
		app().sendBroadcast(receive);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The push host delivers a message (C2DM RECEIVE) as the popinfo server sends it: its id, icon
	 * and the Base64 of its popup text; PopinfoReceiver hands it to PopinfoService, which runs (with
	 * the widget update it asks for).
	 */
	static void push(StubServer.PopinfoMessage m) {
		receive(m.id, m.message, "from", "100000000001", "icon", m.icon);
		serve(C2DM + "RECEIVE", SDK + "UPDATE_WIDGET");
	}

	/** The actions (without the SDK prefix) of the alarms set. */
	static TreeSet<String> alarms() {
		TreeSet<String> actions = new TreeSet<>();
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			actions.add(shadowOf(a.operation).getSavedIntent().getAction().replace(SDK, ""));
		}
		return actions;
	}

	/** The alarm set for this action (without the SDK prefix). */
	static ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			if ((SDK + action).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	/**
	 * Lets the clock reach the alarm for this action (without the SDK prefix), fires it and runs the
	 * services; returns the other services started.
	 */
	static List<Intent> fireAlarm(String action) {
		ScheduledAlarm a = alarm(action);
		long wait = a.triggerAtTime - SystemClock.elapsedRealtime();
		if (wait > 0) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
		}
		shadowOf(alarmManager()).fireAlarm(a);
		return runServices();
	}

	private static AlarmManager alarmManager() {
		return app().getSystemService(AlarmManager.class);
	}

	/** Waits until the SDK's location thread ("popinfo") has sent its fix and ended, so that it outlives no test. */
	static void awaitLocationSent() {
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("popinfo")));
	}

	/** Idles the main looper until the condition holds (at most 10 s), for the SDK's own threads. */
	static void await(BooleanSupplier done) {
		try {
			for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in 10 s");
				}
				ShadowLooper.idleMainLooper();
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	// ---------------------------------------------------------------- screens

	/** The message screen opened for this message id. */
	static PopinfoMessageView view(String id) {
		return Robolectric.buildActivity(PopinfoMessageView.class, new Intent(app(), PopinfoMessageView.class).putExtra("id", id))
				.setup().get();
	}

	/** Taps the row of a preference on the settings list. */
	static void click(PopinfoSettings settings, String key) {
		ShadowLooper.idleMainLooper();
		ListView rows = settings.getListView();
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				rows.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + key);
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

	/** Answers the dialogs shown in turn: true presses OK / allow, false "don't allow". */
	static void answer(boolean... allow) {
		for (boolean a : allow) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(a ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** The text of the one notification shown. */
	static String notificationText() {
		List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The rows a query on the SDK's database (popinfoWifi.db) gives, each its columns joined by spaces. */
	static List<String> rows(String sql) {
		List<String> out = new ArrayList<>();
		SQLiteDatabase db = PopinfoSqlStore.openDatabase(app());
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				List<String> columns = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					columns.add(c.getString(i));
				}
				out.add(String.join(" ", columns));
			}
		} finally {
			db.close();
		}
		return out;
	}
}
