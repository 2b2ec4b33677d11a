/*
 * Checks the Wi-Fi push path against the stub server. A signed-up user joins the store network
 * through StoreWifi, and the app fetches the pushes for the connected access point. It shows them
 * as a dialog or a status-bar notification and reports receipt and opening back with the
 * notification id and BSSID. The first test drives MainActivity and follows the dialog into the
 * detail screen. The second calls NetWorkStatusBroadcastReceiver.onReceive directly to step
 * through network changes and the notification switch held in the FMConst.USER preferences.
 */
package jp.talsafen.famimawifi;

import static jp.talsafen.famimawifi.AppTestSupport.app;
import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.nextStarted;
import static jp.talsafen.famimawifi.AppTestSupport.signedUp;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static jp.talsafen.famimawifi.AppTestSupport.wifiFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.ui.MainActivity;
import jp.talsafen.famimawifi.ui.NotificationDialogActivity;
import jp.talsafen.famimawifi.ui.PushDetailActivity;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WifiPushTest {

	@Test
	public void onTheStoreWifiThePushesOfItsAccessPointAreShownAndReportedWithItsBssid() throws Exception {
		StubServer server = signedUp();
		StoreWifi.connect();
		// Only this push is for the connected BSSID, so it must be the one the dialog shows and
		// the one both reports name.
		StubServer.Notification here = server.addWifiNotification(StoreWifi.BSSID, "Welcome", "Fresh bread now", "Welcome to the store");
		// A push for another access point, which the fetch for StoreWifi.BSSID must leave out.
		server.addWifiNotification("66:77:88:99:aa:bb", "Elsewhere", "Other store", "Not here");
		// No broadcast is sent in this test; the fetch and the dialog are expected to follow from
		// MainActivity's setup alone.
		Robolectric.buildActivity(MainActivity.class).setup();

		// nextStarted gives the intent the app started for the dialog, and building the activity
		// from it shows the view the user would see.
		ActivityController<NotificationDialogActivity> dialog = Robolectric.buildActivity(
				NotificationDialogActivity.class, nextStarted(NotificationDialogActivity.class)).setup();
		assertEquals("Welcome to the store", text(dialog.get(), R.id.notification_dialog_content_text));
		// Pressing show starts the detail screen, and setting that up is expected to send the
		// opened report.
		dialog.get().findViewById(R.id.notification_dialog_show_btn).performClick();
		Intent detail = shadowOf(dialog.get()).getNextStartedActivity();
		Robolectric.buildActivity(PushDetailActivity.class, detail).setup();
		// The reports reach the server asynchronously, so the test waits until exactly one
		// received and one opened report have arrived.
		await(() -> server.wifiReceived().size() == 1 && server.wifiOpened().size() == 1);
		// Both reports must carry the stub's id for the matching push and the connected BSSID as
		// apId.
		for (JSONObject report : new JSONObject[] {server.wifiReceived().get(0), server.wifiOpened().get(0)}) {
			assertEquals(here.id, report.optString("notificationId"));
			assertEquals(StoreWifi.BSSID, report.optString("apId"));
		}
	}

	/** Another SSID or the switch off: nothing is fetched. A push already held is not shown again. */
	@Test
	public void onlyTheSwitchedOnStoreWifiFetchesAndOnlyNewPushesAreShown() throws Exception {
		StubServer server = signedUp();
		server.addWifiNotification(StoreWifi.BSSID, "Welcome", "Fresh bread now", "Welcome to the store");
		NetWorkStatusBroadcastReceiver network = new NetWorkStatusBroadcastReceiver();
		Intent change = new Intent(app(), NetWorkStatusBroadcastReceiver.class);
		SharedPreferences settings = app().getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE);

		// The SSID is in quotes, as Android reports named networks, and the 192.168 address marks
		// a home network.
		StoreWifi.connect("\"Home-AP\"", new byte[] {(byte) 192, (byte) 168, 0, 5});
		// Each onReceive call stands for one network-change broadcast and reads the state set just
		// before it.
		network.onReceive(app(), change);
		StoreWifi.connect();
		// commit writes the switch synchronously, so the receiver called next already sees it off.
		settings.edit().putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, false).commit();
		network.onReceive(app(), change);
		settings.edit().putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, true).commit();
		// Store Wi-Fi with the switch on: this is the first of the two counted fetches, and it
		// shows the held push in a dialog.
		network.onReceive(app(), change);
		// Expects the dialog started for the first push, so the later assertNull covers only the
		// fourth broadcast.
		nextStarted(NotificationDialogActivity.class);

		// While that dialog is open a new push goes to the status bar; the held one is not shown.
		server.addWifiNotification(StoreWifi.BSSID, "Lunch", "Bento 20% off", "Lunch time");
		network.onReceive(app(), change);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted after onReceive returns, hence the wait for exactly one.
		await(() -> shadowOf(manager).size() == 1);
		assertEquals("Lunch time", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Four broadcasts, two fetches: the home network and the switched-off call fetched
		// nothing.
		assertEquals(2, wifiFetches(server));
	}
}
