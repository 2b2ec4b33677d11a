/*
 * Checks that a fresh MainActivity, with a reset stub server, shows the terms dialog under the
 * FMConst.Agreement_Dialog tag, visible, with its login button disabled.
 */
package jp.talsafen.famimawifi.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Test
	public void freshInstallShowsTheTermsScreen() {
		StubServer.start().reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks queued on the main looper during setup, so that a fragment added by a
		// queued transaction is attached before the lookup.
		ShadowLooper.idleMainLooper();
		Fragment terms = activity.getSupportFragmentManager().findFragmentByTag(FMConst.Agreement_Dialog);
		assertTrue(terms instanceof AgreementDialogFragment);
		assertTrue(terms.isVisible());
		assertFalse(((Button) terms.getView().findViewById(R.id.button_login)).isEnabled());
	}
}
