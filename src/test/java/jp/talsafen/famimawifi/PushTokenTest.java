package jp.talsafen.famimawifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.ImageLoader;
import jp.talsafen.famimawifi.util.BusinessUtil;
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
		userId = signedUp(server, "");
	}

	@Test
	public void registrationStoresAndSendsTheToken() throws Exception {
		SystemUtil.doGcmRegist(app);
		runStartedRegistration();
		String token = InstanceID.getInstance(app).getToken(ConfigUtil.getSenderID(app), "GCM", null);
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
		await(() -> token.equals(server.mfsUser(userId).optString("regId")));
	}

	@Test
	public void theAlarmSendsOnlyAChangedTokenWhileNotificationsAreOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "token-2").commit();
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false).commit();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true).commit();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		await(() -> "token-2".equals(preToken()));
		assertEquals("token-2", server.mfsUser(userId).getString("regId"));
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("PUT mfs.apcc4m.example /v1/devices")).count());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void anAppUpdateRegistersAgainOnlyWhileNotificationsAreOn() throws Exception {
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit()
				.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		runStartedRegistration();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("token", "").isEmpty());
	}

	private String preToken() {
		return app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).getString(FMConst.PRE_TOKEN, null);
	}

	/** Runs the RegistrationIntentService the app started, as the device would. */
	private void runStartedRegistration() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
	}

	/**
	 * A new process: the server replacement emptied, and none of the app's static state that an
	 * earlier test left in this JVM.
	 */
	public static StubServer newProcess() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		Field db = FamiMaSQLiteDataBaseHelper.class.getDeclaredField("mFamiMaSQLiteDataBaseHelper");
		db.setAccessible(true);
		db.set(null, null);
		Field images = ImageLoader.class.getDeclaredField("instance");
		images.setAccessible(true);
		images.set(null, null);
		BusinessUtil.isLogin = false;
		BusinessUtil.isWelcomeShowFlag = false;
		BusinessUtil.isUpdateCampaign = false;
		SystemUtil.hasDialog = false;
		return server;
	}

	/**
	 * Past sign-up as the app leaves it: "login", a user on the push server whose apcUserId is
	 * stored, and the push token stored and already sent (pre_token). Returns the apcUserId.
	 */
	public static String signedUp(StubServer server, String token) {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor user = app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit();
		user.putBoolean("login", true).putBoolean(FMConst.FIRST_START, false).putString(FMConst.PRE_TOKEN, token).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", token).commit();
		String id = server.addUser();
		UserRegUtil.setUserID(app, id);
		return id;
	}

	/** Idles the main looper until the condition holds (at most 60 s). */
	public static void await(BooleanSupplier done) {
		try {
			for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
