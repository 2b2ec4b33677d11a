package jp.talsafen.famimawifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.ImageLoader;
import jp.talsafen.famimawifi.ui.FMWelcomeFragment;
import jp.talsafen.famimawifi.ui.MainActivity;
import jp.talsafen.famimawifi.ui.UserInfoDialogFragment;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import stub.server.StubServer;

/**
 * What the app's tests share: the app state they start from, the bounded wait, the main screen
 * started as a user would, and the screens and dialogs read back.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper (and its clock) until the condition holds, for up to 10 s. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the tasks are done: no progress dialog is showing. */
	public static void settle() {
		ShadowLooper.idleMainLooper();
		await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof LoadingProgressDialog && d.isShowing()) return false;
			}
			return true;
		});
		ShadowLooper.idleMainLooper();
	}

	// ---------------------------------------------------------------- the state a test starts from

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
	 * Past sign-up as the app leaves it: "login" (AgreementDialogFragment), a user on the push
	 * server whose apcUserId is stored (CreateUserTask) and the push token (RegistrationIntentService).
	 * With {@code startedBefore} the main screen has also run since: the first start's clean-up done
	 * (first_start) and the token sent (pre_token); without it neither is stored. Returns the apcUserId.
	 */
	public static String signedUp(StubServer server, String token, boolean startedBefore) {
		SharedPreferences.Editor user = app().getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit();
		user.putBoolean("login", true);
		if (startedBefore) {
			user.putBoolean(FMConst.FIRST_START, false).putString(FMConst.PRE_TOKEN, token);
		}
		user.commit();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("token", token).commit();
		String id = server.addUser();
		UserRegUtil.setUserID(app(), id);
		return id;
	}

	/** A new process past sign-up, its push token "push-token-1" not yet sent. */
	public static StubServer signedUp() throws Exception {
		StubServer server = newProcess();
		signedUp(server, "push-token-1", false);
		return server;
	}

	/** A member login the app stored: the server's token, the email and password, the user type
	 *  ("1" interim) and the login time. */
	public static void storeLogin(String token, String email, String password, String userType, long time) {
		ConfigUtil.saveFmLoginToken(app(), token);
		ConfigUtil.saveFmLoginInfo(app(), email, password);
		ConfigUtil.saveFmUserType(app(), userType);
		ConfigUtil.saveFmLoginTime(app(), time);
	}

	// ---------------------------------------------------------------- as a user would

	/** Starts MainActivity and waits for its welcome splash to close. */
	public static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> main.get().fm.findFragmentByTag(FMWelcomeFragment.class.getSimpleName()) == null);
		return main;
	}

	/**
	 * MainActivity after sign-up ("login" stored as AgreementDialogFragment does), splash closed and
	 * the permission request it started cleared. Without {@code push} both push switches are off, as
	 * the sign-up's "no" leaves them; with it they stay as they are (on unless stored).
	 */
	public static ActivityController<MainActivity> startLoggedIn(boolean push) {
		SharedPreferences.Editor user = app().getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).edit();
		user.putBoolean("login", true);
		if (!push) {
			user.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false)
					.putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, false);
		}
		user.commit();
		ActivityController<MainActivity> main = startMain();
		shadowOf(app()).clearNextStartedActivities(); // the permission request
		return main;
	}

	/** {@link #startLoggedIn(boolean)} on the store Wi-Fi ({@link StoreWifi#connect()}). */
	public static ActivityController<MainActivity> startOnStoreWifi(boolean push) {
		StoreWifi.connect();
		return startLoggedIn(push);
	}

	/** The main screen's settings icon; returns the settings menu. */
	public static Fragment openSettings(MainActivity activity) {
		activity.findViewById(R.id.home_setting_imag).performClick();
		settle();
		return top(activity);
	}

	/** The settings icon, then a row of the settings menu; returns the screen it opens. */
	public static Fragment openSettingsRow(MainActivity activity, int row) {
		press(openSettings(activity), row);
		return top(activity);
	}

	/** The screen on top. */
	public static Fragment top(MainActivity activity) {
		return activity.fm.findFragmentById(android.R.id.content);
	}

	/** Presses a button and waits until no progress dialog is left. */
	public static void press(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		settle();
	}

	/** The device's Back key. */
	public static void back(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Waits for the login screen on top, then closes it. */
	public static void assertLoginScreen(MainActivity activity) {
		await(() -> top(activity) instanceof UserInfoDialogFragment);
		activity.fm.popBackStackImmediate();
	}

	/** Waits for the next activity the app starts, which must be the given one. */
	public static Intent nextStarted(Class<?> activity) {
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(activity.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Runs the RegistrationIntentService the app started, as the device would. */
	public static void runStartedRegistration() {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
	}

	// ---------------------------------------------------------------- texts, dialogs and stored rows

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(Fragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}

	/** The newest dialog once it is showing and is not the progress dialog. */
	public static Dialog dialog() {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof LoadingProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	public static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.confirm_dialog_text)).getText().toString();
	}

	/** The message of the newest dialog. */
	public static String message() {
		return message(dialog());
	}

	/** The OK button of the newest dialog. */
	public static void ok() {
		dialog().findViewById(R.id.dialog_confirm_btn).performClick();
		settle();
	}

	/** The requests for the Wi-Fi pushes so far. */
	public static long wifiFetches(StubServer server) {
		return server.requests().stream().filter(r -> r.contains("/v1/wifi_notifications?")).count();
	}

	/** The stored error rows' numbers, oldest first. */
	public static List<String> errorRows() {
		List<String> out = new ArrayList<>();
		String rows = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(app()).getErrorInfo(0);
		try {
			JSONArray errors = rows.isEmpty() ? new JSONArray() : new JSONObject(rows).getJSONArray("errorLogs");
			for (int i = 0; i < errors.length(); i++) {
				out.add(errors.getJSONObject(i).getString("errorNo"));
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return out;
	}
}
