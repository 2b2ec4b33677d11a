/*
 * Drives the member screens reached from the Settings Wi-Fi row on store Wi-Fi: deleting the
 * account, changing the password and requesting a reset. Each test sets up a stub member and may
 * store its login with storeLogin. It then starts MainActivity and presses buttons through the
 * AppTestSupport helpers, reading each dialog with message and closing it with ok. Error cases
 * change the stub member's token, expiry, password or suspension, or the server's access-point
 * key. They then check the message shown, what stayed stored and which screen is on top.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.back;
import static jp.talsafen.famimawifi.AppTestSupport.message;
import static jp.talsafen.famimawifi.AppTestSupport.ok;
import static jp.talsafen.famimawifi.AppTestSupport.openSettings;
import static jp.talsafen.famimawifi.AppTestSupport.openSettingsRow;
import static jp.talsafen.famimawifi.AppTestSupport.press;
import static jp.talsafen.famimawifi.AppTestSupport.startOnStoreWifi;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static jp.talsafen.famimawifi.AppTestSupport.top;
import static jp.talsafen.famimawifi.ui.MemberLoginTest.storeLogin;
import static jp.talsafen.famimawifi.ui.MemberLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;
import stub.server.StubServer;

/** A12 member ID and delete, A13 password change, A14 password reset. */
@RunWith(RobolectricTestRunner.class)
public class MemberAccountTest {

	/**
	 * PASSWORD and NEW_PASSWORD are six letters and digits each, so the app's input checks pass
	 * and only the server decides.
	 */
	static final String EMAIL = "saburo@mail.example", PASSWORD = "abc123", NEW_PASSWORD = "xyz789";

	@Test
	public void deleteRemovesTheMember() {
		StubServer server = StubServer.start();
		server.reset();
		// With a stored login, the Wi-Fi row opens the member ID screen directly, with no login
		// prompt first.
		storeLogin(server.addMember(EMAIL, PASSWORD, false));
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		Fragment memberId = top(activity);
		assertEquals(EMAIL, text(memberId, R.id.show_email_text));
		// Delete first asks for confirmation with MSG_I_003; only the ok sends the request.
		press(memberId, R.id.vip_delete_button);
		assertEquals(activity.getString(R.string.MSG_I_003), message());
		ok();
		assertEquals(activity.getString(R.string.MSG_I_004), message());
		assertNull(server.member(EMAIL));
		// A successful delete empties both stored credentials, and the last ok returns to
		// Settings.
		assertEquals("", ConfigUtil.getFmLoginEmail(activity));
		assertEquals("", ConfigUtil.getFmLoginPassword(activity));
		ok();
		assertTrue(top(activity) instanceof SettingsFragment);
	}

	/** 1011 (the token is not the server's), 1009 (it expired), 1000 (the password changed elsewhere). */
	@Test
	public void deleteCodesTakeTheirPaths() {
		StubServer server = StubServer.start();
		server.reset();
		StubServer.Member member = server.addMember(EMAIL, PASSWORD, false);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettings(activity);
		// Each row pairs a server code with the message the app must show for it.
		String[][] cases = {{"1011", activity.getString(R.string.MSG_W_034)},
				{"1009", activity.getString(R.string.MSG_W_003)}, {"1000", activity.getString(R.string.MSG_W_029)}};
		for (String[] c : cases) {
			// The login is stored again on each pass, because a failed delete clears the stored
			// password, as checked below.
			storeLogin(member);
			// storeLogin set member.token, so changing it afterwards makes the app send a token
			// the stub no longer knows.
			if (c[0].equals("1011")) member.token = "token-elsewhere";
			// Expiry and password are set on every pass, since the same member object carries the
			// previous pass's values.
			member.tokenExpired = c[0].equals("1009");
			member.password = c[0].equals("1000") ? NEW_PASSWORD : PASSWORD;
			// Each pass starts from Settings: openSettings before the loop and back at the end of
			// every pass.
			press(top(activity), R.id.wifi_layout);
			press(top(activity), R.id.vip_delete_button);
			ok();
			assertEquals(c[0], c[1], message());
			ok();
			// Every code ends on the login screen with the password cleared, while the member
			// stays on the server.
			assertTrue(c[0], top(activity) instanceof UserInfoDialogFragment);
			assertEquals(c[0], "", ConfigUtil.getFmLoginPassword(activity));
			assertTrue(c[0], server.member(EMAIL) != null);
			back(activity);
		}
	}

	@Test
	public void passwordChangeChangesItOnServerAndApp() {
		StubServer server = StubServer.start();
		server.reset();
		StubServer.Member member = server.addMember(EMAIL, PASSWORD, false);
		storeLogin(member);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		press(top(activity), R.id.vip_changePass_button);
		change(top(activity), PASSWORD, NEW_PASSWORD);
		assertEquals(activity.getString(R.string.MSG_I_006), message());
		// The server's copy is checked while the success message is open, and the stored copy
		// after ok.
		assertEquals(NEW_PASSWORD, member.password);
		ok();
		assertEquals(NEW_PASSWORD, ConfigUtil.getFmLoginPassword(activity));
		assertTrue(top(activity) instanceof SettingsFragment);
	}

	/** 1007 (wrong current password), 9001 (new one refused), 1000 (member suspended), no answer, 1011 (token not the server's). */
	@Test
	public void passwordChangeCodesTakeTheirPaths() {
		StubServer server = StubServer.start();
		server.reset();
		StubServer.Member member = server.addMember(EMAIL, PASSWORD, false);
		storeLogin(member);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		press(top(activity), R.id.vip_changePass_button);
		// The same change screen is reused for every case, since each failure leaves it on top.
		Fragment change = top(activity);

		// abc124 passes the format check but is not the member's password, giving 1007 and
		// MSG_W_023.
		change(change, "abc124", NEW_PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_023), message());
		ok();
		assertEquals(PASSWORD, member.password);
		assertEquals(PASSWORD, ConfigUtil.getFmLoginPassword(activity));
		// A new password equal to the current one, which the server refuses.
		change(change, PASSWORD, PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_024), message());
		ok();
		member.suspended = true;
		change(change, PASSWORD, NEW_PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_029), message());
		ok();
		member.suspended = false;
		// Under another access-point key the stub gives no answer, and the app shows MSG_W_024,
		// the same as for 9001.
		server.setAccessPointKey("k99zz");
		change(change, PASSWORD, NEW_PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_024), message());
		ok();
		server.setAccessPointKey(FMConst.ACESSPOINTKEY);
		// Last case: 1011 clears the stored password and returns to login, while the server's
		// password stays unchanged.
		member.token = "token-elsewhere";
		change(change, PASSWORD, NEW_PASSWORD);
		assertEquals(activity.getString(R.string.MSG_W_034), message());
		ok();
		assertEquals(PASSWORD, member.password);
		assertEquals("", ConfigUtil.getFmLoginPassword(activity));
		assertTrue(top(activity) instanceof UserInfoDialogFragment);
	}

	/** An interim member whose login ran out forgot the password: reset from the login screen. */
	@Test
	public void passwordResetIsAcceptedAndClearsTheStoredPassword() {
		StubServer server = StubServer.start();
		server.reset();
		storeLogin(server.addMember(EMAIL, PASSWORD, true));
		// Backdates the login by FMConst.FAKE_OVERDUE plus one minute, so the interim login counts
		// as run out and the Wi-Fi row shows MSG_W_003.
		ConfigUtil.saveFmLoginTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - FMConst.FAKE_OVERDUE - 60000);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		assertEquals(activity.getString(R.string.MSG_W_003), message());
		ok();
		press(top(activity), R.id.textview_password_reset);
		reset(top(activity), EMAIL);
		assertEquals(activity.getString(R.string.MSG_I_005), message());
		// Exactly one reset request reached the stub, with the typed address in its email field.
		assertEquals(1, server.passwordResets().size());
		assertEquals(EMAIL, server.passwordResets().get(0).optString("email"));
		// The reset clears the stored password but keeps the email.
		assertEquals("", ConfigUtil.getFmLoginPassword(activity));
		assertEquals(EMAIL, ConfigUtil.getFmLoginEmail(activity));
		ok();
		assertTrue(top(activity) instanceof UserInfoDialogFragment);
	}

	@Test
	public void passwordResetSendsAnAddressWithAPlus() {
		StubServer server = StubServer.start();
		server.reset();
		// If the plus were lost on the way, the stub would not know the address and would answer
		// 1010 instead of MSG_I_005.
		server.addMember("saburo+wifi@mail.example", PASSWORD, false);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		// No login is stored, so the Wi-Fi row first shows a message, which ok dismisses.
		ok();
		press(top(activity), R.id.textview_password_reset);
		reset(top(activity), "saburo+wifi@mail.example");
		assertEquals(activity.getString(R.string.MSG_I_005), message());
	}

	/** 1010 (unknown address) and no answer (the key changed). */
	@Test
	public void passwordResetCodesShowTheirMessages() {
		StubServer server = StubServer.start();
		server.reset();
		server.addMember(EMAIL, PASSWORD, false);
		MainActivity activity = startOnStoreWifi(true).get();
		openSettingsRow(activity, R.id.wifi_layout);
		ok();
		press(top(activity), R.id.textview_password_reset);
		Fragment reset = top(activity);
		// An address with no member on the stub.
		reset(reset, "shiro@mail.example");
		assertEquals(activity.getString(R.string.MSG_W_026), message());
		ok();
		server.setAccessPointKey("k99zz");
		reset(reset, EMAIL);
		assertEquals(activity.getString(R.string.MSG_W_016), message());
		// The request sent under the wrong key is not recorded as a reset.
		assertTrue(server.passwordResets().isEmpty());
	}

	/**
	 * The same new password goes into both the new and the confirmation fields, so only the server
	 * can reject it.
	 */
	private static void change(Fragment screen, String current, String next) {
		type(screen, R.id.password_change_old_edit, current);
		type(screen, R.id.password_change_new_edit, next);
		type(screen, R.id.password_change_confirm_edit, next);
		press(screen, R.id.password_change_btn);
	}

	/** Types the address twice, presses the reset button and confirms. */
	private static void reset(Fragment screen, String email) {
		type(screen, R.id.password_reset_mail, email);
		type(screen, R.id.password_reset_mail_confirm, email);
		shadowOf(screen.getActivity()).setCurrentFocus(null); // and no field is focused
		press(screen, R.id.password_reset_btn);
		ok();
	}
}
