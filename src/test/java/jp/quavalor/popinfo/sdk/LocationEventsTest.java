/*
 * Drives the SDK's location alarm and daily event alarm on a consented device, and checks what
 * reaches the stub server and what stays in the events table. Each test starts from a fresh
 * process ten minutes after boot and passes the consent dialogs, so the device is registered
 * before anything fires. fireAlarm moves the clock to an alarm's trigger time, fires it and runs
 * the started services. A location fire runs on a thread of its own, so awaitLocationSent comes
 * before the server's fixes are counted. Stored events are read straight from the SDK's database
 * through rows.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.alarm;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.alarms;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.awaitLocationSent;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.consented;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.fireAlarm;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.newProcessTenMinutesAfterBoot;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.talsafen.famimawifi.StoreWifi;
import stub.server.StubServer;

/** P10 the location alarm's fixes, and P11 the events recorded and sent by the daily alarm. */
@RunWith(PopinfoTestSupport.Sandbox.class)
public class LocationEventsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private Activity host;

	@Before
	public void registeredDevice() throws Exception {
		// The process reset and stub server come first, then the consent dialogs, whose answers
		// and services register the device and set the alarms that fireAlarm looks up.
		server = newProcessTenMinutesAfterBoot();
		// Kept so the event tests can call Popinfo.checkStatus on the same host again.
		host = consented();
		StoreWifi.connect();
	}

	@Test
	public void theLocationAlarmSendsAFixAndTakesTheIntervalItAnswers() {
		// Puts a network fix at these coordinates before the alarm fires.
		at(35.68, 139.76);
		fireAlarm("LOCATION_ALARM");
		awaitLocationSent();
		assertEquals(1, server.locations().size());
		// A delta of 0 requires the exact longitude set by at.
		assertEquals(139.76, server.locations().get(0).optDouble("longitude"), 0);
		// nextAlarm is trigger time minus now, so 600000 ms means the alarm is set about ten
		// minutes ahead, give or take 1000 ms.
		assertEquals(600000, nextAlarm("LOCATION_ALARM"), 1000);
	}

	@Test
	public void aFixIsSentOnlyWhenItMovedAndNotWithLocationOff() {
		at(35.68, 139.76);
		fireAlarm("LOCATION_ALARM");
		awaitLocationSent();
		at(35.68, 139.76);
		fireAlarm("LOCATION_ALARM");
		// The second fire is at the same coordinates, so the count stays at 1, and the alarm is
		// set about 300000 ms ahead instead of 600000.
		awaitLocationSent();
		assertEquals(1, server.locations().size());
		assertEquals(300000, nextAlarm("LOCATION_ALARM"), 1000);
		// The preference is written with commit, so the value is already stored when the next fire
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("popinfo_location_enabled", false).commit();
		at(35.69, 139.70);
		fireAlarm("LOCATION_ALARM");
		// The moved fix is not sent while the preference is off, and LOCATION_ALARM is no longer
		// among the set alarms.
		assertEquals(1, server.locations().size());
		assertFalse(alarms().contains("LOCATION_ALARM"));
	}

	@Test
	public void withLocationOffOnTheDeviceTheRequestThreadEnds() {
		// Location is switched off on the device itself, and no fix is set.
		shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
		fireAlarm("LOCATION_ALARM");
		// await fails after 10 s if a thread named "popinfo" is still alive, so this asserts that
		// the request thread ends even though nothing was sent.
		awaitLocationSent();
		assertEquals(0, server.locations().size());
	}

	@Test
	public void theDailyAlarmSendsTheRecordedEventsAndDeletesThem() {
		// Right after consent the set alarms don't include DAILY_ALARM (as PopinfoStartTest
		// asserts), and fireAlarm throws for an alarm that isn't set, so checkStatus is called
		// again first.
		Popinfo.checkStatus(host);
		EventTracker.recordEvent(app, "_view", "42");
		fireAlarm("DAILY_ALARM");
		// The server may hold other events, so the "_view" one is picked out by name; get() throws
		// if none arrived.
		JSONObject view = server.events().stream().filter(e -> e.optString("name").equals("_view")).findFirst().get();
		assertEquals("42", view.optString("value"));
		// An empty list means every stored row, "_view" included, was deleted after the send.
		assertEquals("[]", storedEvents().toString());
	}

	@Test
	public void eventsTheServerCannotTakeNowAreKeptAndSentByTheRetry() {
		Popinfo.checkStatus(host);
		EventTracker.recordEvent(app, "_view", "42");
		EventTracker.recordEvent(app, "_openurl", "42");
		// Only "_openurl" is refused, so after the daily fire "_view" is gone and only the refused
		// row remains.
		server.setPopinfoEventBusy("_openurl");
		fireAlarm("DAILY_ALARM");
		assertEquals("[_openurl]", storedEvents().toString());
		server.setPopinfoEventBusy(null);
		// The retry alarm has to be set by now, otherwise fireAlarm throws.
		fireAlarm("SEND_TRACKED_EVENT_RETRY");
		assertTrue(server.events().stream().anyMatch(e -> e.optString("name").equals("_openurl")));
		assertEquals("[]", storedEvents().toString());
	}

	@Test
	public void anEventWithoutANameLeavesTheOthersStored() {
		Popinfo.checkStatus(host);
		EventTracker.recordEvent(app, "_view", "42");
		EventTracker.recordEvent(app, "", null);
		fireAlarm("DAILY_ALARM");
		// Only the survival of "_view" is asserted; what becomes of the unnamed event is left
		// open.
		assertTrue(storedEvents().contains("_view"));
	}

	@Test
	public void withoutAnalyticsNothingIsSent() {
		Popinfo.checkStatus(host);
		// The count is taken after checkStatus, so anything sent before analytics is turned off is
		// not compared.
		int sent = server.events().size();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("popinfo_agreement_analytics", false).commit();
		EventTracker.recordEvent(app, "_view", "42");
		fireAlarm("DAILY_ALARM");
		assertEquals(sent, server.events().size());
		assertTrue(storedEvents().contains("_view"));
	}

	@Test
	public void aSendWhileOfflineIsRetriedTwice() {
		Popinfo.checkStatus(host);
		// With the server stopped, every send fails.
		server.stop();
		fireAlarm("DAILY_ALARM");
		fireAlarm("SEND_TRACKED_EVENT_RETRY");
		fireAlarm("SEND_TRACKED_EVENT_RETRY");
		// After the failed daily send and two failed retries, no retry alarm is left, and the
		// "_active" row is still stored.
		assertFalse(alarms().contains("SEND_TRACKED_EVENT_RETRY"));
		assertTrue(storedEvents().contains("_active"));
	}

	/** The device's network location is here now. */
	private void at(double latitude, double longitude) {
		// A network-provider fix with 30 m accuracy, stamped with the current wall-clock time.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		// Stored as the shadow LocationManager's last known network location, which is where the
		// SDK reads its fix from in these tests.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** Milliseconds until the alarm for this action fires. */
	private long nextAlarm(String action) {
		// Uses the same elapsed-realtime subtraction as fireAlarm; a positive value means the
		// alarm is not yet due.
		return alarm(action).triggerAtTime - SystemClock.elapsedRealtime();
	}

	/** The names of the events stored on the device, oldest first. */
	private List<String> storedEvents() {
		// Ordered by id, as inserted rows get rising ids.
		return rows("select name from events order by id");
	}
}
