/*
 * Tests the notification settings page opened from a settings row of a logged-in MainActivity. The
 * first test stores a push token, switches both switches off, checks that the stored token becomes
 * "" and that InstanceID hands out a different token, then reopens the page to see both switches
 * still off, and finally switches general back on, which starts RegistrationIntentService. The
 * second test shows that the Wi-Fi switch decides whether returning from the background fetches
 * from the server.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.back;
import static jp.talsafen.famimawifi.AppTestSupport.openSettingsRow;
import static jp.talsafen.famimawifi.AppTestSupport.startLoggedIn;
import static jp.talsafen.famimawifi.AppTestSupport.wifiFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.RegistrationIntentService;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void switchesOffAreKeptAndDeleteThePushTokenAndOnRegistersAgain() throws Exception {
		StubServer.start().reset();
		// Registered for push at sign-up, as RegistrationIntentService stores it.
		String token = InstanceID.getInstance(app).getToken(ConfigUtil.getSenderID(app), "GCM", null);
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
		defaults.edit().putString("token", token).commit();
		MainActivity activity = startLoggedIn(true).get();

		NotificationSettingFragment page = openNotificationSettings(activity);
		assertTrue(wifiSwitch(page).isChecked());
		assertTrue(generalSwitch(page).isChecked());
		wifiSwitch(page).performClick();
		generalSwitch(page).performClick();
		// Switching off writes an empty string rather than removing the key, so the wait compares
		// with "" and not with null.
		await(() -> "".equals(defaults.getString("token", null)));
		// Getting a token again now yields a different value, which shows that the old token was
		// deleted.
		assertFalse(token.equals(InstanceID.getInstance(app).getToken(ConfigUtil.getSenderID(app), "GCM", null)));

		// Backing out twice and opening the row again builds a new fragment, which has to read
		// both switch states back from storage.
		back(activity);
		back(activity);
		page = openNotificationSettings(activity);
		assertFalse(wifiSwitch(page).isChecked());
		assertFalse(generalSwitch(page).isChecked());
		// Clearing earlier starts makes the next started service the one caused by this click.
		shadowOf(app).clearStartedServices();
		generalSwitch(page).performClick();
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(app.getSharedPreferences(FMConst.USER, 0).getBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false));
	}

	@Test
	public void wifiPushFetchRunsOnlyWhileTheWifiSwitchIsOn() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		ActivityController<MainActivity> main = startLoggedIn(true);
		// Brings up the store Wi-Fi, so a resume with the switch on has something to fetch.
		StoreWifi.connect();
		NotificationSettingFragment page = openNotificationSettings(main.get());

		wifiSwitch(page).performClick();
		// Stopping and restarting the activity goes through BaseActivity.onResume, where the fetch
		// is queued.
		main.pause().stop().restart().resume(); // back from the background: BaseActivity.onResume
		CountDownLatch queuedBefore = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one by one in order, so once this countdown runs, every
		// fetch queued before it has finished; without the wait a zero count could pass only
		// because a fetch had not run yet.
		AsyncTask.SERIAL_EXECUTOR.execute(queuedBefore::countDown); // after any fetch queued so far
		assertTrue(queuedBefore.await(10, TimeUnit.SECONDS));
		assertEquals(0, wifiFetches(server));

		wifiSwitch(page).performClick();
		main.pause().stop().restart().resume();
		// With the switch back on, the same return from the background fetches exactly once.
		await(() -> wifiFetches(server) == 1);
	}

	private static NotificationSettingFragment openNotificationSettings(MainActivity activity) {
		return (NotificationSettingFragment) openSettingsRow(activity, R.id.notification_setting_layout);
	}

	private static Switch wifiSwitch(NotificationSettingFragment page) {
		return (Switch) page.getView().findViewById(R.id.wifi_push_switch);
	}

	private static Switch generalSwitch(NotificationSettingFragment page) {
		return (Switch) page.getView().findViewById(R.id.general_notification_switch);
	}
}
