/*
 * Runs member sign-up from Settings' Wi-Fi row on store Wi-Fi. toConfirmPage passes the rules
 * page, whose accept button works only after the checkbox, and fills the entry page up to the
 * confirmation screen. The success test checks the stub's new member and the login the app then
 * stores by itself. The error test checks the messages for 1004 and for no answer, and that no
 * token is stored and the existing member's password is kept.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.dialog;
import static jp.talsafen.famimawifi.AppTestSupport.message;
import static jp.talsafen.famimawifi.AppTestSupport.ok;
import static jp.talsafen.famimawifi.AppTestSupport.openSettingsRow;
import static jp.talsafen.famimawifi.AppTestSupport.press;
import static jp.talsafen.famimawifi.AppTestSupport.settle;
import static jp.talsafen.famimawifi.AppTestSupport.startOnStoreWifi;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static jp.talsafen.famimawifi.AppTestSupport.top;
import static jp.talsafen.famimawifi.ui.MemberLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.util.ConfigUtil;
import stub.server.StubServer;

/** A11 member sign-up: rules, entry, confirm, registration and the automatic login. */
@RunWith(RobolectricTestRunner.class)
public class MemberSignUpTest {

	/**
	 * Twelve letters and digits, the longest password the rule allows.
	 */
	static final String EMAIL = "jiro@mail.example", PASSWORD = "abcdef123456";

	@Test
	public void signUpRegistersAndLogsTheMemberIn() {
		StubServer server = StubServer.start();
		server.reset();
		MainActivity activity = startOnStoreWifi(true).get();
		Fragment confirm = toConfirmPage(activity);
		assertEquals(EMAIL, text(confirm, R.id.regist_confirm_email));
		assertEquals(PASSWORD, text(confirm, R.id.regist_confirm_password));
		// The man option chosen on the entry page shows as sex_man here and reaches the server as
		// 1.
		assertEquals(activity.getString(R.string.sex_man), text(confirm, R.id.regist_confirm_sex));
		press(confirm, R.id.vip_regist_button);

		StubServer.Member member = server.member(EMAIL);
		assertEquals(PASSWORD, member.password);
		assertEquals("1", member.sex);
		// After registering, the app logs in by itself while this dialog is open: it stores the
		// member's token, the email and user type 1.
		View ready = dialog().findViewById(R.id.use_wifi_agree);
		assertEquals(member.token, ConfigUtil.getFmLoginToken(activity));
		assertEquals(EMAIL, ConfigUtil.getFmLoginEmail(activity));
		assertEquals("1", ConfigUtil.getFmUserType(activity));
		// Tapping the agree view and settling leaves Settings on top.
		ready.performClick();
		settle();
		assertTrue(top(activity) instanceof SettingsFragment);
	}

	/** 1004 (the server holds the address already) and no answer (the key changed). */
	@Test
	public void signUpCodesShowTheirMessages() {
		StubServer server = StubServer.start();
		server.reset();
		// The address is already taken with another password, which must survive both failed
		// attempts.
		server.addMember(EMAIL, "xyz789", false);
		MainActivity activity = startOnStoreWifi(true).get();
		Fragment confirm = toConfirmPage(activity);
		press(confirm, R.id.vip_regist_button);
		assertEquals(activity.getString(R.string.MSG_W_027), message());
		ok();
		server.setAccessPointKey("k99zz");
		// The same confirm page is pressed again after the first error.
		press(confirm, R.id.vip_regist_button);
		assertEquals(activity.getString(R.string.MSG_W_014), message());
		assertEquals("xyz789", server.member(EMAIL).password);
		assertEquals("", ConfigUtil.getFmLoginToken(activity));
	}

	/** Settings' Wi-Fi row with no stored login, register, accept the rules, fill in the entry page. */
	private static Fragment toConfirmPage(MainActivity activity) {
		openSettingsRow(activity, R.id.wifi_layout);
		ok();
		press(top(activity), R.id.button_fmuser_regist);
		Fragment rules = top(activity);
		View accept = rules.getView().findViewById(R.id.button_accept);
		// accept starts disabled, and the checkbox click enables it.
		assertFalse(accept.isEnabled());
		rules.getView().findViewById(R.id.agreement_checkbox_wifi).performClick();
		assertTrue(accept.isEnabled());
		press(rules, R.id.button_accept);
		Fragment entry = top(activity);
		type(entry, R.id.vip_regist_email_edit, EMAIL);
		type(entry, R.id.vip_regist_email_confirm_edit, EMAIL);
		type(entry, R.id.vip_regist_password_edit, PASSWORD);
		type(entry, R.id.vip_regist_password_confirm_edit, PASSWORD);
		entry.getView().findViewById(R.id.vip_regist_sex_man).performClick();
		shadowOf(activity).setCurrentFocus(null); // and no field is focused
		press(entry, R.id.vip_next_button);
		Fragment confirm = top(activity);
		assertTrue(confirm instanceof NewVipRegistConfirmFragment);
		return confirm;
	}
}
