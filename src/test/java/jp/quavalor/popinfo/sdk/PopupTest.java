/*
 * Robolectric tests of the popup that an incoming push opens. Each test registers a device against
 * a StubServer and delivers a message through the shared support helpers. It then inspects the
 * started activities, the notification manager and whether activities are finishing. The first
 * test follows the popup's show button into the message view. The second follows the
 * notification's content intent and checks that opening the message finishes the popup that is
 * still open. The third checks that a push with popups switched off, or a silent push, starts no
 * popup. root gives every text lookup the decor view, so the whole window is searched.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.app;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.await;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.push;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.registered;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.serve;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.started;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(PopinfoTestSupport.Sandbox.class)
public class PopupTest {

	@Test
	public void aPushedMessageOpensThePopupAndShowOpensTheMessage() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		// The popup body is set apart from the content, so R.id.message holds "Sale today" in the
		// popup and "All drinks 10% off" in the message view.
		sale.message = "Sale today";

		push(sale);
		// The popup is built from the intent recorded as started for PopinfoPopup, so it sees the
		// extras that the push delivery set.
		PopinfoPopup popup = Robolectric.buildActivity(PopinfoPopup.class, started(PopinfoPopup.class)).setup().get();
		assertEquals("Sale today", text(root(popup), R.id.message));

		popup.findViewById(R.id.show).performClick();
		Intent open = shadowOf(popup).getNextStartedActivity();
		assertEquals(PopinfoMessageView.class.getName(), open.getComponent().getClassName());
		// The "src" extra records where the message view was opened from: "_popup" here, and
		// "_notification" in the next test.
		assertEquals("_popup", open.getStringExtra("src"));
		assertTrue(popup.isFinishing());
		PopinfoMessageView view = Robolectric.buildActivity(PopinfoMessageView.class, open).setup().get();
		// The title is polled for before the content is read, because it only shows once the
		// message view has loaded.
		await(() -> text(root(view), R.id.title).equals("Sale"));
		assertEquals("All drinks 10% off", text(root(view), R.id.message));
	}

	@Test
	public void theNotificationOpensTheMessageAndClosesThePopup() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		push(sale);
		PopinfoPopup popup = Robolectric.buildActivity(PopinfoPopup.class, started(PopinfoPopup.class)).setup().get();

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the first notification's content intent stands in for a tap; the main looper is
		// idled so the resulting broadcast is delivered before the START_ACTIVITY action is
		// served.
		shadowOf(manager).getNotification(0).contentIntent.send();
		ShadowLooper.idleMainLooper();
		serve("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
		Intent open = started(PopinfoMessageView.class);
		assertEquals("_notification", open.getStringExtra("src"));
		Robolectric.buildActivity(PopinfoMessageView.class, open).setup();
		ShadowLooper.idleMainLooper();
		// The popup was still open after the tap; it is finishing only after the message view is
		// set up and the looper idled.
		assertTrue(popup.isFinishing());
	}

	@Test
	public void withPopupsOffOrForASilentPushNoPopupOpens() throws Exception {
		StubServer server = registered();
		// With popinfo_popup_enabled false, the push still posts exactly one notification but
		// starts no activity.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("popinfo_popup_enabled", false).commit();
		push(server.addPopinfoMessage("Sale", "All drinks 10% off"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());

		// The notifications are cleared and popups switched back on, so the zero count below can
		// only come from the silent push itself.
		manager.cancelAll();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("popinfo_popup_enabled", true).commit();
		StubServer.PopinfoMessage quiet = server.addPopinfoMessage("Update", "");
		// The broadcast is built by hand with silent "1" and this package's name as its category,
		// like the push host's RECEIVE broadcasts.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.putExtra("id", quiet.id).putExtra("silent", "1"));
		ShadowLooper.idleMainLooper();
		serve("com.google.android.c2dm.intent.RECEIVE");
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(0, shadowOf(manager).size());
	}

	/**
	 * Returns the decor view, the top of the window's view tree, so lookups search the whole
	 * window rather than one layout.
	 */
	static android.view.View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}
}
