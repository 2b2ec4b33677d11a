/*
 * Covers the first-start terms dialog and sign-up in a fresh process. freshInstall builds
 * MainActivity, keeps the terms dialog's view and adds a back-stack listener that records each new
 * welcome splash and can press Back at that moment. Tests may run the push registration first
 * through registerWithThePushHost, fill the form with fillIn and pickBirthday, then tap the login
 * button. Results are read from the stub server's stored user, the app's shared preferences and
 * the push host's device requests. The splashes list and the backOnSplash flag are the state
 * shared between the listener and the tests.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.newProcess;
import static jp.talsafen.famimawifi.AppTestSupport.runStartedRegistration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.RegistrationIntentService;
import jp.talsafen.famimawifi.common.FMConst;
import stub.server.StubServer;

/** A1: the first start's terms screen and sign-up, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private MainActivity activity;
	private View terms;
	/** The welcome splashes shown, and whether the user presses Back the moment one shows. */
	private final List<Fragment> splashes = new ArrayList<>();
	private boolean backOnSplash;

	/** A fresh install in a new process: no prefs, no rows, none of the app's static state. */
	@Before
	public void freshInstall() throws Exception {
		server = newProcess();
		// setup() takes the activity through create, start and resume, so the terms dialog
		// fragment and its view exist for the next line.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		terms = activity.fm.findFragmentByTag(FMConst.Agreement_Dialog).getView();
		// The listener runs on every back-stack change; the contains check keeps each splash
		// counted once as later changes fire it again.
		activity.fm.addOnBackStackChangedListener(() -> {
			for (Fragment f : activity.fm.getFragments()) {
				if (f instanceof FMWelcomeFragment && !splashes.contains(f)) {
					splashes.add(f);
					if (backOnSplash) {
						// Back is sent from inside the listener, that is, while the splash has
						// just been added.
						activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					}
				}
			}
		});
	}

	@Test
	public void signUpWithPushRegistersTheUserAndOpensTheSplash() throws Exception {
		// The push token has to exist before the tap; without it the sign-up fails (see the last
		// test).
		String token = registerWithThePushHost();
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		// Thirty years back and one day forward puts the 30th birthday tomorrow, so the server
		// stores age 29; pushNoDeletesTheToken omits this day and gets 30.
		born.add(Calendar.DAY_OF_MONTH, 1); // 30 tomorrow
		fillIn(R.id.push_agress_yes, born);
		terms.findViewById(R.id.button_login).performClick();
		await(() -> splashes.size() == 1);

		String id = UserRegUtil.getUserID(app);
		assertEquals(Collections.singletonList(id), server.mfsUserIds());
		JSONObject user = server.mfsUser(id);
		assertEquals(token, user.getString("regId"));
		assertEquals("M", user.getString("gender"));
		// dob is the birthday as four-digit year, two-digit month and two-digit day with no
		// separators.
		assertEquals(String.format("%1$tY%1$tm%1$td", born), user.getString("dob"));
		assertEquals(29, user.getInt("age"));
		// Choosing push "yes" is stored on the server as pushPermissionFlag "1".
		assertEquals("1", server.mstAppUser(id).getString("pushPermissionFlag"));
		SharedPreferences prefs = app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("login", false));
		assertEquals(token, prefs.getString(FMConst.PRE_TOKEN, null));
		// The token ends up in both places: the app's USER prefs under PRE_TOKEN and the default
		// prefs under "token".
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
		assertTrue(prefs.getBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false));
		assertTrue(server.requests().contains("PUT mfs.apcc4m.example /v1/devices"));
	}

	@Test
	public void theButtonWaitsForSexBirthdayAndAgreement() {
		// No push choice is tapped here, yet the button enables, so only sex, birthday and the
		// agreement box gate it.
		View button = terms.findViewById(R.id.button_login);
		terms.findViewById(R.id.vip_regist_sex_woman).performClick();
		assertFalse(button.isEnabled());
		pickBirthday(Calendar.getInstance());
		assertFalse(button.isEnabled());
		terms.findViewById(R.id.agreement_checkbox).performClick();
		assertTrue(button.isEnabled());
		// Unticking the agreement disables the button again, so the state is re-evaluated on each
		// change, not latched.
		terms.findViewById(R.id.agreement_checkbox).performClick();
		assertFalse(button.isEnabled());
	}

	@Test
	public void pushNoDeletesTheToken() throws Exception {
		String token = registerWithThePushHost();
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30); // 30 today
		fillIn(R.id.push_agress_no, born);
		terms.findViewById(R.id.button_login).performClick();

		// Clearing the token happens after the tap returns, so the test waits for the default
		// prefs entry to become empty.
		await(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("token", "").isEmpty());
		// The server keeps the token sent at registration even though the app dropped it locally.
		assertEquals(token, server.mfsUser(UserRegUtil.getUserID(app)).getString("regId"));
		assertEquals(30, server.mfsUser(UserRegUtil.getUserID(app)).getInt("age"));
		SharedPreferences prefs = app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("login", false));
		// The default values passed are true, so these asserts fail if the keys are missing, not
		// only if they are true.
		assertFalse(prefs.getBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true));
		assertFalse(prefs.getBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, true));
		// The push host forgot the token: the next registration makes a new one.
		assertFalse(token.equals(registerAgain()));
	}

	@Test
	public void backWhileTheSplashShowsIsIgnoredSoTheBannersArrive() {
		server.addCampaign(server.image("a1-red", 64, 20, 0xC62828), "https://www.retailer.example/campaign/red");
		server.addCampaign(server.image("a1-blue", 64, 20, 0x1565C0), "https://www.retailer.example/campaign/blue");
		// Gives the files dir 1,048,576 blocks, 524,288 of them free and available, so the banner
		// images have room.
		ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
		registerWithThePushHost();
		fillIn(R.id.push_agress_yes, Calendar.getInstance());
		// Set before the tap so the listener presses Back as soon as the splash appears.
		backOnSplash = true;
		terms.findViewById(R.id.button_login).performClick();
		await(() -> splashes.size() == 1);
		// Both campaigns still reach the pager, so Back during the splash did not stop the fetch.
		await(() -> activity.home_campaign_view_pager.getAdapter().getCount() == 2);
	}

	@Test
	public void withoutATokenYetTheSignUpFailsAndTheTermsStay() {
		// No registration ran, so there is no token: the tap ends in the MSG_W_000 toast, no user
		// on the server, no login flag and the terms still showing.
		fillIn(R.id.push_agress_yes, Calendar.getInstance());
		terms.findViewById(R.id.button_login).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.MSG_W_000), ShadowToast.getTextOfLatestToast());
		assertTrue(server.mfsUserIds().isEmpty());
		assertFalse(app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).getBoolean("login", false));
		assertTrue(activity.fm.findFragmentByTag(FMConst.Agreement_Dialog).isVisible());
	}

	/** Runs the push registration MainActivity started, as the device would at once. */
	private String registerWithThePushHost() {
		// Runs the registration intent MainActivity started, then waits for its device PUT; the
		// returned token is "" if none was saved.
		runStartedRegistration();
		await(() -> server.requests().contains("PUT mfs.apcc4m.example /v1/devices"));
		return PreferenceManager.getDefaultSharedPreferences(app).getString("token", "");
	}

	private String registerAgain() {
		// Builds the registration service directly and runs handleIntent on this thread, so the
		// token is read without waiting.
		Robolectric.buildIntentService(RegistrationIntentService.class,
				new Intent(app, RegistrationIntentService.class)).create().handleIntent();
		return PreferenceManager.getDefaultSharedPreferences(app).getString("token", "");
	}

	private void fillIn(int push, Calendar birthday) {
		// Always picks "man", which is why the sign-up test expects gender "M".
		terms.findViewById(R.id.vip_regist_sex_man).performClick();
		pickBirthday(birthday);
		terms.findViewById(push).performClick();
		terms.findViewById(R.id.agreement_checkbox).performClick();
	}

	private void pickBirthday(Calendar day) {
		terms.findViewById(R.id.vip_regist_editText).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, as DatePicker.updateDate expects, so the fields pass through
		// unchanged.
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, so the field and the button's state are
		// updated before the caller's next assertion.
		ShadowLooper.idleMainLooper();
	}
}
