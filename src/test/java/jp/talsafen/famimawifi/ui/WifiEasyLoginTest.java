package jp.talsafen.famimawifi.ui;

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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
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
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import stub.server.StubServer;
import stub.server.StubServer.Member;

/** A9: the main screen's Wi-Fi easy login against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WifiEasyLoginTest {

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
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit().putBoolean("login", true)
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false)
				.putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, false).commit();
		storeLogin("0", System.currentTimeMillis());
		StoreWifi.connect();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.fm.findFragmentByTag(FMWelcomeFragment.class.getSimpleName()) == null);
	}

	@Test
	public void memberGetsOntoTheInternet() throws Exception {
		assertNotNull(easyLogin().findViewById(R.id.use_wifi_connect));
		JSONObject portal = server.portalLogins().get(0);
		assertEquals(EMAIL, portal.getString("user"));
		assertEquals(PASSWORD, portal.getString("passwd"));
		assertTrue(portal.getBoolean("ok"));
	}

	@Test
	public void expiredTokenLogsInAgainAndAsksAgain() {
		member.tokenExpired = true;
		assertNotNull(easyLogin().findViewById(R.id.use_wifi_connect));
		assertEquals(member.token, ConfigUtil.getFmLoginToken(app));
		assertEquals(1, server.portalLogins().size());
	}

	@Test
	public void eachFailedCheckShowsItsDialogAndStoresItsError() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertCheck(R.string.MSG_W_036, "E0001", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		StoreWifi.connect();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		assertCheck(R.string.MSG_W_037, "E0002", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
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
		storeLogin("0", 0);
		ConfigUtil.saveFmLoginInfo(app, "", "");
		click(R.id.wifi_layout);
		assertEquals(text(R.string.MSG_I_000), message(waitForDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen();

		ConfigUtil.saveFmLoginInfo(app, EMAIL, "");
		click(R.id.wifi_layout);
		assertLoginScreen();

		storeLogin("1", System.currentTimeMillis() - FMConst.FAKE_OVERDUE - 1000);
		click(R.id.wifi_layout);
		assertEquals(text(R.string.MSG_W_003), message(waitForDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertLoginScreen();
	}

	@Test
	public void eachServerAnswerEndsInItsDialog() throws Exception {
		server.setAccessPointKey(null);
		List<String> errors = errors();
		click(R.id.wifi_layout);
		assertEquals(text(R.string.MSG_W_004), message(waitForDialog()));
		errors.add("E0006");
		assertEquals(errors, errors());
		ShadowDialog.getLatestDialog().dismiss();
		server.setAccessPointKey("k63zc");

		member.suspended = true;
		assertServerAnswer(R.string.MSG_W_002, false);
		member.suspended = false;
		member.overdue = true;
		assertServerAnswer(R.string.MSG_W_003, false);
		assertEquals("", ConfigUtil.getFmLoginPassword(app));
		member.overdue = false;
		member.token = "token-2"; // logged in on another device
		assertServerAnswer(R.string.MSG_W_034, true);
		member.token = TOKEN;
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
		List<String> errors = errors();
		click(R.id.wifi_layout);
		assertEquals(text(message), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
		assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
		errors.add(error);
		assertEquals(errors, errors());
	}

	/** Stores the login again and runs the easy login: the dialog it ends in, and an E0006 row
	 *  stored or not. */
	private void assertServerAnswer(int message, boolean storesError) throws Exception {
		storeLogin("0", System.currentTimeMillis());
		List<String> errors = errors();
		Dialog dialog = easyLogin();
		assertEquals(text(message), message(dialog));
		if (storesError) {
			errors.add("E0006");
		}
		assertEquals(errors, errors());
		dialog.dismiss();
	}

	/** Taps the Wi-Fi tile, agrees in the welcome dialog and returns the dialog the login ends in. */
	private Dialog easyLogin() {
		click(R.id.wifi_layout);
		Dialog welcome = waitForDialog();
		welcome.findViewById(R.id.use_wifi_agree).performClick();
		return waitForDialog();
	}

	private void storeLogin(String userType, long time) {
		ConfigUtil.saveFmLoginToken(app, TOKEN);
		ConfigUtil.saveFmLoginInfo(app, EMAIL, PASSWORD);
		ConfigUtil.saveFmUserType(app, userType);
		ConfigUtil.saveFmLoginTime(app, time);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void assertLoginScreen() {
		waitFor(() -> activity.fm.findFragmentByTag(FMConst.UserInfo_Dialog) != null
				&& activity.fm.findFragmentByTag(FMConst.UserInfo_Dialog).isVisible());
		activity.fm.popBackStackImmediate();
	}

	/** The stored error rows' numbers, oldest first. */
	private List<String> errors() throws Exception {
		List<String> out = new ArrayList<>();
		String rows = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(app).getErrorInfo(0);
		JSONArray errors = rows.isEmpty() ? new JSONArray() : new JSONObject(rows).getJSONArray("errorLogs");
		for (int i = 0; i < errors.length(); i++) {
			out.add(errors.getJSONObject(i).getString("errorNo"));
		}
		return out;
	}

	private String text(int id) {
		return activity.getString(id);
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
				ShadowLooper.idleMainLooper();
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
