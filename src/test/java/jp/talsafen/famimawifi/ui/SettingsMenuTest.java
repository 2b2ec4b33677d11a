/*
 * Drives the settings menu against the stub server. setUp stores a logged-in member, starts
 * MainActivity on the store Wi-Fi and opens SettingsFragment, and every test taps rows through
 * click, which looks them up in that fragment's view. Navigation rows are checked by pushing each
 * screen and popping it again, so the next tap lands on the menu. The Wi-Fi row is checked twice:
 * against device state (location, permissions, Wi-Fi), where each failure ends in a dialog whose
 * button starts a system settings screen, and against the stored login, which picks the login
 * screen or a warning.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.assertLoginScreen;
import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.message;
import static jp.talsafen.famimawifi.AppTestSupport.openSettings;
import static jp.talsafen.famimawifi.AppTestSupport.startOnStoreWifi;
import static jp.talsafen.famimawifi.AppTestSupport.storeLogin;
import static jp.talsafen.famimawifi.AppTestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.common.FMConst;
import stub.server.StubServer;

/** A15: the settings menu opened from the main screen's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	/**
	 * The same three values go into the server's member and the app's stored login, so the two
	 * agree when a test starts.
	 */
	private static final String EMAIL = "hanako@example.jp", PASSWORD = "hana1234", TOKEN = "token-1";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private MainActivity activity;
	private SettingsFragment settings;

	/** Past sign-up (push "no"), a member logged in, on the store Wi-Fi, the settings open. */
	@Before
	public void setUp() {
		server = StubServer.start();
		server.reset();
		server.addMember(EMAIL, PASSWORD, false).token = TOKEN;
		// The flag "0" and a current timestamp make the stored login not overdue; the last test
		// turns it overdue with "1" and a time older than FAKE_OVERDUE.
		storeLogin(TOKEN, EMAIL, PASSWORD, "0", System.currentTimeMillis());
		activity = startOnStoreWifi(false).get();
		// The fragment is kept in a field because click finds every row inside this fragment's
		// view, not the activity's.
		settings = (SettingsFragment) openSettings(activity);
	}

	@Test
	public void wifiRowShowsTheMemberId() {
		click(R.id.wifi_layout);
		// The tap does not put the new fragment on top in the same step, so the test waits for it
		// before reading its email field.
		await(() -> top(activity) instanceof ShowFamimaWifiUserIdFragment);
		assertEquals(EMAIL, ((TextView) top(activity).getView().findViewById(R.id.show_email_text)).getText().toString());
	}

	@Test
	public void eachRowOpensItsScreen() {
		// assertOpens pops each screen before returning, so these four rows can be checked in any
		// order.
		assertOpens(R.id.rule_layout, AvailableRulesFragment.class);
		assertOpens(R.id.notification_setting_layout, NotificationSettingFragment.class);
		assertOpens(R.id.feedback_layout, FeedBackFragment.class);
		assertOpens(R.id.privacy_policy_layout, PrivacyPolicyFragment.class);
	}

	@Test
	public void eachFailedCheckShowsItsDialog() {
		// With both the GPS and network providers off, the location check fails first and its
		// dialog leads to the location settings.
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertCheck(R.string.MSG_W_036, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The next case expects another dialog, so the location failure must no longer apply after
		// this call; the providers are not re-enabled here.
		StoreWifi.connect();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		assertCheck(R.string.MSG_W_037, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Granting only the coarse permission still fails, with a different message (MSG_W_042)
		// but the same app-details settings action as denying both.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		assertCheck(R.string.MSG_W_042, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		StoreWifi.connect();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertCheck(R.string.MSG_W_038, Settings.ACTION_WIFI_SETTINGS);
		// A network under another SSID fails the SSID check, which leads to the Wi-Fi settings.
		StoreWifi.connect("Other_Wi-Fi", new byte[] {10, 0, 1, 5});
		assertCheck(R.string.MSG_W_039, Settings.ACTION_WIFI_SETTINGS);
		// The store SSID with this address still fails, with MSG_W_040 instead of MSG_W_039.
		StoreWifi.connect(FMConst.FAMIMA_WIFI_SSID, new byte[] {(byte) 192, (byte) 168, 1, 5});
		assertCheck(R.string.MSG_W_040, Settings.ACTION_WIFI_SETTINGS);
		// None of the failing checks may reach the redirect host, so each check ends the flow
		// before any portal request.
		assertFalse(server.requests().toString().contains("redir.storenet.example"));
	}

	@Test
	public void theStoredLoginChoosesTheLoginScreen() {
		// Empty email and password give the MSG_I_000 dialog; its confirm button then opens the
		// login screen.
		storeLogin(TOKEN, "", "", "0", 0);
		click(R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_I_000), message());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen(activity);

		// An email without a password goes straight to the login screen, with no dialog to
		// dismiss.
		storeLogin(TOKEN, EMAIL, "", "0", 0);
		click(R.id.wifi_layout);
		assertLoginScreen(activity);

		// Flag "1" with a timestamp 1000 ms older than now minus FAKE_OVERDUE is the overdue case:
		// MSG_W_003, then the login screen.
		storeLogin(TOKEN, EMAIL, PASSWORD, "1", System.currentTimeMillis() - FMConst.FAKE_OVERDUE - 1000);
		click(R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_W_003), message());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen(activity);

		// With no access point key from the server, the tap ends in MSG_W_004 and the menu stays
		// on top instead of opening the login screen.
		server.setAccessPointKey(null);
		click(R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_W_004), message());
		assertTrue(top(activity) instanceof SettingsFragment);
	}

	/** Taps the Wi-Fi row with a failing check: its dialog, whose button opens that settings screen. */
	private void assertCheck(int message, String action) {
		click(R.id.wifi_layout);
		assertEquals(activity.getString(message), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees only the
		// activity started by this confirm tap.
		assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
	}

	private void assertOpens(int row, Class<? extends Fragment> screen) {
		click(row);
		await(() -> screen.isInstance(top(activity)));
		// Popping at once returns to the menu before the next click looks for a row in the
		// settings view.
		activity.fm.popBackStackImmediate();
	}

	private void click(int row) {
		settings.getView().findViewById(row).performClick();
	}
}
