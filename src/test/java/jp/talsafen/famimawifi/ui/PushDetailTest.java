/*
 * Tests PushDetailActivity, fed with notifications held by the stub server. It checks that a push
 * carrying only its popup text has its detail fetched, shown, reported as opened and marked read;
 * that the save button toggles a row in the list's Saved tab; that a detail screen under a second
 * one still saves its own push; and that a failed fetch shows a message. The list helpers and
 * TabHost shadows come from PushListTest, and date builds the expected coupon dates.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.signedUp;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static jp.talsafen.famimawifi.ui.PushListTest.mainWithRefreshedPushes;
import static jp.talsafen.famimawifi.ui.PushListTest.open;
import static jp.talsafen.famimawifi.ui.PushListTest.pushes;
import static jp.talsafen.famimawifi.ui.PushListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper.QueryMode;
import jp.talsafen.famimawifi.view.PullRefreshListView;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushListTest.RealTabHost.class, PushListTest.RealTabSpec.class})
public class PushDetailTest {

	/** Opened from a push that carries only its popup text (the dialog's "show"), as the dialog does. */
	@Test
	public void aPopupOnlyPushFetchesItsDetailShowsItAndIsMarkedRead() throws Exception {
		StubServer server = signedUp();
		// The coupon fields set below are what the detail screen must show once the fetch returns.
		StubServer.Notification coupon = server.addNotification("Coupon", "Free coffee today", "A coupon for you");
		coupon.uniqueContent = "CP-0001";
		coupon.couponStartDate = 1893456000L;
		coupon.couponEndDate = 1896134400L;
		coupon.imageUrl = server.image("coupon", 64, 32, 0x1E88E5);
		// The refresh stores the push and shows an unread count of one; the main screen is then
		// stopped, as it would be under the detail.
		ActivityController<MainActivity> main = mainWithRefreshedPushes();
		TextView badge = main.get().findViewById(R.id.new_push_count);
		main.pause().stop();

		// Only the popup, the id and content type "N" are given, so title, text, coupon and image
		// must all come from the server.
		PushInfo popupOnly = new PushInfo();
		popupOnly.setPush_popup(coupon.popup);
		popupOnly.setNotification_id(coupon.id);
		popupOnly.setPush_content_type("N");
		PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class,
				new Intent().putExtra(FMConst.IN_PUSH_INFO, popupOnly)).setup().get();
		TextView title = detail.findViewById(R.id.push_title_text);
		// The detail arrives on a background fetch, so each value is awaited rather than read at
		// once.
		await(() -> "Coupon".equals(title.getText().toString()));
		assertEquals("Free coffee today", text(detail, R.id.push_common_text));
		assertEquals("CP-0001", text(detail, R.id.coupon_number));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.coupon_valid_text).getVisibility());
		// Expected range: start and end each formatted by date and joined with "～".
		assertEquals(date(1893456000L) + "～" + date(1896134400L), text(detail, R.id.coupon_valid));
		ImageView image = detail.findViewById(R.id.push_image);
		await(() -> image.getDrawable() != null);
		// Exactly one opened report, carrying this push's id.
		await(() -> server.opened().size() == 1);
		assertEquals(coupon.id, server.opened().get(0).optString("notificationId"));

		// The row is marked read on a worker thread; then the home button returns to the main screen.
		await(() -> FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(detail).selectPushHistoryCount(QueryMode.NEW_COUNT) == 0);
		detail.findViewById(R.id.main_home_btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// Resuming the main screen reads the count again; with no unread rows the badge hides.
		main.restart().start().resume();
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	/** The save button puts the row into the Saved tab and takes it out again; opened is reported once. */
	@Test
	public void theSaveButtonTogglesTheRowInTheSavedTab() throws Exception {
		StubServer server = signedUp();
		// Two pushes, "push 1" and "push 2"; the list shows the newest first.
		pushes(server, 2, 0);
		MainActivity main = mainWithRefreshedPushes().get();
		main.findViewById(R.id.new_push_count).performClick();
		ActivityController<PushListActivity> list = open(shadowOf(main).getNextStartedActivity());
		PullRefreshListView all = list.get().findViewById(R.id.refreshable_view);
		PullRefreshListView saved = list.get().findViewById(R.id.my_refreshable_view);
		assertEquals(0, rows(saved).getCount());

		// First pass saves the row (1 in Saved), second pass unsaves it (0).
		for (int expected : new int[] {1, 0}) {
			// Position 0 is the list header, so position 2 is the second row, "push 1".
			shadowOf(all).performItemClick(2);
			Intent row = shadowOf(list.get()).getNextStartedActivity();
			list.pause().stop();
			PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class, row).setup().get();
			detail.findViewById(R.id.coupon_save).performClick();
			// Finishing ends the detail as a back press would; the list is then resumed and
			// reloads its Saved tab.
			detail.finish(); // back
			list.restart().start().resume();
			assertEquals(expected, rows(saved).getCount());
			// After both passes the server still holds one opened report, because opening the same
			// push a second time is not reported again.
			await(() -> server.opened().size() == 1);
			// Waits past the one-second guard, so the next loop's tap is not ignored.
			Thread.sleep(1100); // the list ignores a tap within 1 s of the last
		}
		assertEquals(1, server.opened().size());
	}

	/** A detail screen left under a second one still saves its own push. */
	@Test
	public void anEarlierDetailScreenSavesItsOwnPush() throws Exception {
		StubServer server = signedUp();
		pushes(server, 2, 0);
		MainActivity main = mainWithRefreshedPushes().get();
		FamiMaSQLiteDataBaseHelper db = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(main);
		List<PushInfo> rows = db.selectPushHistoryByPage(0, 2, QueryMode.ALL);
		PushDetailActivity earlier = Robolectric.buildActivity(PushDetailActivity.class,
				new Intent().putExtra(FMConst.IN_PUSH_INFO, rows.get(0))).setup().get();
		// A second detail screen, built on top for the other row; the click below goes to the
		// earlier screen, which must save its own row.
		Robolectric.buildActivity(PushDetailActivity.class, new Intent().putExtra(FMConst.IN_PUSH_INFO, rows.get(1))).setup();
		earlier.findViewById(R.id.coupon_save).performClick();
		List<PushInfo> saved = db.selectPushHistoryByPage(0, 2, QueryMode.SAVED_ALL);
		assertEquals(1, saved.size());
		assertEquals(rows.get(0).getNotification_id(), saved.get(0).getNotification_id());
		// Each of the two screens reported its own push as opened.
		await(() -> server.opened().size() == 2);
	}

	@Test
	public void aFailedFetchShowsAMessage() throws Exception {
		signedUp();
		// An id the server does not hold, so the detail fetch fails.
		PushInfo unknown = new PushInfo();
		unknown.setPush_popup("gone");
		unknown.setNotification_id("999");
		unknown.setPush_content_type("N");
		PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class,
				new Intent().putExtra(FMConst.IN_PUSH_INFO, unknown)).setup().get();
		await(() -> ShadowToast.showedToast(detail.getString(R.string.server_exception)));
		// On failure the title stays empty.
		assertEquals("", text(detail, R.id.push_title_text));
	}

	static String date(long unixSeconds) {
		// Seconds are multiplied by 1000 for Date, and the format uses the default time zone and
		// locale.
		return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(new java.util.Date(unixSeconds * 1000));
	}
}
