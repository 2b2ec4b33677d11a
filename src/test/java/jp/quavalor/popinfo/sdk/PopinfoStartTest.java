package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

/** P1 start and consent: a host activity calls Popinfo.checkStatus on a first run (and issue 9's first screens). */
@RunWith(MessageListViewTest.Sandbox.class)
public class PopinfoStartTest {

	static final String SDK = "jp.quavalor.popinfo.sdk.intent.";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void freshInstall() throws Exception {
		server = newProcess();
	}

	@Test
	public void checkStatusShowsTheFirstConsentDialog() {
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.popinfo_init_agreement_message_analytics_wifi),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void thePopinfoListOpensEmpty() {
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getCount());
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void consentRegistersTheDeviceAndSetsTheAlarms() {
		String id = Popinfo.getPopinfoId(consented());
		assertEquals(Arrays.asList(id), server.popinfoUserIds());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("popinfo_enabled", false));
		assertTrue(prefs.getBoolean("popinfo_location_enabled", false));
		assertTrue(prefs.getBoolean("popinfo_agreement_analytics", false));
		assertEquals("[GET_INFO_ALARM, LOCATION_ALARM, WIFI_LIST_ALARM, WIFI_SCAN_ALARM]", alarms().toString());
	}

	@Test
	public void dontAllowLeavesPushAndLocationOffAndRegistersNothing() {
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		answer(true, false, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(prefs.getBoolean("popinfo_enabled", true));
		assertFalse(prefs.getBoolean("popinfo_location_enabled", true));
		assertFalse(prefs.getBoolean("popinfo_wifi_enabled", true));
		assertTrue(prefs.getBoolean("popinfo_agreement_push", false));
		assertTrue(runServices().isEmpty());
		assertTrue(server.popinfoUserIds().isEmpty());
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void anUpdateFromTheOldSdkAsksAgainOnlyWhatWasNotAgreed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("popinfo_app_version_name", "0.9").putBoolean("popinfo_initialized", true)
				.putBoolean("popinfo_enabled", true).commit();
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		answer(true);
		assertEquals(app.getString(R.string.popinfo_init_location_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(prefs.getBoolean("popinfo_agreement_push", false));
		assertFalse(prefs.contains("popinfo_initialized"));
	}

	// ---------------------------------------------------------------- shared by the popinfo tests

	/**
	 * A new process on a device booted ten minutes ago: the server replacement emptied, and none of
	 * the SDK's static caches that an earlier test left in this JVM.
	 */
	public static StubServer newProcess() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		clear(Preferences.class, "preferences", null);
		clear(Preferences.class, "editor", null);
		clear(MetaDataReader.class, "metaData", null);
		clear(CallbackDispatcher.class, "callback", null);
		clear(WifiScanReporter.class, "instance", null);
		clear(EventTracker.class, "retryCount", 0);
		clear(EventTracker.class, "retryPending", 0);
		PopinfoActivity.dialog = null;
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		return server;
	}

	private static void clear(Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Answers the consent dialogs in turn: true presses OK / allow, false "don't allow". */
	public static void answer(boolean... allow) {
		for (boolean a : allow) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(a ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** A host activity whose user allowed everything on the first run; the device is registered. */
	public static Activity consented() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Popinfo.checkStatus(host);
		answer(true, true, true);
		runServices();
		return host;
	}

	/**
	 * Runs the PopinfoService intents the app started, and those they start in turn, as Android
	 * would; returns the other services started (the push host's).
	 */
	public static List<Intent> runServices() {
		List<Intent> others = new ArrayList<>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(PopinfoService.class.getName())) {
				Robolectric.buildIntentService(PopinfoService.class, i).create().handleIntent().destroy();
			} else {
				others.add(i);
			}
			ShadowLooper.idleMainLooper();
		}
		return others;
	}

	/** The actions (without the SDK prefix) of the alarms set. */
	public static TreeSet<String> alarms() {
		TreeSet<String> actions = new TreeSet<>();
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			actions.add(shadowOf(a.operation).getSavedIntent().getAction().replace(SDK, ""));
		}
		return actions;
	}

	/**
	 * Lets the clock reach the alarm for this action (without the SDK prefix), fires it and runs the
	 * services; returns the other services started.
	 */
	public static List<Intent> fireAlarm(String action) {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			if ((SDK + action).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				long wait = a.triggerAtTime - SystemClock.elapsedRealtime();
				if (wait > 0) {
					ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
				}
				shadowOf(alarmManager()).fireAlarm(a);
				return runServices();
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	private static AlarmManager alarmManager() {
		return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
	}

	/** Waits until the SDK's location thread ("popinfo") has sent its fix and ended, so that it outlives no test. */
	public static void awaitLocationSent() {
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("popinfo")));
	}

	/** Idles the main looper until the condition holds (at most 10 s), for the SDK's own threads. */
	public static void await(BooleanSupplier done) {
		try {
			for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
