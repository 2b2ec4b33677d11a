/*
 * Checks that WifiConnectionCommonService and GetWifiPushNotificationTask fetch the push
 * notifications of the connected access point from StubServer. RecordingService overrides the
 * service's completion callback to put status, message and body into the shared completed slot;
 * each test clears the slot before starting work and then polls it with await. joinStoreWifi must
 * run first so a connected Wi-Fi network is reported, and the request then carries the store BSSID
 * as apId with apIdType 0.
 */
package jp.co.renriza.apcc4m.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.co.renriza.apcc4m.sdk.common.WifiConnectionCommonService;
import jp.co.renriza.apcc4m.sdk.task.GetWifiPushNotificationTask;
import jp.talsafen.famimawifi.AppTestSupport;
import jp.talsafen.famimawifi.StoreWifi;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WifiPushWatcherTest {

	/** What the last task handed its listener: status, message, body. */
	static final AtomicReference<Object[]> completed = new AtomicReference<Object[]>();

	/** The service as a host app gets it, with its empty task callback recording the result. */
	public static class RecordingService extends WifiConnectionCommonService {
		@Override
		public void onGetWifiPushNotificationCompleted(Boolean status, String msg, String body) {
			completed.set(new Object[] {status, msg, body});
		}
	}

	@Test
	public void theServiceFetchesThePushesOfTheCurrentAccessPoint() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		UserRegUtil.setUserID(app, server.addUser());
		server.addWifiNotification(StoreWifi.BSSID, "Welcome", "Coffee 50 yen off", "Welcome to the store");
		joinStoreWifi();

		// startService only records the intent; the test checks that the manifest resolves it to a
		// service, then runs RecordingService with that same intent through create and
		// startCommand.
		app.startService(new Intent(app, WifiConnectionCommonService.class));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(app.getPackageManager().resolveService(started, 0));
		completed.set(null);
		Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);

		Object[] result = await();
		assertEquals(Boolean.TRUE, result[0]);
		assertEquals("Success", result[1]);
		JSONObject push = new JSONObject((String) result[2]).getJSONArray("notifications").getJSONObject(0);
		assertEquals("Coffee 50 yen off", push.getJSONObject("body").getString("content"));
		// The stub logs each request as "METHOD host path?query".
		assertTrue(server.requests().contains(
				"GET mfs.apcc4m.example /v1/wifi_notifications?apIdType=0&apId=" + StoreWifi.BSSID));
	}

	@Test
	public void aLaterStartUsesTheWifiJoinedSinceTheServiceWasCreated() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		UserRegUtil.setUserID(RuntimeEnvironment.getApplication(), server.addUser());
		completed.set(null);
		// The service is created before the store Wi-Fi is joined and started after it, so the
		// request can only carry the BSSID if the access point is read at start, not at creation.
		ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class).create();
		joinStoreWifi();
		service.startCommand(0, 1);
		assertEquals(Boolean.TRUE, await()[0]);
		assertTrue(server.requests().contains(
				"GET mfs.apcc4m.example /v1/wifi_notifications?apIdType=0&apId=" + StoreWifi.BSSID));
	}

	@Test
	public void failuresReportTheTasksOwnText() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		// The server doesn't know the user: its fault body comes back with the failure.
		UserRegUtil.setUserID(app, "apc999");
		// For a user the server doesn't know the status is false, the message is the task's fixed
		// failure text, and the server's fault body is passed on as the third value.
		Object[] result = fetch(app, StoreWifi.BSSID);
		assertEquals(Boolean.FALSE, result[0]);
		assertEquals("Get Wifi Push Notification Failed.", result[1]);
		assertTrue(((String) result[2]).contains("User not found"));
		// No server: the request fails, no body.
		server.stop();
		result = fetch(app, StoreWifi.BSSID);
		assertEquals(Boolean.FALSE, result[0]);
		assertEquals("Get Wifi Push Notification Failed.", result[1]);
		// With the server stopped the request itself fails, so there is no body at all.
		assertNull(result[2]);
	}

	/** Store Wi-Fi joined, and the Wi-Fi network connected as ConnectivityManager reports it. */
	private static void joinStoreWifi() {
		StoreWifi.connect();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi NetworkInfo with subtype 0 and available set, as ConnectivityManager
		// will now report it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Runs the task as a host app would and waits for its listener. */
	private static Object[] fetch(Application app, String apId) {
		completed.set(null);
		new GetWifiPushNotificationTask(new GetWifiPushNotificationTask.GetWifiPushNotificationListener() {
			@Override
			public void onGetWifiPushNotificationCompleted(Boolean status, String msg, String body) {
				completed.set(new Object[] {status, msg, body});
			}
		}).execute(app, apId);
		return await();
	}

	/** Waits (at most 10 s) for the task's listener. */
	private static Object[] await() {
		// Blocks until the callback has filled the slot.
		AppTestSupport.await(() -> completed.get() != null);
		return completed.get();
	}
}
