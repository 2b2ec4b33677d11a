/*
 * Checks how the push token reaches the device prefs and the stub server's device record. Each
 * test starts from a new process signed up with an empty token and with the first start done. It
 * then drives SystemUtil.doGcmRegist, the AlarmReceiver broadcast or the package-replaced
 * broadcast, and runs any RegistrationIntentService the app starts. The
 * SETTINGS_GENERAL_NOTIFICATION flag in the user prefs decides whether the alarm sends a token and
 * whether an update registers again.
 */
package jp.talsafen.famimawifi;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.newProcess;
import static jp.talsafen.famimawifi.AppTestSupport.runStartedRegistration;
import static jp.talsafen.famimawifi.AppTestSupport.signedUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import stub.server.StubServer;

/** A4: the push token from the push host stand-in, stored and sent to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private String userId;

	@Before
	public void signedUpWithoutToken() throws Exception {
		server = newProcess();
		// An empty token with startedBefore true stores an empty pre_token, so any non-empty token
		// later differs from the last one sent.
		userId = signedUp(server, "", true);
	}

	@Test
	public void registrationStoresAndSendsTheToken() throws Exception {
		SystemUtil.doGcmRegist(app);
		runStartedRegistration();
		// The expected token is fetched the same way registration gets it: from InstanceID with
		// the app's sender id and the GCM scope.
		String token = InstanceID.getInstance(app).getToken(ConfigUtil.getSenderID(app), "GCM", null);
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
		// The server side is confirmed by waiting for the device record's regId to match.
		await(() -> token.equals(server.mfsUser(userId).optString("regId")));
	}

	@Test
	public void theAlarmSendsOnlyAChangedTokenWhileNotificationsAreOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "token-2").commit();
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false).commit();
		// With notifications off, this alarm is expected to send nothing.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true).commit();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		// pre_token becoming token-2 marks the send as done.
		await(() -> "token-2".equals(preToken()));
		assertEquals("token-2", server.mfsUser(userId).getString("regId"));
		// A third alarm with an unchanged token sends nothing, so across all three alarms the stub
		// server saw exactly one PUT to devices.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("PUT mfs.apcc4m.example /v1/devices")).count());
		// None of the alarms started a registration service either.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void anAppUpdateRegistersAgainOnlyWhileNotificationsAreOn() throws Exception {
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false).commit();
		// The broadcast is limited to this package, so only the app's own receiver gets it.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		// runStartedRegistration fails unless the second broadcast started
		// RegistrationIntentService.
		runStartedRegistration();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("token", "").isEmpty());
	}

	/**
	 * Reads the last sent token as stored in the user prefs.
	 */
	private String preToken() {
		return app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).getString(FMConst.PRE_TOKEN, null);
	}
}
