/*
 * Tests PushListActivity, opened from MainActivity's unread badge: row order and row taps, paging
 * with the footer in each tab, and pull to refresh. The static helpers are also used by
 * PushDetailTest: pushes adds notifications to the stub server, mainWithRefreshedPushes and open
 * bring up the screens and wait for their data, rows and footer take a list apart, and titles and
 * pull read and drive it. The lists are wrapped in a HeaderViewListAdapter with a header and a
 * footer, so rows reads the wrapped adapter and row positions start at 1.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.signedUp;
import static jp.talsafen.famimawifi.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.view.PullRefreshListView;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushListTest.RealTabHost.class, PushListTest.RealTabSpec.class})
public class PushListTest {

	// No methods are shadowed, so the real TabHost and TabSpec code runs instead of Robolectric's
	// default shadows; each class using the tabs names both in its Config.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void theUnreadBadgeOpensTheListAndARowOpensItsDetail() throws Exception {
		StubServer server = signedUp();
		pushes(server, 3, 0);
		MainActivity main = mainWithRefreshedPushes().get();
		main.findViewById(R.id.new_push_count).performClick();
		PushListActivity list = open(shadowOf(main).getNextStartedActivity()).get();

		PullRefreshListView all = list.findViewById(R.id.refreshable_view);
		// Newest first: later pushes get later delivery times.
		assertEquals("push 3, push 2, push 1", titles(all));
		// Position 0 is the header, so position 1 is the top row, "push 3".
		shadowOf(all).performItemClick(1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(PushDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("push 3", ((PushInfo) detail.getSerializableExtra(FMConst.IN_PUSH_INFO)).getPush_title());
	}

	/** 10 rows a page; "More..." adds the next page of the chosen tab's list, then tells that all are shown. */
	@Test
	public void theFooterPagesTheListOfTheChosenTab() throws Exception {
		StubServer server = signedUp();
		// Ten pushes stored by the first refresh, then two more on the server that a second
		// refresh brings in, making the badge 12.
		pushes(server, 10, 0);
		MainActivity main = mainWithRefreshedPushes().get();
		pushes(server, 2, 10);
		main.findViewById(R.id.new_push_count_refresh).performClick();
		await(() -> "12".equals(((TextView) main.findViewById(R.id.new_push_count)).getText().toString()));
		// The user has saved 11 of them (what the detail's save button writes).
		FamiMaSQLiteDataBaseHelper db = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(main);
		// Marks the first 11 rows saved through the attention flag, so the Saved tab has more than
		// one page.
		for (PushInfo push : db.selectPushHistoryByPage(0, 11, FamiMaSQLiteDataBaseHelper.QueryMode.ALL)) {
			push.setAttention_flag("1");
			db.updatePushHistoryByAttentionFlag(push);
		}
		main.findViewById(R.id.new_push_count).performClick();
		PushListActivity list = open(shadowOf(main).getNextStartedActivity()).get();
		PullRefreshListView all = list.findViewById(R.id.refreshable_view);
		PullRefreshListView saved = list.findViewById(R.id.my_refreshable_view);
		TextView allFooter = footer(all);
		TextView savedFooter = footer(saved);
		// A page holds 10 rows; the footer offers the next page.
		assertEquals(10, rows(all).getCount());
		assertEquals("More...", allFooter.getText().toString());

		allFooter.performClick();
		// The next page adds the last 2 rows, and the footer then says that all 12 are shown;
		// another click adds nothing.
		assertEquals(12, rows(all).getCount());
		assertEquals("最新12件の履歴を全部表示しました。", allFooter.getText().toString());
		allFooter.performClick();
		assertEquals(12, rows(all).getCount());

		((TabHost) list.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(10, rows(saved).getCount());
		savedFooter.performClick();
		assertEquals(11, rows(saved).getCount());
		assertEquals("最新11件の履歴を全部表示しました。", savedFooter.getText().toString());
		assertEquals(12, rows(all).getCount());
	}

	/** Pulling the list down fetches again and puts the new pushes at the top. */
	@Test
	public void pullToRefreshAddsNewPushesAtTheTop() throws Exception {
		StubServer server = signedUp();
		pushes(server, 2, 0);
		MainActivity main = mainWithRefreshedPushes().get();
		main.findViewById(R.id.new_push_count).performClick();
		PushListActivity list = open(shadowOf(main).getNextStartedActivity()).get();
		PullRefreshListView all = list.findViewById(R.id.refreshable_view);
		// Waits until the list has loaded before the new push is added.
		await(() -> rows(all).getCount() == 2);

		pushes(server, 1, 2);
		pull(all, 400);
		await(() -> rows(all).getCount() == 3);
		assertEquals("push 3, push 2, push 1", titles(all));
		// The server has by now received one report for each of the three pushes.
		await(() -> server.received().size() == 3);
	}

	static void pushes(StubServer server, int count, int from) {
		// Base is one hour before now and push i is delivered i minutes after it, so higher
		// numbers are newer; for example push 11 gets base + 660.
		long base = System.currentTimeMillis() / 1000 - 3600;
		for (int i = from + 1; i <= from + count; i++) {
			server.addNotification("push " + i, "content " + i, "popup " + i).pushDeliveryTime = base + i * 60;
		}
	}

	/** The main screen after its welcome splash, with the refresh button pressed. */
	static ActivityController<MainActivity> mainWithRefreshedPushes() {
		ActivityController<MainActivity> main = startMain();
		main.get().findViewById(R.id.new_push_count_refresh).performClick();
		// The badge becomes visible only once the refresh has finished and stored the pushes.
		await(() -> main.get().findViewById(R.id.new_push_count).getVisibility() == View.VISIBLE);
		return main;
	}

	static ActivityController<PushListActivity> open(Intent intent) {
		assertEquals(PushListActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PushListActivity> list = Robolectric.buildActivity(PushListActivity.class, intent).setup();
		PullRefreshListView all = list.get().findViewById(R.id.refreshable_view);
		// Rows load after setup, so callers can count them at once; an empty list never passes
		// this wait.
		await(() -> rows(all).getCount() > 0);
		return list;
	}

	static TextView footer(PullRefreshListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The adapter count includes the header and the footer, so the last position is the
		// footer.
		return (TextView) adapter.getView(adapter.getCount() - 1, null, list);
	}

	static ListAdapter rows(PullRefreshListView list) {
		// The wrapped adapter counts only push rows, leaving out the header and the footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String titles(PullRefreshListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows(list).getCount(); i++) {
			View row = rows(list).getView(i, null, list);
			out.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.push_title)).getText());
		}
		return out.toString();
	}

	/** A finger pulls the list down by {@code dy} pixels from its top and lets go. */
	static void pull(PullRefreshListView list, int dy) {
		// All four events share down time t and are 50 ms apart; with dy 400 the finger goes from
		// y 10 to 210 to 410 and lifts at 410.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + dy / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}
}
