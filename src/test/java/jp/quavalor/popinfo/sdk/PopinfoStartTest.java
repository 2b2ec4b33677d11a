/*
 * Checks the first-run consent flow that Popinfo.checkStatus starts from a host activity on a
 * fresh install: the first dialog, what each answer stores in the default preferences,
 * registration with the stub server and the alarms that are set. Each test starts a new process
 * ten minutes after boot. answer presses the latest dialog's buttons in turn, and runServices runs
 * the PopinfoService work the answers start, returning any other services started.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.alarms;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.answer;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.consented;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.newProcessTenMinutesAfterBoot;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

/** P1 start and consent: a host activity calls Popinfo.checkStatus on a first run (and issue 9's first screens). */
@RunWith(PopinfoTestSupport.Sandbox.class)
public class PopinfoStartTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void freshInstall() throws Exception {
		server = newProcessTenMinutesAfterBoot();
	}

	@Test
	public void checkStatusShowsTheFirstConsentDialog() {
		// A plain Activity, built and set up, serves as the host.
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The first dialog's message is the analytics and Wi-Fi agreement string resource.
		assertEquals(app.getString(R.string.popinfo_init_agreement_message_analytics_wifi),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void thePopinfoListOpensEmpty() {
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getCount());
		// With no messages stored, the list has no rows and shows its empty view.
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void consentRegistersTheDeviceAndSetsTheAlarms() {
		// consented allows all three dialogs and runs the services; the server then holds this one
		// popinfo id and no other.
		String id = Popinfo.getPopinfoId(consented());
		assertEquals(Arrays.asList(id), server.popinfoUserIds());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("popinfo_enabled", false));
		assertTrue(prefs.getBoolean("popinfo_location_enabled", false));
		assertTrue(prefs.getBoolean("popinfo_agreement_analytics", false));
		// alarms() is a TreeSet of action names, so they compare in sorted order, and exactly
		// these four are set.
		assertEquals("[GET_INFO_ALARM, LOCATION_ALARM, WIFI_LIST_ALARM, WIFI_SCAN_ALARM]", alarms().toString());
	}

	@Test
	public void dontAllowLeavesPushAndLocationOffAndRegistersNothing() {
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		// Allow the first dialog, then refuse the next two.
		answer(true, false, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The defaults passed are true, so these asserts prove that false was stored and not
		// merely left missing.
		assertFalse(prefs.getBoolean("popinfo_enabled", true));
		assertFalse(prefs.getBoolean("popinfo_location_enabled", true));
		assertFalse(prefs.getBoolean("popinfo_wifi_enabled", true));
		// The first answer is stored as agreed even though push itself stays off.
		assertTrue(prefs.getBoolean("popinfo_agreement_push", false));
		// No service outside PopinfoService was started, no id was registered and no alarm was
		// set.
		assertTrue(runServices().isEmpty());
		assertTrue(server.popinfoUserIds().isEmpty());
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void anUpdateFromTheOldSdkAsksAgainOnlyWhatWasNotAgreed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Preferences as an app previously running version "0.9" left them: initialized and
		// enabled.
		prefs.edit().putString("popinfo_app_version_name", "0.9").putBoolean("popinfo_initialized", true)
				.putBoolean("popinfo_enabled", true).commit();
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		// After one allow, the latest dialog is the location one; push counts as agreed, and the
		// old popinfo_initialized key has been removed.
		answer(true);
		assertEquals(app.getString(R.string.popinfo_init_location_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(prefs.getBoolean("popinfo_agreement_push", false));
		assertFalse(prefs.contains("popinfo_initialized"));
	}
}
