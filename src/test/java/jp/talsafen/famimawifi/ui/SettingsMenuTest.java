package jp.talsafen.famimawifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import stub.server.StubServer;

/** A15: the settings menu opened from the main screen's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	private static final String EMAIL = "hanako@example.jp", PASSWORD = "hana1234";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private MainActivity activity;
	private SettingsFragment settings;

	/** Past sign-up (push "no"), a member logged in, on the store Wi-Fi, the settings open. */
	@Before
	public void setUp() {
		server = StubServer.start();
		server.reset();
		server.addMember(EMAIL, PASSWORD, false).token = "token-1";
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit().putBoolean("login", true)
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false)
				.putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, false).commit();
		ConfigUtil.saveFmLoginToken(app, "token-1");
		storeLogin(EMAIL, PASSWORD, "0", System.currentTimeMillis());
		StoreWifi.connect();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.fm.findFragmentByTag(FMWelcomeFragment.class.getSimpleName()) == null);
		activity.findViewById(R.id.home_setting_imag).performClick();
		waitFor(() -> activity.fm.findFragmentByTag("settingFragment") != null
				&& activity.fm.findFragmentByTag("settingFragment").isVisible());
		settings = (SettingsFragment) activity.fm.findFragmentByTag("settingFragment");
	}

	@Test
	public void wifiRowShowsTheMemberId() {
		click(R.id.wifi_layout);
		waitFor(() -> top() instanceof ShowFamimaWifiUserIdFragment);
		assertEquals(EMAIL, ((TextView) top().getView().findViewById(R.id.show_email_text)).getText().toString());
	}

	@Test
	public void eachRowOpensItsScreen() {
		assertOpens(R.id.rule_layout, AvailableRulesFragment.class);
		assertOpens(R.id.notification_setting_layout, NotificationSettingFragment.class);
		assertOpens(R.id.feedback_layout, FeedBackFragment.class);
		assertOpens(R.id.privacy_policy_layout, PrivacyPolicyFragment.class);
	}

	@Test
	public void eachFailedCheckShowsItsDialog() {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertCheck(R.string.MSG_W_036, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		StoreWifi.connect();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		assertCheck(R.string.MSG_W_037, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		assertCheck(R.string.MSG_W_042, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		StoreWifi.connect();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertCheck(R.string.MSG_W_038, Settings.ACTION_WIFI_SETTINGS);
		StoreWifi.connect("Other_Wi-Fi", new byte[] {10, 0, 1, 5});
		assertCheck(R.string.MSG_W_039, Settings.ACTION_WIFI_SETTINGS);
		StoreWifi.connect(FMConst.FAMIMA_WIFI_SSID, new byte[] {(byte) 192, (byte) 168, 1, 5});
		assertCheck(R.string.MSG_W_040, Settings.ACTION_WIFI_SETTINGS);
		assertFalse(server.requests().toString().contains("redir.storenet.example"));
	}

	@Test
	public void theStoredLoginChoosesTheLoginScreen() {
		storeLogin("", "", "0", 0);
		click(R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_I_000), message(waitForDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen();

		storeLogin(EMAIL, "", "0", 0);
		click(R.id.wifi_layout);
		assertLoginScreen();

		storeLogin(EMAIL, PASSWORD, "1", System.currentTimeMillis() - FMConst.FAKE_OVERDUE - 1000);
		click(R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_W_003), message(waitForDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen();

		server.setAccessPointKey(null);
		click(R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_W_004), message(waitForDialog()));
		assertTrue(top() instanceof SettingsFragment);
	}

	/** Taps the Wi-Fi row with a failing check: its dialog, whose button opens that settings screen. */
	private void assertCheck(int message, String action) {
		click(R.id.wifi_layout);
		assertEquals(activity.getString(message), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
	}

	private void assertOpens(int row, Class<? extends Fragment> screen) {
		click(row);
		waitFor(() -> screen.isInstance(top()));
		activity.fm.popBackStackImmediate();
	}

	private void assertLoginScreen() {
		waitFor(() -> top() instanceof UserInfoDialogFragment);
		activity.fm.popBackStackImmediate();
	}

	private void storeLogin(String email, String password, String userType, long time) {
		ConfigUtil.saveFmLoginInfo(app, email, password);
		ConfigUtil.saveFmUserType(app, userType);
		ConfigUtil.saveFmLoginTime(app, time);
	}

	private void click(int row) {
		settings.getView().findViewById(row).performClick();
	}

	/** The fragment added last and still shown. */
	private Fragment top() {
		List<Fragment> fragments = activity.fm.getFragments();
		for (int i = fragments == null ? -1 : fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) != null && fragments.get(i).isVisible()) {
				return fragments.get(i);
			}
		}
		return null;
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.confirm_dialog_text)).getText().toString();
	}

	/** The newest dialog once it is showing and is not the progress dialog. */
	private static Dialog waitForDialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof LoadingProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	private static void waitFor(Callable<Boolean> condition) {
		try {
			for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
