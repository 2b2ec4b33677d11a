/*
 * Robolectric tests of the static Popinfo calls a host app makes: unread counts and the message
 * list, enabling, registering and unregistering, status checks against the server, and the calls
 * that open activities. Each test starts from the StubServer given by
 * newProcessTenMinutesAfterBoot, and most obtain consent through consented() first. Unread counts
 * arrive through a callback, so they are collected in counts and compared as a list in call order.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.answer;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.await;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.consented;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.newProcessTenMinutesAfterBoot;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.quavalor.popinfo.sdk.tracking.Message2;
import jp.talsafen.famimawifi.ui.MainActivity;
import stub.server.StubServer;

/** P12 the calls a host app makes on Popinfo. */
@RunWith(PopinfoTestSupport.Sandbox.class)
public class PublicCallsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	/**
	 * Holds each count passed to the getUnreadMessagesCounts callbacks, in arrival order; JUnit
	 * creates a new instance for each test, so each test gets an empty list.
	 */
	private final List<Integer> counts = new ArrayList<>();

	@Before
	public void freshInstall() throws Exception {
		server = newProcessTenMinutesAfterBoot();
	}

	@Test
	public void theHostGetsTheUnreadCountAndTheMessages() {
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		server.addPopinfoMessage("Coupon", "Free coffee");
		Activity host = consented();
		Popinfo.getUnreadMessagesCounts(host, counts::add);
		// The count arrives through the callback, so the test waits for the first value before
		// asserting.
		await(() -> !counts.isEmpty());
		assertEquals(Arrays.asList(2), counts);
		ArrayList<?> messages = Popinfo.getListData(host);
		// "Coupon", the message added last, comes first in the list, and its read flag "0" marks
		// it unread.
		assertEquals("Coupon", ((Message2) messages.get(0)).title);
		assertEquals("0", ((Message2) messages.get(0)).read);
	}

	@Test
	public void aMessageReadIsNoLongerCounted() {
		server.addPopinfoMessage("Sale", "All drinks 10% off");
		Activity host = consented();
		Popinfo.updateListData(host);
		// runServices lets the list update run, so that getListData then holds the message whose
		// id updateReadFlag marks.
		runServices();
		Popinfo.getUnreadMessagesCounts(host, counts::add);
		PopinfoMessageProvider.updateReadFlag(host, ((Message2) Popinfo.getListData(host).get(0)).id, 1);
		Popinfo.getUnreadMessagesCounts(host, counts::add);
		// After the only message is marked read with flag 1, the count falls from 1 to 0.
		assertEquals(Arrays.asList(1, 0), counts);
	}

	@Test
	public void aHostThatSaidNoCanEnableRegisterAndUnregister() {
		Popinfo.checkStatus(Robolectric.buildActivity(Activity.class).setup().get());
		// After these dialog answers, the device is registered by the explicit setEnabled and
		// registerPopinfo calls, as the server's single user id shows.
		answer(true, false, true);
		Popinfo.setEnabled(app);
		Popinfo.registerPopinfo(app);
		runServices();
		String id = Popinfo.getPopinfoId(app);
		assertEquals(Arrays.asList(id), server.popinfoUserIds());
		Popinfo.unregisterPopinfo(app);
		runServices();
		assertNull(Popinfo.getPopinfoId(app));
		assertTrue(server.popinfoUserIds().isEmpty());
	}

	@Test
	public void getStatusDropsTheRegistrationWhenTheServerHasPushOff() {
		consented();
		// Push is switched off on the server first, so getStatus drops the local registration and
		// queues an UNREGISTER for the push host.
		assertTrue(ApiClient.updateUser(app, "push_enabled", false));
		Popinfo.getStatus(app);
		assertFalse(Preferences.isRegistered(app));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", runServices().get(0).getAction());
	}

	@Test
	public void theHostOpensAMessageOrItsMainScreen() {
		Activity host = consented();
		Popinfo.showMessageView(host, 42);
		Intent message = shadowOf(host).getNextStartedActivity();
		assertEquals(PopinfoMessageView.class.getName(), message.getComponent().getClassName());
		// The numeric id 42 reaches the message view as the string extra "42".
		assertEquals("42", message.getStringExtra("id"));
		Popinfo.goToMainActivity(host);
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// goToMainActivity starts MainActivity and also finishes the calling activity.
		assertTrue(host.isFinishing());
	}
}
