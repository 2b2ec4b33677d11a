/*
 * Checks how the SDK fetches the stub server's messages into its message provider and notifies
 * them, and how that provider inserts, reads and updates rows. Each test starts in a fresh process
 * on a consented, registered device. Messages are added on the server, then GET_INFO_ALARM is
 * fired or Popinfo.updateListData is called. The result is read back through Popinfo.getListData,
 * a provider cursor, the single notification or the next started activity.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.consented;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.fireAlarm;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.newProcessTenMinutesAfterBoot;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.notificationText;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.quavalor.popinfo.sdk.tracking.Message2;
import stub.server.StubServer;
import stub.server.StubServer.PopinfoMessage;

/** P2 fetching the server's messages, and P14 the message provider they are stored in. */
@RunWith(PopinfoTestSupport.Sandbox.class)
public class MessageFetchTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void registeredDevice() throws Exception {
		server = newProcessTenMinutesAfterBoot();
		// The returned host is not needed here; only the registration that consent brings about
		// is.
		consented();
	}

	@Test
	public void theInfoAlarmStoresNewMessagesAndNotifiesThem() {
		PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		fireAlarm("GET_INFO_ALARM");
		// getListData gives Message2 items, reduced to their titles by the titles helper.
		assertEquals("[Sale]", titles(Popinfo.getListData(app)));
		assertEquals("Sale", notificationText());
		Intent popup = shadowOf(app).getNextStartedActivity();
		// With popups on, a PopinfoPopup is started carrying the new message's id in the "id"
		// extra.
		assertEquals(PopinfoPopup.class.getName(), popup.getComponent().getClassName());
		assertEquals(sale.id, popup.getStringExtra("id"));
	}

	@Test
	public void updateListDataFetchesUntilTheMessagesAreReceived() {
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		Popinfo.updateListData(app);
		// updateListData only starts a service, so nothing is stored until runServices runs it.
		runServices();
		assertEquals("[Sale]", titles(Popinfo.getListData(app)));
		server.addPopinfoMessage("Coupon", "Free coffee");
		Popinfo.updateListData(app);
		// Once messages have been received, a second call starts no service, even though a new
		// message is waiting on the server.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void eachPollFetchesOnlyTheNewMessagesAndNotifiesTheNewest() {
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		fireAlarm("GET_INFO_ALARM");
		server.addPopinfoMessage("Coupon", "Free coffee");
		server.addPopinfoMessage("Lunch", "Bento 100 yen off");
		fireAlarm("GET_INFO_ALARM");
		// Listed newest first, and the notification shows only the newest message.
		assertEquals("[Lunch, Coupon, Sale]", titles(Popinfo.getListData(app)));
		assertEquals("Lunch", notificationText());
		// Two polls ran but only one list request carried time_from, so the first poll asked
		// without it.
		assertEquals(1, server.requests().stream().filter(r -> r.contains("/info/list/") && r.contains("time_from=")).count());
	}

	@Test
	public void withPopupsOffOnlyTheNotificationShows() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("popinfo_popup_enabled", false).commit();
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		fireAlarm("GET_INFO_ALARM");
		assertEquals("Sale", notificationText());
		// Popups off: the notification still shows, but no activity is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theProviderInsertsQueriesAndUpdatesMessages() {
		// The provider's authority is the package name followed by ".popinfo".
		Uri messages = Uri.parse("content://" + app.getPackageName() + ".popinfo/messages");
		ContentValues row = new ContentValues();
		row.put("_id", 7);
		row.put("title", "Sale");
		row.put("sent", 1000L);
		row.put("read", 0);
		Uri inserted = app.getContentResolver().insert(messages, row);
		// Insert returns the messages URI with the row's _id appended, here "7".
		assertEquals(Uri.withAppendedPath(messages, "7"), inserted);
		// updateReadFlag takes the id as a string and returns true here; the query below then
		// reads read = 1.
		assertTrue(PopinfoMessageProvider.updateReadFlag(app, "7", 1));
		try (Cursor c = app.getContentResolver().query(inserted, null, null, null, null)) {
			c.moveToFirst();
			assertEquals("Sale", c.getString(c.getColumnIndex("title")));
			assertEquals(1, c.getInt(c.getColumnIndex("read")));
		}
	}

	@Test
	public void storingKeepsTheNewestMessagesOfEachCategory() {
		// The message count limit is stored as a string preference, here 2.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("popinfo_messages_num", "2").commit();
		for (String title : new String[] {"A1", "A2", "A3"}) {
			server.addPopinfoMessage(title, title).category = "a";
		}
		server.addPopinfoMessage("B1", "B1").category = "b";
		fireAlarm("GET_INFO_ALARM");
		List<String> stored = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(Popinfo.MessageColumns.buildMessagesUri(app), null, null, null, null)) {
			while (c.moveToNext()) {
				stored.add(c.getString(c.getColumnIndex("title")));
			}
		}
		// Category "a" keeps its two newest, A3 and A2, and A1 is dropped; B1 is kept in its own
		// category and, being added last, comes first.
		assertEquals("[B1, A3, A2]", stored.toString());
	}

	/**
	 * Casts each item to Message2 and joins the titles as List.toString, for example "[Lunch,
	 * Coupon, Sale]".
	 */
	private static String titles(ArrayList<?> list) {
		List<String> titles = new ArrayList<>();
		for (Object m : list) {
			titles.add(((Message2) m).title);
		}
		return titles.toString();
	}
}
