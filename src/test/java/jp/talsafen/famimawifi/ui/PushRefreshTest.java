/*
 * Tests the main screen's refresh button: new pushes from the stub server are stored, their count
 * shows on the badge, and the server receives a report for each. The second test checks that a
 * push already held is not reported again and that an entry with only an update code set is
 * skipped.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.signedUp;
import static jp.talsafen.famimawifi.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushRefreshTest {

	@Test
	public void refreshStoresNewPushesAndShowsTheirCount() throws Exception {
		StubServer server = signedUp();
		StubServer.Notification sale = server.addNotification("Sale", "All drinks 10% off", "Sale today");
		MainActivity activity = startMain().get();
		TextView badge = activity.findViewById(R.id.new_push_count);
		// Before any refresh there is no count to show.
		assertEquals(View.INVISIBLE, badge.getVisibility());

		activity.findViewById(R.id.new_push_count_refresh).performClick();
		await(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		// The received report carries the push's notification id.
		await(() -> server.received().size() == 1);
		assertEquals(sale.id, server.received().get(0).optString("notificationId"));
	}

	/** A push already held is neither stored nor reported again; a banner update entry is skipped. */
	@Test
	public void onlyPushesNotYetHeldCount() throws Exception {
		StubServer server = signedUp();
		server.addNotification("Sale", "All drinks 10% off", "Sale today");
		MainActivity activity = startMain().get();
		TextView badge = activity.findViewById(R.id.new_push_count);
		activity.findViewById(R.id.new_push_count_refresh).performClick();
		await(() -> "1".equals(badge.getText().toString()));

		StubServer.Notification coupon = server.addNotification("Coupon", "Free coffee", "A coupon for you");
		// An entry with no title, content or popup and update code "1".
		server.addNotification(null, null, null).updateCode = "1";
		activity.findViewById(R.id.new_push_count_refresh).performClick();
		// The badge reaches 2 from the held sale and the coupon, not 3, so the update entry is not
		// counted.
		await(() -> "2".equals(badge.getText().toString()));
		await(() -> server.received().size() == 2);
		// The second report belongs to the coupon, so the held sale was not reported a second
		// time.
		assertEquals(coupon.id, server.received().get(1).optString("notificationId"));
	}
}
