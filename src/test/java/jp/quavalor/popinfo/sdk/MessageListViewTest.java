/*
 * Drives the message screens, PopinfoList with its rows and PopinfoMessageView, on a registered
 * device whose messages come from the stub server. Most tests add messages on the server, pull
 * them into the message provider with fetched, then read row views through the list adapter and
 * follow the intents that clicks start. await idles the main looper until a condition holds, for
 * the steps that finish on the SDK's own threads: the list's fetch, link opening and fetch errors.
 * The static helpers read back what a screen wrote, a message's column from the provider and the
 * recorded events from the database.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.answer;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.app;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.await;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.dialogMessage;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.fetched;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.registered;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.rows;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.serve;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.started;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.text;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.quavalor.popinfo.sdk.tracking.ListButton;
import jp.quavalor.popinfo.sdk.tracking.Message2;
import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(PopinfoTestSupport.Sandbox.class)
public class MessageListViewTest {

	@Test
	public void theListShowsTheStoredMessagesAndARowOpensThatMessage() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		sale.shop = "Store 12";
		server.addPopinfoMessage("Coupon", "Free coffee");

		// registered drained the started services, so the GET_INFO service that serve runs next
		// was started by the list on setup.
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, new Intent(app(), PopinfoList.class)).setup().get();
		serve("jp.quavalor.popinfo.sdk.intent.GET_INFO");
		ListView rows = list.findViewById(android.R.id.list);
		// Rows arrive after the fetch, so the count is polled for up to 10 s.
		await(() -> rows.getCount() == 2);
		// Position 1 is Sale, because Coupon was added later and the list shows the newest first.
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Store 12", text(row, R.id.name));
		assertEquals("Sale", text(row, R.id.title));
		// A message sent just now gets the zero-minutes label.
		assertEquals("0分前", text(row, R.id.time));

		shadowOf(rows).performItemClick(1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(PopinfoMessageView.class.getName(), open.getComponent().getClassName());
		assertEquals(sale.id, open.getStringExtra("id"));
	}

	@Test
	public void theMessageViewShowsTheMessageMarksItReadAndOpensItsLinkThroughTheTracker() throws Exception {
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		sale.shop = "Store 12";
		// The link goes through the stub server's click tracking; the test expects the view intent
		// to open the plain target and the server to record a click with that target.
		sale.url = server.clickUrl("https://www.retailer.example/sale");
		fetched();

		PopinfoMessageView view = view(sale.id);
		View screen = view.getWindow().getDecorView();
		assertEquals("Store 12", text(screen, R.id.name));
		assertEquals("Sale", text(screen, R.id.title));
		assertEquals("All drinks 10% off", text(screen, R.id.message));
		// For a plain-text message the HTML WebView stays hidden.
		assertEquals(View.GONE, view.findViewById(R.id.message_html).getVisibility());
		// Opening the view has set the stored message's read flag to 1.
		assertEquals(1, column(sale.id, "read"));
		// Exactly one "_view" event is recorded, with the message id as its value.
		assertEquals(Arrays.asList("_view " + sale.id), events());

		view.findViewById(R.id.open_url).performClick();
		Intent[] link = new Intent[1];
		// The activity start does not happen as part of the click, so the intent is polled and
		// kept in the one-element array the lambda writes to.
		await(() -> (link[0] = shadowOf(view).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, link[0].getAction());
		assertEquals("https://www.retailer.example/sale", link[0].getDataString());
		assertEquals("https://www.retailer.example/sale", server.clicks().get(0).getString("target"));
	}

	@Test
	public void aRowTellsHowLongAgoItsMessageWasSent() throws Exception {
		StubServer server = registered();
		long now = System.currentTimeMillis();
		// Ages of 5 minutes, 3 hours, 24 hours and 3 days, in milliseconds.
		long[] ages = {5 * 60000L, 3 * 3600000L, 24 * 3600000L, 3 * 24 * 3600000L};
		for (long age : ages) {
			// Each message's send time is written in Japan time, as jst formats it.
			server.addPopinfoMessage("Sale", "All drinks 10% off").time = jst(now - age);
		}
		fetched();
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, new Intent(app(), PopinfoList.class)).setup().get();
		ListView rows = list.findViewById(android.R.id.list);
		List<String> times = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			times.add(text(rows.getAdapter().getView(i, null, rows), R.id.time));
		}
		// Rows come newest first, so the labels follow the ages: minutes, hours, the one-day
		// label, then a plain yyyy/MM/dd date for three days.
		assertEquals(Arrays.asList("5分前", "3時間前", "昨日", new SimpleDateFormat("yyyy/MM/dd").format(new Date(now - ages[3]))), times);
	}

	@Test
	public void theListButtonOpensTheListOfTheMessagesCategoryOrOfAll() throws Exception {
		StubServer server = registered();
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		StubServer.PopinfoMessage coupon = server.addPopinfoMessage("Coupon", "Free coffee");
		coupon.category = "coupon";
		fetched();

		PopinfoMessageView view = view(coupon.id);
		view.findViewById(R.id.goto_list).performClick();
		// The list button finishes the message view and starts PopinfoList with the message's
		// category, "coupon".
		assertTrue(view.isFinishing());
		Intent open = started(PopinfoList.class);
		assertEquals("coupon", open.getStringExtra("category"));
		PopinfoList list = Robolectric.buildActivity(PopinfoList.class, open).setup().get();
		ListView rows = list.findViewById(android.R.id.list);
		// Filtered on "coupon", the list shows only the Coupon message.
		assertEquals(1, rows.getCount());
		assertEquals("Coupon", text(rows.getAdapter().getView(0, null, rows), R.id.title));

		// A Message2 with only its id set is enough for the all-category path.
		Message2 message = new Message2();
		message.id = coupon.id;
		Popinfo.showMessageViewWithAllCategory(list, message);
		view = Robolectric.buildActivity(PopinfoMessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
		view.findViewById(R.id.goto_list).performClick();
		open = started(PopinfoList.class);
		// Opened this way, the list button starts PopinfoList with no category, and both messages
		// are shown.
		assertNull(open.getStringExtra("category"));
		list = Robolectric.buildActivity(PopinfoList.class, open).setup().get();
		assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void theListButtonOpensTheListOfTheCategoryToFilterOn() {
		ListButton button = new ListButton();
		button.categoryFilter = "coupon";
		// onListButtonClicked on a bare activity passes the button's categoryFilter on as the
		// "category" extra.
		new PopinfoBaseCallback().onListButtonClicked(Robolectric.buildActivity(Activity.class).setup().get(), button);
		assertEquals("coupon", started(PopinfoList.class).getStringExtra("category"));
	}

	@Test
	public void eachKindOfMessageIsShownAndItsLinkOpenedItsOwnWay() throws Exception {
		StubServer server = registered();
		// A text/html message is loaded into the WebView instead of the text field.
		StubServer.PopinfoMessage html = server.addPopinfoMessage("Sale", "<p>All drinks <b>10%</b> off</p>");
		html.contentType = "text/html";
		html.url = "https://www.retailer.example/sale";
		StubServer.PopinfoMessage plain = server.addPopinfoMessage("Notice", "Closed on Monday");
		StubServer.PopinfoMessage lost = server.addPopinfoMessage("Coupon", "Free coffee");
		lost.url = "https://click.tracking.example/c/999";
		fetched();

		PopinfoMessageView view = view(html.id);
		WebView page = view.findViewById(R.id.message_html);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.message).getVisibility());
		assertEquals(html.content, shadowOf(page).getLastLoadDataWithBaseURL().data);
		// A link tapped inside the page is handed to the WebViewClient and opened with a view
		// intent for that URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.retailer.example/menu");
		assertEquals("https://www.retailer.example/menu", shadowOf(view).getNextStartedActivity().getDataString());
		view.findViewById(R.id.open_url).performClick();
		// This URL is not wrapped by clickUrl, and the button opens it directly.
		assertEquals(html.url, shadowOf(view).getNextStartedActivity().getDataString());

		// A message without a URL gets a disabled open button.
		assertFalse(view(plain.id).findViewById(R.id.open_url).isEnabled());

		view = view(lost.id);
		view.findViewById(R.id.open_url).performClick();
		// A tracking URL the stub server doesn't know ends in an error dialog starting with
		// "通信エラー", and no activity is started.
		await(() -> dialogMessage().startsWith("通信エラー"));
		assertNull(shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void aMessageThatCannotBeFoundOrFetchedIsReportedAndItsViewClosed() throws Exception {
		StubServer server = registered();
		fetched();
		// Messages have been received and id 999 is not stored, so the not-found dialog shows;
		// pressing OK finishes the view.
		PopinfoMessageView view = view("999");
		assertEquals("お知らせが見つかりませんでした。", dialogMessage());
		answer(true);
		assertTrue(view.isFinishing());

		// Clearing the received flag and resetting the server makes the view try a fetch, which
		// fails with the error dialog; OK still finishes the view.
		Preferences.setMessagesReceived(app(), false);
		server.reset();
		view = view("999");
		await(() -> dialogMessage().startsWith("通信エラー"));
		answer(true);
		assertTrue(view.isFinishing());
	}

	/** Japan time as the popinfo servers write it. */
	static String jst(long millis) {
		// Formats as yyyy/MM/dd HH:mm:ss in the Asia/Tokyo zone, whatever the JVM's default zone
		// is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return format.format(new Date(millis));
	}

	/** A column of a stored message (the message provider), as a number. */
	static long column(String id, String name) {
		// Selects only the named column of the row whose _id matches.
		try (Cursor c = app().getContentResolver().query(Popinfo.MessageColumns.buildMessagesUri(app()),
				new String[] {name}, "_id=?", new String[] {id}, null)) {
			// Fails the test if no row has this id.
			assertTrue("message " + id + " is stored", c.moveToFirst());
			// Read as a long, so flags such as read come back as 0 or 1.
			return c.getLong(0);
		}
	}

	/** The recorded events (popinfoWifi.db) other than "_active" and "_update", as "name value". */
	static List<String> events() {
		// Leaves out "_active" and "_update", so the list holds only the events the screens
		// record, in id order.
		return rows("select name, value from events where name not in ('_active', '_update') order by id");
	}
}
