/*
 * Exercises the member login screen opened from Settings' Wi-Fi row, and the input checks of the
 * login, sign-up entry, reset and password-change screens. Server cases use stub members and a
 * changed access-point key. Input cases show through the stub's request log that bad input never
 * sent a request. The helpers at the end act as a user: storeLogin writes a login for a stub
 * member, login fills and submits the form, and type focuses a field before setting its text. The
 * other member tests reuse these helpers.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.back;
import static jp.talsafen.famimawifi.AppTestSupport.message;
import static jp.talsafen.famimawifi.AppTestSupport.ok;
import static jp.talsafen.famimawifi.AppTestSupport.openSettingsRow;
import static jp.talsafen.famimawifi.AppTestSupport.press;
import static jp.talsafen.famimawifi.AppTestSupport.settle;
import static jp.talsafen.famimawifi.AppTestSupport.startOnStoreWifi;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static jp.talsafen.famimawifi.AppTestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.talsafen.famimawifi.AppTestSupport;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.util.ConfigUtil;
import stub.server.StubServer;

/** A10 member login, and the input rules the member screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest {

	/**
	 * abc123 meets the rule of 6 to 12 letters and digits, so only the server can refuse it.
	 */
	static final String EMAIL = "hanako@mail.example", PASSWORD = "abc123";

	@Test
	public void loginFromSettingsStoresTheMember() {
		StubServer server = StubServer.start();
		server.reset();
		StubServer.Member member = server.addMember(EMAIL, PASSWORD, false);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		// With no stored login, the Wi-Fi row first shows MSG_I_000, and ok leads to the login
		// screen.
		assertEquals(activity.getString(R.string.MSG_I_000), message());
		ok();
		Fragment login = top(activity);
		assertTrue(login instanceof UserInfoDialogFragment);
		type(login, R.id.regist_mail, EMAIL);
		type(login, R.id.regist_password, PASSWORD);
		shadowOf(activity).setCurrentFocus(null); // and no field is focused
		press(login, R.id.button_login);

		// A successful login stores the stub's token, both credentials, user type 0 for a
		// non-interim member and a login time within a minute of now.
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
		// taro is an interim member whose registration period is over, which gives the 1009 case.
		server.addMember("taro@mail.example", PASSWORD, true).overdue = true;
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		ok();
		Fragment login = top(activity);

		// abc124 passes the format check and reaches the server, which refuses it as 1000.
		login(login, EMAIL, "abc124");
		assertEquals(activity.getString(R.string.MSG_W_025), message());
		ok();
		login(login, "taro@mail.example", PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_003), message());
		ok();
		// The stub gives no answer under another key, so the app shows MSG_W_014 and stores no
		// token.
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
		MainActivity activity = startOnStoreWifi(true).get();
		// The row is clicked directly, and settle runs the pending work before ok dismisses the
		// no-login prompt.
		activity.findViewById(R.id.wifi_layout).performClick();
		settle();
		ok();
		Fragment login = top(activity);
		assertTrue(login instanceof UserInfoDialogFragment);
		String password = activity.getString(R.string.password);
		// Rows of email, password and expected message; abc12 has five characters, abcdef1234567
		// thirteen, and abc_123 an underscore, each outside the 6 to 12 letters-and-digits rule.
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
		// After all seven cases the request log must hold no login call.
		assertFalse(server.requests().toString().contains("members/login.json"));
	}

	/** Sign-up entry (password format, email and password confirmations) and reset confirmation. */
	@Test
	public void signUpAndResetEntryChecks() {
		StubServer server = StubServer.start();
		server.reset();
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		ok();
		Fragment login = top(activity);
		// Register leads to the rules page, whose checkbox must be ticked before accept works.
		press(login, R.id.button_fmuser_regist);
		Fragment rules = top(activity);
		rules.getView().findViewById(R.id.agreement_checkbox_wifi).performClick();
		press(rules, R.id.button_accept);
		Fragment entry = top(activity);
		assertTrue(entry instanceof NewVipRegistFragment);

		type(entry, R.id.vip_regist_email_edit, EMAIL);
		// The confirmation lacks the final letter, so the mismatch gives MSG_W_010 before any
		// password check.
		type(entry, R.id.vip_regist_email_confirm_edit, "hanako@mail.exampl");
		press(entry, R.id.vip_next_button);
		assertEquals(activity.getString(R.string.MSG_W_010), message());
		ok();
		type(entry, R.id.vip_regist_email_confirm_edit, EMAIL);
		type(entry, R.id.vip_regist_password_edit, "abc12");
		press(entry, R.id.vip_next_button);
		assertEquals(activity.getString(R.string.password) + activity.getString(R.string.check_password_format), message());
		ok();
		// A rejected password is cleared from its field.
		assertEquals("", text(entry, R.id.vip_regist_password_edit));
		type(entry, R.id.vip_regist_password_edit, PASSWORD);
		type(entry, R.id.vip_regist_password_confirm_edit, "abc124");
		press(entry, R.id.vip_next_button);
		// A confirmation mismatch gives MSG_W_012, clears both password fields and keeps the entry
		// page on top.
		assertEquals(activity.getString(R.string.MSG_W_012), message());
		ok();
		assertEquals("", text(entry, R.id.vip_regist_password_edit));
		assertEquals("", text(entry, R.id.vip_regist_password_confirm_edit));
		assertTrue(top(activity) == entry);

		// Two backs go from the entry page past the rules to the login screen, which holds the
		// reset link.
		back(activity);
		back(activity);
		press(top(activity), R.id.textview_password_reset);
		Fragment reset = top(activity);
		type(reset, R.id.password_reset_mail, EMAIL);
		type(reset, R.id.password_reset_mail_confirm, "hanako@mail.exampl");
		press(reset, R.id.password_reset_btn);
		assertEquals(activity.getString(R.string.MSG_W_010), message());
		// None of the sign-up or reset checks sent a request under /members/.
		assertFalse(server.requests().toString().contains("/members/"));
	}

	/** Password change: both passwords checked, and the new one against its confirmation. */
	@Test
	public void passwordChangeEntryChecks() {
		StubServer server = StubServer.start();
		server.reset();
		storeLogin(server.addMember(EMAIL, PASSWORD, false));
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		press(top(activity), R.id.vip_changePass_button);
		Fragment change = top(activity);
		// Rows of old, new, confirmation and message: a five-character old password, an empty new
		// one, and a confirmation that differs in its last digit.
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
		// None of the three cases reaches the server's changePass call.
		assertFalse(server.requests().toString().contains("changePass"));
	}

	// ---------------------------------------------------------------- as a user would

	/** A login the app stored earlier: the server's token for the member, its email and password. */
	static void storeLogin(StubServer.Member member) {
		// Derives a token from the email and writes it onto the stub member, so the stored login
		// and the stub agree; the user type is 1 for an interim member, otherwise 0.
		member.token = "token-" + member.email;
		AppTestSupport.storeLogin(member.token, member.email, member.password, member.temporary ? "1" : "0",
				System.currentTimeMillis());
	}

	/**
	 * Focus stays on the password field, unlike flows that clear it before pressing.
	 */
	static void login(Fragment login, String email, String password) {
		type(login, R.id.regist_mail, email);
		type(login, R.id.regist_password, password);
		press(login, R.id.button_login);
	}

	/** Types into a field, which takes the focus as a tap would. */
	static void type(Fragment screen, int id, String text) {
		TextView field = (TextView) screen.getView().findViewById(id);
		// Fails the test if the field cannot take focus, as it would on a tap.
		assertTrue(field.requestFocus());
		// The window reports its focused view to the activity; under Robolectric the shadow holds it.
		shadowOf(screen.getActivity()).setCurrentFocus(field);
		field.setText(text);
	}
}
