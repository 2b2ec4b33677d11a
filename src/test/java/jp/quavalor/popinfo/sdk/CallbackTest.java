/*
 * Checks that the class named in the host's POPINFO_CALLBACK_CLASS meta-data receives the SDK's
 * hooks, and that a name that can't be loaded or isn't a PopinfoBaseCallback leaves the SDK's own
 * message screen in use. HostCallback and HostMessageView record each hook into calls, and the
 * tests compare its exact order. PopinfoTestSupport supplies registration, fetching, pushes and
 * screen starts against StubServer.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.app;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.await;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.click;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.fetched;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.host;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.push;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.registered;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.resetSdk;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.started;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.quavalor.popinfo.sdk.tracking.ListButton;
import jp.quavalor.popinfo.sdk.tracking.Message2;
import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(PopinfoTestSupport.Sandbox.class)
public class CallbackTest {

	/** What the host's callback and message screen were told. */
	static final List<String> calls = new ArrayList<>();

	/** The host's callback class, named in its manifest's POPINFO_CALLBACK_CLASS. */
	public static class HostCallback extends PopinfoBaseCallback {
		@Override
		public Class<?> updateMessageActivity(Context context) {
			// Returning this class makes the popup's show button start HostMessageView rather than
			// PopinfoMessageView, as the first test asserts.
			return HostMessageView.class;
		}

		@Override
		public void onUserRegistered(Context context, String userId) {
			calls.add("registered " + userId);
		}

		@Override
		public void onReceivedPushMessage(Context context, Intent intent) {
			calls.add("push " + intent.getStringExtra("id"));
		}

		@Override
		public void onMessageViewAppeared(Activity activity, Intent intent) {
			calls.add("appeared " + intent.getStringExtra("title"));
		}

		@Override
		public void onReceivedGetInfoResponse(Context context, JSONArray array) {
			calls.add("fetched " + array.length());
		}

		@Override
		public void onListButtonClicked(Context context, ListButton button) {
			calls.add("list " + button.category + " " + button.categoryFilter);
		}

		@Override
		public void onPreferenceChanged(Context context, String key, Object value) {
			calls.add("changed " + key + " " + value);
		}

		@Override
		public void onSegmentViewAppearing(Activity activity, Intent intent) {
			calls.add("segments");
		}
	}

	/** The host's own message screen. */
	public static class HostMessageView extends PopinfoBaseMessageView {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.popinfo_message_view);
			// With the layout set, loadMessage leads to onMessageLoaded, which the first test
			// expects as the last recorded hook.
			loadMessage();
		}

		@Override
		protected void onMessageLoaded(Message2 message) {
			calls.add("loaded " + message.content);
		}
	}

	@Test
	public void theHostsCallbackClassGetsItsHooks() throws Exception {
		host("POPINFO_CALLBACK_CLASS", HostCallback.class.getName());
		calls.clear();
		// calls is cleared before registration, so the registration hook is the first one
		// recorded.
		StubServer server = registered();
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		fetched();

		push(sale);
		PopinfoPopup popup = Robolectric.buildActivity(PopinfoPopup.class, started(PopinfoPopup.class)).setup().get();
		popup.findViewById(R.id.show).performClick();
		Intent open = shadowOf(popup).getNextStartedActivity();
		assertEquals(HostMessageView.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(HostMessageView.class, open).setup();
		// Expected order: registration with the Popinfo id, a fetch of one message, the push, the
		// message screen appearing, then the message body loaded.
		assertEquals("[registered " + Popinfo.getPopinfoId(app()) + ", fetched 1, push " + sale.id
				+ ", appeared Sale, loaded All drinks 10% off]", calls.toString());
	}

	@Test
	public void theHostsCallbackHearsOfTheListButtonTheSettingsAndTheSegmentForm() throws Exception {
		host("POPINFO_CALLBACK_CLASS", HostCallback.class.getName());
		StubServer server = registered();
		StubServer.PopinfoMessage coupon = server.addPopinfoMessage("Coupon", "Free coffee");
		coupon.category = "coupon";
		fetched();
		// Cleared after the fetch, so only the hooks of the steps below are compared.
		calls.clear();

		PopinfoMessageView view = view(coupon.id);
		// The list button finishes the message view and starts no activity; the callback gets a
		// ListButton whose category and filter are both the message's "coupon".
		view.findViewById(R.id.goto_list).performClick();
		assertTrue(view.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
		click(settings, "popinfo_enabled");
		// Waits until three hooks are in (appeared, list, changed) before going on to the segment
		// form.
		await(() -> calls.size() == 3);
		click(settings, "popinfo_segment_settings");
		// The segment settings item starts PopinfoWebView; building that activity fires
		// onSegmentViewAppearing.
		Robolectric.buildActivity(PopinfoWebView.class, started(PopinfoWebView.class)).setup();
		assertEquals("[appeared Coupon, list coupon coupon, changed popinfo_enabled false, segments]", calls.toString());
	}

	@Test
	public void aCallbackClassThatIsMissingOrNoCallbackLeavesTheSdksOwnHooks() throws Exception {
		for (String name : new String[] {"jp.example.Missing", "java.lang.String"}) {
			// resetSdk between names so each loop reads the callback class afresh;
			// "java.lang.String" loads but is no callback, "jp.example.Missing" doesn't load.
			resetSdk();
			host("POPINFO_CALLBACK_CLASS", name);
			assertEquals(PopinfoMessageView.class, CallbackDispatcher.getMessageActivityClass(app()));
		}
	}
}
