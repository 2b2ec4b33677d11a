/*
 * Drives the Wi-Fi tile's easy login on the main screen against the stub server. setUp adds a
 * member, stores the matching login and starts MainActivity on the store Wi-Fi, keeping member so
 * tests can flip its flags between attempts. A successful run goes tile tap, welcome dialog,
 * agree, then a result dialog holding use_wifi_connect, with the portal login recorded on the
 * server. Failures are checked by the dialog's message and by errorRows(), whose list must grow by
 * exactly the expected code: the device checks store E0001 to E0005, the server answers E0006 only
 * for some outcomes.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.assertLoginScreen;
import static jp.talsafen.famimawifi.AppTestSupport.dialog;
import static jp.talsafen.famimawifi.AppTestSupport.errorRows;
import static jp.talsafen.famimawifi.AppTestSupport.message;
import static jp.talsafen.famimawifi.AppTestSupport.startOnStoreWifi;
import static jp.talsafen.famimawifi.AppTestSupport.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;
import stub.server.StubServer;
import stub.server.StubServer.Member;

/** A9: the main screen's Wi-Fi easy login against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WifiEasyLoginTest {

	/**
	 * The same values go into the server's member and the stored login; giving the member another
	 * token is how a test simulates a login on another device.
	 */
	private static final String EMAIL = "hanako@example.jp", PASSWORD = "hana1234", TOKEN = "token-1";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private Member member;
	private MainActivity activity;

	/** Past sign-up (push "no"), a member logged in, on the store Wi-Fi. */
	@Before
	public void setUp() {
		server = StubServer.start();
		server.reset();
		member = server.addMember(EMAIL, PASSWORD, false);
		member.token = TOKEN;
		storeLogin(TOKEN, EMAIL, PASSWORD, "0", System.currentTimeMillis());
		activity = startOnStoreWifi(false).get();
	}

	@Test
	public void memberGetsOntoTheInternet() throws Exception {
		// Finding use_wifi_connect in the final dialog marks the success path.
		assertNotNull(easyLogin().findViewById(R.id.use_wifi_connect));
		JSONObject portal = server.portalLogins().get(0);
		assertEquals(EMAIL, portal.getString("user"));
		assertEquals(PASSWORD, portal.getString("passwd"));
		assertTrue(portal.getBoolean("ok"));
	}

	@Test
	public void anAccessPointKeyWithCapitalsIsKept() {
		// A key with capitals still ends in the success dialog, so the key is used as given.
		server.setAccessPointKey("K63Zc");
		assertNotNull(easyLogin().findViewById(R.id.use_wifi_connect));
	}

	@Test
	public void expiredTokenLogsInAgainAndAsksAgain() {
		// On an expired token the app logs in again and retries, ending in the success dialog.
		member.tokenExpired = true;
		assertNotNull(easyLogin().findViewById(R.id.use_wifi_connect));
		// The stored token must equal whatever token the member holds after the re-login, and only
		// one portal login is made.
		assertEquals(member.token, ConfigUtil.getFmLoginToken(app));
		assertEquals(1, server.portalLogins().size());
	}

	@Test
	public void eachFailedCheckShowsItsDialogAndStoresItsError() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Each device check has its own code: location E0001, permission E0002, Wi-Fi off E0003,
		// other SSID E0004, store SSID with a rejected address E0005.
		assertCheck(R.string.MSG_W_036, "E0001", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		StoreWifi.connect();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		assertCheck(R.string.MSG_W_037, "E0002", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Coarse-only permission gives a different message but the same E0002 code as denying
		// both.
		assertCheck(R.string.MSG_W_042, "E0002", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		StoreWifi.connect();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertCheck(R.string.MSG_W_038, "E0003", Settings.ACTION_WIFI_SETTINGS);
		StoreWifi.connect("Other_Wi-Fi", new byte[] {10, 0, 1, 5});
		assertCheck(R.string.MSG_W_039, "E0004", Settings.ACTION_WIFI_SETTINGS);
		StoreWifi.connect(FMConst.FAMIMA_WIFI_SSID, new byte[] {(byte) 192, (byte) 168, 1, 5});
		assertCheck(R.string.MSG_W_040, "E0005", Settings.ACTION_WIFI_SETTINGS);
		assertFalse(server.requests().toString().contains("redir.storenet.example"));
	}

	@Test
	public void withoutAStoredLoginTheLoginScreenOpens() {
		storeLogin(TOKEN, EMAIL, PASSWORD, "0", 0);
		// Clearing email and password after storeLogin gives the MSG_I_000 case without changing
		// the stored token.
		ConfigUtil.saveFmLoginInfo(app, "", "");
		click(R.id.wifi_layout);
		assertEquals(text(R.string.MSG_I_000), message());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen(activity);

		// With an email but no password the login screen opens directly, with no dialog.
		ConfigUtil.saveFmLoginInfo(app, EMAIL, "");
		click(R.id.wifi_layout);
		assertLoginScreen(activity);

		storeLogin(TOKEN, EMAIL, PASSWORD, "1", System.currentTimeMillis() - FMConst.FAKE_OVERDUE - 1000);
		click(R.id.wifi_layout);
		assertEquals(text(R.string.MSG_W_003), message());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen(activity);
	}

	@Test
	public void eachServerAnswerEndsInItsDialog() throws Exception {
		// With no access point key from the server the tap ends in MSG_W_004 and stores E0006.
		server.setAccessPointKey(null);
		List<String> errors = errorRows();
		click(R.id.wifi_layout);
		assertEquals(text(R.string.MSG_W_004), message());
		errors.add("E0006");
		assertEquals(errors, errorRows());
		// Dismissed so the dialog does not stay over the next attempt; the key is then restored.
		ShadowDialog.getLatestDialog().dismiss();
		server.setAccessPointKey("k63zc");

		// Each flag is set, checked and cleared before the next, so only one failure applies per
		// attempt.
		member.suspended = true;
		assertServerAnswer(R.string.MSG_W_002, false);
		member.suspended = false;
		member.overdue = true;
		assertServerAnswer(R.string.MSG_W_003, false);
		// The overdue answer also clears the stored password, which is why assertServerAnswer
		// stores the login again each time.
		assertEquals("", ConfigUtil.getFmLoginPassword(app));
		member.overdue = false;
		member.token = "token-2"; // logged in on another device
		assertServerAnswer(R.string.MSG_W_034, true);
		member.token = TOKEN;
		// A connect limit of 0 gives MSG_W_030; setting Integer.MAX_VALUE afterwards lifts the
		// limit for the cases that follow.
		server.setConnectLimit(0);
		assertServerAnswer(R.string.MSG_W_030, true);
		server.setConnectLimit(Integer.MAX_VALUE);
		server.setTopsDown(true);
		assertServerAnswer(R.string.MSG_W_031, true);
		server.setTopsDown(false);
		server.setPortalClosed(true);
		assertServerAnswer(R.string.MSG_W_041, true);
	}

	/** Taps the Wi-Fi tile with a failing check: its dialog, whose button opens that settings
	 *  screen, and its error row. */
	private void assertCheck(int message, String error, String action) throws Exception {
		// The list is read before the tap so the comparison covers only the row this attempt adds.
		List<String> errors = errorRows();
		click(R.id.wifi_layout);
		assertEquals(text(message), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
		errors.add(error);
		assertEquals(errors, errorRows());
	}

	/** Stores the login again and runs the easy login: the dialog it ends in, and an E0006 row
	 *  stored or not. */
	private void assertServerAnswer(int message, boolean storesError) throws Exception {
		// Restores a current, non-overdue login, since an earlier answer may have cleared the
		// password.
		storeLogin(TOKEN, EMAIL, PASSWORD, "0", System.currentTimeMillis());
		List<String> errors = errorRows();
		Dialog dialog = easyLogin();
		assertEquals(text(message), message(dialog));
		// Only some server answers store E0006; suspended and overdue members add no row.
		if (storesError) {
			errors.add("E0006");
		}
		assertEquals(errors, errorRows());
		dialog.dismiss();
	}

	/** Taps the Wi-Fi tile, agrees in the welcome dialog and returns the dialog the login ends in. */
	private Dialog easyLogin() {
		click(R.id.wifi_layout);
		// dialog() is called twice: first for the welcome dialog, then, after agreeing, for the
		// dialog the login ends in.
		Dialog welcome = dialog();
		welcome.findViewById(R.id.use_wifi_agree).performClick();
		return dialog();
	}

	private void click(int id) {
		// Ids are looked up in the activity's views, where the Wi-Fi tile sits on the main screen.
		activity.findViewById(id).performClick();
	}

	private String text(int id) {
		return activity.getString(id);
	}
}
