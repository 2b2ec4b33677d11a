/*
 * Drives the popinfo settings screen under Robolectric against a StubServer. Each test builds
 * PopinfoSettings, either directly or from the Intent the list screen's settings button starts,
 * and clicks preference rows through the shared click helper. It then checks that three things
 * agree: the server's user record, the default SharedPreferences and the checkbox state. The cases
 * are a registered device whose switches the server accepts, a device whose server user was
 * cleared so saving fails, a device that has agreed but is not registered, and host flags that
 * remove rows. field pulls the EditText out of the about-token dialog so the shown id can be read.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.agreed;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.app;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.await;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.click;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.dialogMessage;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.host;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.registered;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(PopinfoTestSupport.Sandbox.class)
public class SettingsScreenTest {

	@Test
	public void theSettingsButtonOpensTheSwitchesWhichTheServerConfirms() throws Exception {
		// registered() yields a device the stub server already knows, so getPopinfoId returns the
		// id the server keys the user by.
		StubServer server = registered();
		String id = Popinfo.getPopinfoId(app());
		// The settings button starts an activity rather than showing one. The started Intent is
		// captured and passed to buildActivity, so PopinfoSettings gets the extras the list screen
		// put in.
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, new Intent(app(), PopinfoList.class)).setup().get();
		list.findViewById(R.id.settings).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(PopinfoSettings.class.getName(), next.getComponent().getClassName());
		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class, next).setup().get();

		// Each click turns a checkbox from on to off. All three clicks are sent before any wait,
		// so their server updates run in the order clicked.
		click(settings, "popinfo_enabled");
		click(settings, "popinfo_location_enabled");
		click(settings, "popinfo_wifi_enabled");
		// Waits on the last switch only. The fallback true keeps the loop idling until the server
		// actually holds false for Wi-Fi.
		await(() -> !server.popinfoUser(id).optBoolean("wifi_enabled", true));
		// Idles once more so the callbacks posted after the server's reply have run before
		// preferences and checkboxes are read.
		ShadowLooper.idleMainLooper();
		JSONObject user = server.popinfoUser(id);
		assertFalse(user.getBoolean("push_enabled"));
		assertFalse(user.getBoolean("location_enabled"));
		assertFalse(user.getBoolean("wifi_enabled"));
		for (String key : new String[] {"popinfo_enabled", "popinfo_location_enabled", "popinfo_wifi_enabled"}) {
			// The fallback true makes a missing key fail the check just as a stored true would.
			assertFalse(key, PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(key, true));
			assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}

		click(settings, "popinfo_about_token");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about-token dialog shows the registration id in a text field, found by searching the
		// dialog's decor view.
		assertEquals(id, field(about.getWindow().getDecorView()).getText().toString());
	}

	@Test
	public void aSwitchTheServerRefusesIsPutBackAndTheDeviceRegistersAgain() throws Exception {
		StubServer server = registered();
		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
		// Clearing the stub server drops this device's user, so the next settings save is refused.
		server.reset();
		click(settings, "popinfo_location_enabled");
		// Waits until the latest alert dialog exists and carries the save-failure text. Any other
		// dialog in between keeps the wait going.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().equals("設定を保存できませんでした。もう一度お試しください。"));
		// The refused switch is put back: both the checkbox and the stored preference are still
		// on.
		assertTrue(((CheckBoxPreference) settings.findPreference("popinfo_location_enabled")).isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("popinfo_location_enabled", false));
		// The refusal also clears the stored popinfo id, which is why the REGISTER action below
		// creates a new user.
		assertNull(Popinfo.getPopinfoId(app()));
		serve("jp.quavalor.popinfo.sdk.intent.REGISTER");
		// After the REGISTER run the server holds exactly one user, and it is the id now stored on
		// the device.
		assertEquals(Arrays.asList(Popinfo.getPopinfoId(app())), server.popinfoUserIds());
	}

	@Test
	public void anUnregisteredDeviceOnlyLetsPushBeSwitchedOn() throws Exception {
		// agreed() leaves the device past the agreement but unregistered, so each switch click is
		// answered with the not-registered dialog.
		agreed();
		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
		for (String key : new String[] {"popinfo_enabled", "popinfo_location_enabled", "popinfo_wifi_enabled"}) {
			click(settings, key);
			assertEquals(key, "端末の登録が済んでいません。しばらくしてからもう一度お試しください。", dialogMessage());
			// The click is undone, so each switch still shows checked after its dialog.
			assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		((CheckBoxPreference) settings.findPreference("popinfo_enabled")).setChecked(false);
		click(settings, "popinfo_enabled");
		// Switching push on is kept in preferences, and it starts the REGISTER service instead of
		// calling the server.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("popinfo_enabled", false));
		assertEquals("jp.quavalor.popinfo.sdk.intent.REGISTER", shadowOf(app()).getNextStartedService().getAction());

		click(settings, "popinfo_about_token");
		EditText id = field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		// With no id the field stays empty, and only its hint marks the device as unregistered.
		assertEquals("", id.getText().toString());
		assertEquals("（未登録）", id.getHint().toString());
	}

	@Test
	public void theHostsManifestAndThePushHostDecideTheRows() throws Exception {
		// The three host flags set false here, together with the push host marked available below,
		// are expected to leave out the four rows checked next.
		host("POPINFO_USES_WIFI", false);
		host("POPINFO_POPUP_IS_OPTIONAL", false);
		host("POPINFO_SHOW_SEGMENT_SETTINGS", false);
		registered();
		Preferences.setC2dmAvailable(app(), true);
		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
		for (String key : new String[] {"popinfo_wifi", "popinfo_popup_enabled", "popinfo_segment_settings", "popinfo_getinfo_interval"}) {
			assertNull(key, settings.findPreference(key));
		}
		// The message-count row stays under these settings.
		assertNotNull(settings.findPreference("popinfo_messages_num"));
	}

	/** The text field in a window (a dialog's). */
	static EditText field(View view) {
		// Depth-first search that returns the view itself if it is an EditText. Otherwise it tries
		// each child of a ViewGroup in order and returns the first match. A non-group view skips
		// the loop through its condition and yields null.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
