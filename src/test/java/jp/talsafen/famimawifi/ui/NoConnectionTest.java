/*
 * Robolectric tests for the no-connection page that MainActivity brings up when the network is
 * lost and closes when it returns. The network helper sets the shadow ConnectivityManager's active
 * network, calls every network callback registered with it, and then idles the main looper, so any
 * page start or finish is done before the next assertion. The page opens only while the
 * ActivityManager shadow reports MainActivity as the top task, which appInFront arranges.
 * openedPage takes the next started intent, so each test must first clear the permission request
 * that MainActivity starts during setup.
 */
package jp.talsafen.famimawifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

	/**
	 * One application and connectivity service shared by the tests and helpers; the connectivity
	 * shadow holds the callbacks that network() calls.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity =
			(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	@Test
	public void losingTheNetworkOpensTheNoConnectionPageAndGettingItBackClosesIt() {
		// Resets the stub server before any activity is built, so this test sees none of the
		// requests from earlier tests.
		StubServer.start().reset();
		// Set before setup, so the top-task check already passes when the network drops.
		appInFront();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(app).clearNextStartedActivities(); // the permission request

		network(false);
		UnableConnectionActivity page = openedPage();
		// A back press sent down and up leaves the page open: only the network coming back may
		// close it.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());

		network(true);
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageOpensOnlyWhileTheAppIsInFrontThenAlsoOnItsStart() {
		StubServer.start().reset();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(app).clearNextStartedActivities(); // the permission request
		network(false);
		// No task is reported on top yet, so the loss starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Moving the main screen to the background and back, now with the app on top, runs onStart
		// while the network is still down, and that start opens the page.
		main.pause().stop();
		appInFront();
		main.restart().resume(); // BaseActivity.onStart
		UnableConnectionActivity page = openedPage();
		network(true);
		assertTrue(page.isFinishing());

		// The main screen gone, its network callback goes with it.
		main.pause().stop().destroy();
		// Destroying the main screen must unregister its callback; one left behind would still be
		// called on later network changes.
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}

	/** getRunningTasks then reports our activity on top (it reports no task before). */
	private void appInFront() {
		// A single task whose top activity is MainActivity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** The device loses or gets back its network and tells the registered network callbacks. */
	private void network(boolean connected) {
		// Null info is the disconnected state; the connected case builds a connected Wi-Fi
		// network.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
		// Only callbacks registered at this moment are told, and each gets the same Network with
		// id 1.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			if (connected) {
				callback.onAvailable(ShadowNetwork.newInstance(1));
			} else {
				callback.onLost(ShadowNetwork.newInstance(1));
			}
		}
		// Runs the work the callbacks posted, such as starting or finishing the page.
		ShadowLooper.idleMainLooper();
	}

	/** The started no-connection page, brought up as the device would. */
	private UnableConnectionActivity openedPage() {
		// Fails if the next started activity is anything but the no-connection page; the page is
		// then built from that same intent.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UnableConnectionActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(UnableConnectionActivity.class, started).setup().get();
	}
}
