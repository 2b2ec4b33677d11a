/*
 * Tests what MainActivity does at startup for a user who signed up earlier: checking the user on
 * the server, sending a changed push token, counting unread history, scheduling a daily alarm and
 * uploading stored error rows. Other tests cover an unknown user being registered again, an
 * unchanged token or push turned off, error rows from Wi-Fi checks uploaded once the network
 * broadcast arrives, and the error table keeping its newest 100 rows until the server takes them.
 * The @Before method runs first, leaving the server, the user id and a new token that has not been
 * sent.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.errorRows;
import static jp.talsafen.famimawifi.AppTestSupport.newProcess;
import static jp.talsafen.famimawifi.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.renriza.apcc4m.sdk.common.UserRegConst;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.AlarmReceiver;
import jp.talsafen.famimawifi.NetWorkStatusBroadcastReceiver;
import jp.talsafen.famimawifi.AppTestSupport;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.bean.ErrorInfo;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.task.UploadErrorInfoTask;
import jp.talsafen.famimawifi.util.SystemUtil;
import stub.server.StubServer;

/** A3: the start of a signed-up user; A21: the error rows' upload. */
@RunWith(RobolectricTestRunner.class)
public class ReturningStartTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	/**
	 * The id given at sign-up; the server is replaced in the last test after it is stopped.
	 */
	private String userId;

	/** Past sign-up with push on; the push host has since handed out a new token. */
	@Before
	public void signedUp() throws Exception {
		server = newProcess();
		// Signed up with push on and "token-1" sent; the new token is then put under "token" in
		// the default preferences.
		userId = AppTestSupport.signedUp(server, "token-1", true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "token-2").commit();
	}

	@Test
	public void theStartChecksTheUserSendsTheNewTokenCountsUnreadAndUploadsErrors() throws Exception {
		// Three history rows, two unread, so the badge must show "2".
		history("1", "0");
		history("2", "1");
		history("3", "0");
		ErrorInfo error = new ErrorInfo();
		error.setErrorNumber("E0003");
		FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(app).insertErrorInfo(error);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// PRE_TOKEN in the user preferences holds the last token sent; it changes only after the
		// send, which also sets the server's regId.
		await(() -> "token-2".equals(user().getString(FMConst.PRE_TOKEN, null)));
		assertEquals("token-2", server.mfsUser(userId).getString("regId"));
		assertTrue(server.requests().contains("GET mfs.apcc4m.example /v1/users/" + userId));
		TextView badge = (TextView) activity.findViewById(R.id.new_push_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		// The next scheduled alarm repeats once a day and fires AlarmReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The stored error row is uploaded and removed from the table.
		await(() -> errorRows().isEmpty());
		assertEquals("E0003", server.errorLogs().get(0).getString("errorNo"));
	}

	@Test
	public void anUnknownUserIsRegisteredAgain() throws Exception {
		// A user id the server does not know makes startup register a new user, with a new id, the
		// new token and the dob string below.
		UserRegUtil.setUserID(app, "apc-unknown");
		Robolectric.buildActivity(MainActivity.class).setup();

		await(() -> !"apc-unknown".equals(UserRegUtil.getUserID(app)) && server.mstAppUser(UserRegUtil.getUserID(app)) != null);
		JSONObject user = server.mfsUser(UserRegUtil.getUserID(app));
		assertEquals("token-2", user.getString("regId"));
		assertEquals("19200101", user.getString("dob"));
		assertEquals("token-2", user().getString(FMConst.PRE_TOKEN, null));
	}

	@Test
	public void anUnchangedTokenIsNotSentAndPushOffSkipsTheCheck() throws Exception {
		// The stored token already matches, so no device request should follow the user check.
		user().edit().putString(FMConst.PRE_TOKEN, "token-2").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> server.requests().contains("GET mfs.apcc4m.example /v1/users/" + userId));
		// Waits one more second so that a late device request would still be seen.
		long settled = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > settled);
		assertFalse(server.requests().toString().contains("/v1/devices"));

		newProcess();
		// With general notifications off, startup makes no user check at all.
		user().edit().putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false).commit();
		MainActivity activity = startMain().get();
		assertFalse(server.requests().toString().contains("/v1/users"));
	}

	/** A21 */
	@Test
	public void theWifiChecksErrorsReachTheServerWhenTheNetworkComesBack() throws Exception {
		MainActivity activity = startMain().get();
		// A tap on the Wi-Fi row while on another network records E0004, then a tap on the store
		// network records E0005 with its BSSID; the uploads keep that order.
		StoreWifi.connect("Other_Wi-Fi", new byte[] {10, 0, 1, 5});
		activity.findViewById(R.id.wifi_layout).performClick();
		StoreWifi.connect(FMConst.FAMIMA_WIFI_SSID, new byte[] {(byte) 192, (byte) 168, 1, 5});
		activity.findViewById(R.id.wifi_layout).performClick();

		// An explicit broadcast to the network status receiver starts the upload.
		activity.sendBroadcast(new Intent(activity, NetWorkStatusBroadcastReceiver.class));
		await(() -> server.errorLogs().size() == 2);
		assertEquals("E0004", server.errorLogs().get(0).getString("errorNo"));
		assertEquals("E0005", server.errorLogs().get(1).getString("errorNo"));
		assertEquals(StoreWifi.BSSID, server.errorLogs().get(1).getString("bssid"));
		assertEquals(userId, server.errorLogs().get(1).getString("userId"));
		await(() -> errorRows().isEmpty());
	}

	/** A21: the table keeps the newest 100 rows, and only an accepted upload empties it. */
	@Test
	public void theNewest100RowsAreKeptAndLeaveOnlyWhenTheServerTakesThem() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Five location checks with every provider off, then 100 Wi-Fi checks with Wi-Fi off,
		// write 105 rows; only 100 remain and none is E0001, so the first five written were
		// dropped.
		for (int i = 0; i < 5; i++) {
			SystemUtil.isLocServiceEnable(app);
		}
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		for (int i = 0; i < 100; i++) {
			SystemUtil.isWifiEnabled(app);
		}
		assertEquals(100, errorRows().size());
		assertFalse(errorRows().contains("E0001"));

		// With the user preferences cleared there is no user id, so the upload leaves all rows in
		// place.
		app.getSharedPreferences(UserRegConst.USR_SHARE_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		// Waits up to 30 seconds for the task to finish before counting.
		new UploadErrorInfoTask().execute(app).get(30, TimeUnit.SECONDS);
		assertEquals(100, errorRows().size());
		UserRegUtil.setUserID(app, userId);
		// The user id is back, but with the server stopped the upload fails and the rows stay.
		server.stop();
		new UploadErrorInfoTask().execute(app).get(30, TimeUnit.SECONDS);
		assertEquals(100, errorRows().size());
		// A new server accepts all 100 rows, and only then is the table empty.
		server = StubServer.start();
		new UploadErrorInfoTask().execute(app).get(30, TimeUnit.SECONDS);
		assertEquals(100, server.errorLogs().size());
		assertTrue(errorRows().isEmpty());
	}

	private SharedPreferences user() {
		return app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE);
	}

	/** A row of push_history_list, as a refresh stores it. */
	private void history(String id, String readFlag) {
		PushInfo push = new PushInfo();
		push.setNotification_id(id);
		push.setPush_content_type("N");
		push.setPush_title("title " + id);
		push.setValid_flag("0");
		push.setRead_flag(readFlag);
		// The id is appended as the seconds digit, so ids 1 to 3 give distinct times in that
		// order.
		push.setPush_time("2025/04/01 10:00:0" + id);
		push.setUpdate_time("2025/04/01 10:00:0" + id);
		FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(app).insertPushHistory(push);
	}
}
