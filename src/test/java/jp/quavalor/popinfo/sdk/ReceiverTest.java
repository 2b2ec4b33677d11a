/*
 * Robolectric tests of the SDK's broadcast receiver: Wi-Fi scan results matched against the
 * server's rules, boot, SYNCHRONIZE from other apps, and the push host's REGISTRATION and RECEIVE
 * broadcasts. Each test starts from a fresh StubServer and usually gives consent. It then drives
 * the receiver with sendBroadcast and idles the main looper so the broadcast is delivered. Finally
 * it runs the queued services with runServices, whose returned intents some tests inspect. The
 * private helpers build those broadcasts; pushRegistered sets up the registered push host that the
 * push tests depend on.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.C2DM;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.SDK;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.alarms;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.answer;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.awaitLocationSent;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.consented;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.fireAlarm;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.newProcessTenMinutesAfterBoot;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.notificationText;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.receive;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.rows;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import jp.talsafen.famimawifi.StoreWifi;
import stub.server.StubServer;
import stub.server.StubServer.WifiRule;

/** P9 the receiver's broadcasts (boot, SYNCHRONIZE, Wi-Fi scan results) and P13 the push host's C2DM broadcasts. */
@RunWith(PopinfoTestSupport.Sandbox.class)
public class ReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void freshInstall() throws Exception {
		server = newProcessTenMinutesAfterBoot();
	}

	@Test
	public void aScanMatchingARuleIsSentOnceAndItsStateKept() {
		WifiRule rule = server.addWifiRule("Cafe_Free", "aa:bb:cc:00:00:01");
		consented();
		// The rule list is fetched by WIFI_LIST_ALARM before any scan, so the scans have rules to
		// match against.
		fireAlarm("WIFI_LIST_ALARM");
		scan(ShadowScanResult.newInstance("Cafe_Free", "aa:bb:cc:00:00:01", "", -60, 2412));
		// A second, identical scan sends nothing more: the server still holds one entry, with
		// status "sent" for the rule's infoId.
		scan(ShadowScanResult.newInstance("Cafe_Free", "aa:bb:cc:00:00:01", "", -60, 2412));
		List<JSONObject> sent = server.wifiSsids();
		assertEquals(1, sent.size());
		assertEquals(rule.infoId, sent.get(0).optString("info_id"));
		assertEquals("sent", sent.get(0).optString("status"));
	}

	@Test
	public void aRuleMatchesByItsAccessPointOrNameAtItsLevel() {
		server.addWifiRule("Cafe_Free", "aa:bb:cc:00:00:01");
		WifiRule byName = server.addWifiRule("Station_Free", null);
		consented();
		fireAlarm("WIFI_LIST_ALARM");
		// The first result differs from its rule only in the letter case of the access point and
		// has a -90 signal; the second matches by name alone at -70, and only the name rule
		// reaches the server.
		scan(ShadowScanResult.newInstance("Cafe_Free", "AA:BB:CC:00:00:01", "", -90, 2412),
				ShadowScanResult.newInstance("Station_Free", "aa:bb:cc:00:00:09", "", -70, 2412));
		List<JSONObject> sent = server.wifiSsids();
		assertEquals(1, sent.size());
		assertEquals(byName.infoId, sent.get(0).optString("info_id"));
	}

	@Test
	public void aJapaneseNetworkNameReachesTheServerAsItIs() {
		server.addWifiRule("ファミマ_Free", null);
		consented();
		fireAlarm("WIFI_LIST_ALARM");
		scan(ShadowScanResult.newInstance("ファミマ_Free", "aa:bb:cc:00:00:02", "", -60, 2412));
		// The essid field holds the non-ASCII network name exactly as it was scanned.
		assertEquals("ファミマ_Free", server.wifiSsids().get(0).optString("essid"));
	}

	@Test
	public void theRulesStayWhenTheirListCannotBeFetched() {
		server.addWifiRule("Cafe_Free", "aa:bb:cc:00:00:01");
		consented();
		fireAlarm("WIFI_LIST_ALARM");
		// With the server stopped the second fetch fails, and tb_ssids still holds the rule from
		// the first fetch.
		server.stop();
		fireAlarm("WIFI_LIST_ALARM");
		assertEquals(Arrays.asList("Cafe_Free"), rows("select essid from tb_ssids"));
	}

	@Test
	public void bootSetsTheAlarmsAgain() {
		consented();
		AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
		// Every alarm set during consent is cancelled first, so any alarm listed afterwards was
		// set by the boot broadcast.
		for (ShadowAlarmManager.ScheduledAlarm restart : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(restart.operation);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		runServices();
		// Boot alone sets COMPLETE_CHECK and DAILY_ALARM; the other alarms appear only after
		// COMPLETE_CHECK fires.
		assertEquals("[COMPLETE_CHECK, DAILY_ALARM]", alarms().toString());
		fireAlarm("COMPLETE_CHECK");
		assertTrue(alarms().containsAll(Arrays.asList("DAILY_ALARM", "GET_INFO_ALARM", "LOCATION_ALARM", "WIFI_LIST_ALARM", "WIFI_SCAN_ALARM")));
	}

	@Test
	public void onlyAGenuineSynchronizeFromAnotherAppSendsTheLatestFix() {
		consented();
		StoreWifi.connect();
		LocationManager location = app.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.68);
		fix.setLongitude(139.76);
		fix.setTime(System.currentTimeMillis());
		shadowOf(location).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// A genuine SYNCHRONIZE from this app's own package and a forged one from another package
		// both leave popinfo_location_request_time at 0.
		synchronize(app.getPackageName(), true);
		synchronize("com.example.other", false);
		runServices();
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("popinfo_location_request_time", 0));
		// Only a genuine hash from another package leads to the latest fix being sent: one
		// location, with latitude 35.68.
		synchronize("com.example.other", true);
		runServices();
		awaitLocationSent();
		assertEquals(1, server.locations().size());
		assertEquals(35.68, server.locations().get(0).optDouble("latitude"), 0);
	}

	@Test
	public void thePushHostsRegistrationIdIsStoredAndRegistered() {
		pushRegistered();
		String id = Popinfo.getPopinfoId(app);
		// The id from the push host is stored as the user's token, with the c2dm flag set.
		assertEquals("reg-1", server.popinfoUser(id).optString("token"));
		assertTrue(server.popinfoUser(id).optBoolean("c2dm"));
	}

	@Test
	public void aPushedMessageShowsOnce() {
		pushRegistered();
		push("42", "Sale today");
		// The same id is pushed twice, yet there is one notification and one popup start; the
		// second getNextStartedActivity returns null, and an UPDATE_LIST broadcast is also sent.
		push("42", "Sale today");
		assertEquals("Sale today", notificationText());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopinfoPopup.class.getName(), popup.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (SDK + "UPDATE_LIST").equals(i.getAction())));
	}

	@Test
	public void aPushWithAnEmptyBadgeIsStillNotified() {
		pushRegistered();
		// An empty string in the badge extra does not stop the notification.
		push("45", "Sale today", "badge", "");
		assertEquals("Sale today", notificationText());
	}

	@Test
	public void silentAndSwitchingPushesShowNothing() {
		pushRegistered();
		push("43", "Sale today", "silent", "1");
		// Neither push notifies or starts an activity; afterwards popinfo_c2dm_available reads
		// false and GET_INFO_ALARM is set.
		push("44", "", "magic", "TILTOWAITO");
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("popinfo_c2dm_available", true));
		assertTrue(alarms().contains("GET_INFO_ALARM"));
	}

	@Test
	public void aPushHostOutageIsRetriedAndAnUnregistrationRegistersAgain() {
		pushHost();
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		answer(true, true, true);
		runServices();
		registration("error", "SERVICE_NOT_AVAILABLE");
		// SERVICE_NOT_AVAILABLE queues no service at once; the REGISTER request is sent only when
		// the C2DM_RETRY alarm fires.
		assertTrue(runServices().isEmpty());
		assertEquals(C2DM + "REGISTER", fireAlarm("C2DM_RETRY").get(0).getAction());
		registration("unregistered", "com.google.android.gsf");
		// An unregistered notice from the push host leads straight to a new REGISTER request.
		assertEquals(C2DM + "REGISTER", runServices().get(0).getAction());
	}

	/** The Wi-Fi is on with these access points in range, and Android reports the scan. */
	private void scan(android.net.wifi.ScanResult... inRange) {
		StoreWifi.connect();
		// The scan results are set before the broadcast, so the receiver reads these access points
		// while handling it; runServices then runs the work it queued.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(inRange));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		runServices();
	}

	/** Another app's popinfo SDK tells of a fix it sent; a genuine one carries the device's hash. */
	private void synchronize(String fromPackage, boolean genuine) {
		// The same time value goes into the extra and into buildDeviceToken, so a genuine hash
		// belongs to this package and this time, and "forged" stands for one that does not.
		long time = SystemClock.elapsedRealtime();
		app.sendBroadcast(new Intent(SDK + "SYNCHRONIZE").putExtra("package", fromPackage).putExtra("time", time)
				.putExtra("hash", genuine ? PopinfoHelper.buildDeviceToken(app, fromPackage, time) : "forged")
				.putExtra("location_received", true));
		ShadowLooper.idleMainLooper();
	}

	/** The push host (C2DM) is installed: its registration service resolves. */
	private void pushHost() {
		// A ResolveInfo is registered for the REGISTER intent aimed at the push host's package, so
		// a lookup for that service finds it.
		ResolveInfo host = new ResolveInfo();
		host.serviceInfo = new ServiceInfo();
		host.serviceInfo.packageName = "com.google.android.gsf";
		host.serviceInfo.name = "com.google.android.gsf.PushRegistration";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(C2DM + "REGISTER").setPackage("com.google.android.gsf"), host);
	}

	/** First run with the push host: the SDK asks it for an id, which it gives as "reg-1". */
	private void pushRegistered() {
		pushHost();
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		answer(true, true, true);
		// The first service intent after the answers is the REGISTER request to the push host,
		// carrying the sender checked below.
		Intent ask = runServices().get(0);
		assertEquals(C2DM + "REGISTER", ask.getAction());
		assertEquals("100000000001", ask.getStringExtra("sender"));
		// The registration_id reply carries "reg-1"; after runServices the device counts as
		// registered.
		registration("registration_id", "reg-1");
		runServices();
		assertTrue(Preferences.isRegistered(app));
	}

	/** The push host's REGISTRATION broadcast to this app. */
	private void registration(String extra, String value) {
		// The broadcast is addressed by category to this app's package, as the push host addresses
		// its broadcasts.
		app.sendBroadcast(new Intent(C2DM + "REGISTRATION").addCategory(app.getPackageName()).putExtra(extra, value));
		ShadowLooper.idleMainLooper();
	}

	/** The push host's RECEIVE broadcast of a message (its text in Base64) and more extras. */
	private void push(String id, String text, String... extras) {
		// runServices finishes the work queued by the RECEIVE broadcast, so notifications and
		// started activities can be checked right after.
		receive(id, text, extras);
		runServices();
	}
}
