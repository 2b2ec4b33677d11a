package jp.talsafen.famimawifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import stub.server.StubServer;

/** A10 member login, and the input rules the member screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest {

	static final String EMAIL = "hanako@mail.example", PASSWORD = "abc123";

	@Test
	public void loginFromSettingsStoresTheMember() {
		StubServer server = StubServer.start();
		server.reset();
		StubServer.Member member = server.addMember(EMAIL, PASSWORD, false);
		MainActivity activity = startApp();
		openWifiRow(activity);
		assertEquals(activity.getString(R.string.MSG_I_000), message());
		ok();
		Fragment login = top(activity);
		assertTrue(login instanceof UserInfoDialogFragment);
		type(login, R.id.regist_mail, EMAIL);
		type(login, R.id.regist_password, PASSWORD);
		press(login, R.id.button_login);

		assertEquals(activity.getString(R.string.MSG_I_008), message());
		Context app = activity;
		assertEquals(member.token, ConfigUtil.getFmLoginToken(app));
		assertEquals(EMAIL, ConfigUtil.getFmLoginEmail(app));
		assertEquals(PASSWORD, ConfigUtil.getFmLoginPassword(app));
		assertEquals("0", ConfigUtil.getFmUserType(app));
		assertTrue(System.currentTimeMillis() - ConfigUtil.getFmLoginTime(app) < 60000);
		ok();
		assertTrue(top(activity) instanceof SettingsFragment);
	}

	/** 1000 (wrong password), 1009 (registration period over), no answer (the key changed). */
	@Test
	public void loginCodesShowTheirMessages() {
		StubServer server = StubServer.start();
		server.reset();
		server.addMember(EMAIL, PASSWORD, false);
		server.addMember("taro@mail.example", PASSWORD, true).overdue = true;
		MainActivity activity = startApp();
		openWifiRow(activity);
		ok();
		Fragment login = top(activity);

		login(login, EMAIL, "abc124");
		assertEquals(activity.getString(R.string.MSG_W_025), message());
		ok();
		login(login, "taro@mail.example", PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_003), message());
		ok();
		server.setAccessPointKey("k99zz");
		login(login, EMAIL, PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_014), message());
		assertEquals("", ConfigUtil.getFmLoginToken(activity));
	}

	/** The email checks (empty, double-byte, format) and the password check (6-12 letters and digits). */
	@Test
	public void badEmailOrPasswordNeverReachesTheServer() {
		StubServer server = StubServer.start();
		server.reset();
		MainActivity activity = startApp();
		activity.findViewById(R.id.wifi_layout).performClick();
		settle();
		ok();
		Fragment login = top(activity);
		assertTrue(login instanceof UserInfoDialogFragment);
		String password = activity.getString(R.string.password);
		String[][] cases = {
				{"", PASSWORD, activity.getString(R.string.MSG_W_005)},
				{"ｈａｎａｋｏ@mail.example", PASSWORD, activity.getString(R.string.MSG_I_011)},
				{"hanako.mail.example", PASSWORD, activity.getString(R.string.MSG_W_009)},
				{EMAIL, "", password + activity.getString(R.string.check_password_necessary)},
				{EMAIL, "abc12", password + activity.getString(R.string.check_password_format)},
				{EMAIL, "abcdef1234567", password + activity.getString(R.string.check_password_format)},
				{EMAIL, "abc_123", password + activity.getString(R.string.check_password_format)}};
		for (String[] c : cases) {
			login(login, c[0], c[1]);
			assertEquals(c[0] + " / " + c[1], c[2], message());
			ok();
		}
		assertFalse(server.requests().toString().contains("members/login.json"));
	}

	/** Sign-up entry (password format, email and password confirmations) and reset confirmation. */
	@Test
	public void signUpAndResetEntryChecks() {
		StubServer server = StubServer.start();
		server.reset();
		MainActivity activity = startApp();
		openWifiRow(activity);
		ok();
		Fragment login = top(activity);
		press(login, R.id.button_fmuser_regist);
		Fragment rules = top(activity);
		rules.getView().findViewById(R.id.agreement_checkbox_wifi).performClick();
		press(rules, R.id.button_accept);
		Fragment entry = top(activity);
		assertTrue(entry instanceof NewVipRegistFragment);

		type(entry, R.id.vip_regist_email_edit, EMAIL);
		type(entry, R.id.vip_regist_email_confirm_edit, "hanako@mail.exampl");
		press(entry, R.id.vip_next_button);
		assertEquals(activity.getString(R.string.MSG_W_010), message());
		ok();
		type(entry, R.id.vip_regist_email_confirm_edit, EMAIL);
		type(entry, R.id.vip_regist_password_edit, "abc12");
		press(entry, R.id.vip_next_button);
		assertEquals(activity.getString(R.string.password) + activity.getString(R.string.check_password_format), message());
		ok();
		assertEquals("", text(entry, R.id.vip_regist_password_edit));
		type(entry, R.id.vip_regist_password_edit, PASSWORD);
		type(entry, R.id.vip_regist_password_confirm_edit, "abc124");
		press(entry, R.id.vip_next_button);
		assertEquals(activity.getString(R.string.MSG_W_012), message());
		ok();
		assertEquals("", text(entry, R.id.vip_regist_password_edit));
		assertEquals("", text(entry, R.id.vip_regist_password_confirm_edit));
		assertTrue(top(activity) == entry);

		back(activity);
		back(activity);
		press(top(activity), R.id.textview_password_reset);
		Fragment reset = top(activity);
		type(reset, R.id.password_reset_mail, EMAIL);
		type(reset, R.id.password_reset_mail_confirm, "hanako@mail.exampl");
		press(reset, R.id.password_reset_btn);
		assertEquals(activity.getString(R.string.MSG_W_010), message());
		assertFalse(server.requests().toString().contains("/members/"));
	}

	/** Password change: both passwords checked, and the new one against its confirmation. */
	@Test
	public void passwordChangeEntryChecks() {
		StubServer server = StubServer.start();
		server.reset();
		storeLogin(server.addMember(EMAIL, PASSWORD, false));
		MainActivity activity = startApp();
		openWifiRow(activity);
		press(top(activity), R.id.vip_changePass_button);
		Fragment change = top(activity);
		String[][] cases = {
				{"abc12", "xyz789", "xyz789", activity.getString(R.string.password_change_old) + activity.getString(R.string.check_password_format)},
				{PASSWORD, "", "", activity.getString(R.string.password_change_new) + activity.getString(R.string.check_password_necessary)},
				{PASSWORD, "xyz789", "xyz788", activity.getString(R.string.MSG_W_022)}};
		for (String[] c : cases) {
			type(change, R.id.password_change_old_edit, c[0]);
			type(change, R.id.password_change_new_edit, c[1]);
			type(change, R.id.password_change_confirm_edit, c[2]);
			press(change, R.id.password_change_btn);
			assertEquals(c[3], message());
			ok();
		}
		assertFalse(server.requests().toString().contains("changePass"));
	}

	// ---------------------------------------------------------------- as a user would

	/** The app after its first-use registration (the "login" flag), on the store Wi-Fi, splash gone. */
	static MainActivity startApp() {
		StoreWifi.connect();
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putBoolean("login", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> activity.fm.findFragmentByTag("FMWelcomeFragment") == null);
		return activity;
	}

	/** Settings icon, then its Wi-Fi user info row (waits for the access-point key). */
	static void openWifiRow(MainActivity activity) {
		activity.findViewById(R.id.home_setting_imag).performClick();
		settle();
		press(top(activity), R.id.wifi_layout);
	}

	/** A login the app stored earlier: the server's token for the member, its email and password. */
	static void storeLogin(StubServer.Member member) {
		Application app = RuntimeEnvironment.getApplication();
		member.token = "token-" + member.email;
		ConfigUtil.saveFmLoginToken(app, member.token);
		ConfigUtil.saveFmLoginInfo(app, member.email, member.password);
		ConfigUtil.saveFmUserType(app, member.temporary ? "1" : "0");
		ConfigUtil.saveFmLoginTime(app, System.currentTimeMillis());
	}

	static void login(Fragment login, String email, String password) {
		type(login, R.id.regist_mail, email);
		type(login, R.id.regist_password, password);
		press(login, R.id.button_login);
	}

	/** The device's Back key. */
	static void back(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The screen on top. */
	static Fragment top(MainActivity activity) {
		return activity.fm.findFragmentById(android.R.id.content);
	}

	/** Types into a field, which takes the focus as a tap would. */
	static void type(Fragment screen, int id, String text) {
		TextView field = (TextView) screen.getView().findViewById(id);
		assertTrue(field.requestFocus());
		// The window reports its focused view to the activity; under Robolectric the shadow holds it.
		shadowOf(screen.getActivity()).setCurrentFocus(field);
		field.setText(text);
	}

	static String text(Fragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}

	/** Presses a button and waits until no progress dialog is left. */
	static void press(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		settle();
	}

	/** The message of the dialog on top, or null. */
	static String message() {
		TextView text = (TextView) dialog().findViewById(R.id.confirm_dialog_text);
		return text == null ? null : text.getText().toString();
	}

	/** The OK button of the dialog on top. */
	static void ok() {
		dialog().findViewById(R.id.dialog_confirm_btn).performClick();
		settle();
	}

	/** The newest dialog still showing, progress dialogs aside. */
	static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && !(d instanceof LoadingProgressDialog)) return d;
		}
		throw new AssertionError("no dialog");
	}

	/** Waits until the tasks are done: no progress dialog is showing. */
	static void settle() {
		await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof LoadingProgressDialog && d.isShowing()) return false;
			}
			return true;
		});
	}

	/** Runs the main looper (and the clock) until done, for up to 10 s. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		ShadowLooper.idleMainLooper();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();
	}
}
