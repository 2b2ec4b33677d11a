/*
 * Simulates pushes arriving at MyGcmListenerService and checks what the app does with them. The
 * first new notification opens NotificationDialogActivity and is reported to the StubServer as
 * received. A second push while that dialog is up goes to the status bar instead. A repeated id
 * shows nothing, and an update code refreshes the campaign banners. deliver builds the push
 * Intent, runs the service and waits until it stops itself, so each delivery finishes before the
 * next starts. Dialog activities are built from the Intent the app itself started, so they see the
 * app's extras.
 */
package jp.talsafen.famimawifi;

import static jp.talsafen.famimawifi.AppTestSupport.app;
import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.nextStarted;
import static jp.talsafen.famimawifi.AppTestSupport.signedUp;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.ui.NotificationDialogActivity;
import jp.talsafen.famimawifi.ui.PushDetailActivity;
import jp.talsafen.famimawifi.util.BusinessUtil;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest {

	@Test
	public void aNewPushIsReportedAndShownAndASecondOneGoesToTheStatusBar() throws Exception {
		// signedUp gives a fresh process past sign-up with a user on the stub server, which the
		// received reports need.
		StubServer server = signedUp();
		StubServer.Notification sale = server.addNotification("Sale", "All drinks 10% off", "Sale today");
		StubServer.Notification coupon = server.addNotification("Coupon", "Free coffee", "A coupon for you");

		// The dialog shows the notification's popup text, which is checked next.
		deliver(sale.id, sale.popup, null);
		ActivityController<NotificationDialogActivity> dialog = Robolectric.buildActivity(
				NotificationDialogActivity.class, nextStarted(NotificationDialogActivity.class)).setup();
		assertEquals("Sale today", text(dialog.get(), R.id.notification_dialog_content_text));
		// Exactly one received report is expected, for the first push, before the second push is
		// sent.
		await(() -> server.received().size() == 1);
		assertEquals(sale.id, server.received().get(0).optString("notificationId"));

		// The first dialog is still open, so this push must reach the notification manager rather
		// than start another dialog.
		deliver(coupon.id, coupon.popup, null);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("A coupon for you", shadowOf(posted).getContentText().toString());
		// The content intent's saved Intent shows that tapping the notification opens the coupon's
		// detail screen with its PushInfo.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(PushDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(coupon.id, ((PushInfo) tap.getSerializableExtra(FMConst.IN_PUSH_INFO)).getNotification_id());

		// The dialog's show button opens the sale's detail and finishes the dialog.
		dialog.get().findViewById(R.id.notification_dialog_show_btn).performClick();
		Intent detail = shadowOf(dialog.get()).getNextStartedActivity();
		assertEquals(PushDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(sale.id, ((PushInfo) detail.getSerializableExtra(FMConst.IN_PUSH_INFO)).getNotification_id());
		assertTrue(dialog.get().isFinishing());
	}

	@Test
	public void closeAndTheHomeKeyCloseTheDialog() throws Exception {
		StubServer server = signedUp();
		StubServer.Notification first = server.addNotification("A", "a", "First");
		StubServer.Notification second = server.addNotification("B", "b", "Second");

		deliver(first.id, first.popup, null);
		ActivityController<NotificationDialogActivity> dialog = Robolectric.buildActivity(
				NotificationDialogActivity.class, nextStarted(NotificationDialogActivity.class)).setup();
		dialog.get().findViewById(R.id.notification_dialog_close_btn).performClick();
		assertTrue(dialog.get().isFinishing());
		// The dialog is taken through the rest of its lifecycle so it is fully gone before the
		// next push.
		dialog.pause().stop().destroy();

		// With the first dialog gone, the next push opens a dialog again; the Home key closes it
		// (another reason for closing the system dialogs does not).
		deliver(second.id, second.popup, null);
		dialog = Robolectric.buildActivity(NotificationDialogActivity.class,
				nextStarted(NotificationDialogActivity.class)).setup();
		// Looks for the HomeEventBroadcastReceiver among the registered receivers. If several are
		// registered, the last one in the list is used.
		BroadcastReceiver home = null;
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof HomeEventBroadcastReceiver) {
				home = w.getBroadcastReceiver();
			}
		}
		Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// The same Intent is reused, and putExtra replaces the reason, so the second call sees
		// only homekey.
		home.onReceive(dialog.get(), close.putExtra("reason", "recentapps"));
		assertFalse(dialog.get().isFinishing());
		home.onReceive(dialog.get(), close.putExtra("reason", "homekey"));
		assertTrue(dialog.get().isFinishing());
	}

	@Test
	public void aSeenIdShowsNothingAndAnUpdateCodeUpdatesTheBanners() throws Exception {
		StubServer server = signedUp();
		StubServer.Notification sale = server.addNotification("Sale", "All drinks 10% off", "Sale today");
		// One campaign banner is stored on the server for the update code to fetch.
		server.addCampaign(server.image("banner1", 64, 14, 0xE53935), "https://www.retailer.example/campaign/1");

		deliver(sale.id, sale.popup, null);
		ActivityController<NotificationDialogActivity> dialog = Robolectric.buildActivity(
				NotificationDialogActivity.class, nextStarted(NotificationDialogActivity.class)).setup();
		dialog.get().findViewById(R.id.notification_dialog_close_btn).performClick();
		dialog.pause().stop().destroy();
		// With the dialog gone, the same id arrives again. It counts as seen, so neither a dialog
		// nor a notification is expected.
		deliver(sale.id, sale.popup, null);
		// A push carrying only an update code triggers the banner refresh. The campaign count in
		// the user prefs reaching 1 marks it as done.
		deliver(null, null, "1");
		await(() -> app().getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).getInt(FMConst.CAMPAIGN_COUNT, 0) == 1);
		assertTrue(BusinessUtil.isUpdateCampaign);
		assertNull(shadowOf(app()).getNextStartedActivity());
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		// The stored count for this id stays at 1, so the repeated push was not stored again.
		assertEquals(1, FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(app()).selectPushNotificationCount(sale.id));
		// Only the first delivery is expected to be reported as received.
		await(() -> server.received().size() == 1);
	}

	/** The push host hands a message to the app: an Intent for MyGcmListenerService with the data. */
	static void deliver(String notificationId, String popup, String updateCode) {
		// The push always carries a sender in from. Each data field is added only when it is
		// non-null, so null means that key is absent from the push.
		Intent push = new Intent(app(), MyGcmListenerService.class).putExtra("from", "100000000001");
		if (notificationId != null) push.putExtra("notificationId", notificationId);
		if (popup != null) push.putExtra("popup", popup);
		if (updateCode != null) push.putExtra("update_code", updateCode);
		// startCommand with flags 0 and start id 1 runs the service once, as a single start by the
		// system would.
		MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, push)
				.create().startCommand(0, 1).get();
		// Waits for stopSelf, so the service's work is over before the caller checks results.
		await(() -> shadowOf(service).isStoppedBySelf());
	}
}
