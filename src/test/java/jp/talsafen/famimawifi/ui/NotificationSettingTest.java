package jp.talsafen.famimawifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Switch;

import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
		MainActivity activity = startLoggedIn().get();

		NotificationSettingFragment page = openNotificationSettings(activity);
		assertTrue(wifiSwitch(page).isChecked());
		assertTrue(generalSwitch(page).isChecked());
		wifiSwitch(page).performClick();
		generalSwitch(page).performClick();
		waitFor(() -> "".equals(defaults.getString("token", null)));
		assertFalse(token.equals(InstanceID.getInstance(app).getToken(ConfigUtil.getSenderID(app), "GCM", null)));

		pressBack(activity);
		pressBack(activity);
		page = openNotificationSettings(activity);
		assertFalse(wifiSwitch(page).isChecked());
		assertFalse(generalSwitch(page).isChecked());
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
		ActivityController<MainActivity> main = startLoggedIn();
		StoreWifi.connect();
		NotificationSettingFragment page = openNotificationSettings(main.get());

		wifiSwitch(page).performClick();
		main.pause().stop().restart().resume(); // back from the background: BaseActivity.onResume
		CountDownLatch queuedBefore = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queuedBefore::countDown); // after any fetch queued so far
		assertTrue(queuedBefore.await(10, TimeUnit.SECONDS));
		assertEquals(0, fetches(server));

		wifiSwitch(page).performClick();
		main.pause().stop().restart().resume();
		waitFor(() -> fetches(server) == 1);
	}

	private static long fetches(StubServer server) {
		return server.requests().stream().filter(r -> r.contains("/v1/wifi_notifications?")).count();
	}

	/** MainActivity after sign-up ("login" stored as AgreementDialogFragment does), splash closed. */
	static ActivityController<MainActivity> startLoggedIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences(FMConst.USER, 0).edit()
				.putBoolean("login", true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> main.get().fm.findFragmentByTag(FMWelcomeFragment.class.getSimpleName()) == null);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission request
		return main;
	}

	private static NotificationSettingFragment openNotificationSettings(MainActivity activity) {
		return (NotificationSettingFragment) openSettingsRow(activity, R.id.notification_setting_layout);
	}

	/** The top screen's settings button, then a row of the settings menu; returns the page it opens. */
	static Fragment openSettingsRow(MainActivity activity, int row) {
		activity.findViewById(R.id.home_setting_imag).performClick();
		ShadowLooper.idleMainLooper();
		activity.fm.findFragmentByTag("settingFragment").getView().findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
		return activity.fm.findFragmentById(android.R.id.content);
	}

	private static Switch wifiSwitch(NotificationSettingFragment page) {
		return (Switch) page.getView().findViewById(R.id.wifi_push_switch);
	}

	private static Switch generalSwitch(NotificationSettingFragment page) {
		return (Switch) page.getView().findViewById(R.id.general_notification_switch);
	}

	static void pressBack(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper (and lets real threads work) until the condition holds, up to 10 s. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
