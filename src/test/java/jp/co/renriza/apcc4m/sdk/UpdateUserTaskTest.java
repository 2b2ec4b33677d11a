package jp.co.renriza.apcc4m.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renriza.apcc4m.sdk.bean.UserRegInfo;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.co.renriza.apcc4m.sdk.task.UpdateUserTask;
import jp.talsafen.famimawifi.AppTestSupport;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateUserTaskTest {

	@Test
	public void theServerHoldsTheChangedUser() throws Exception {
		StubServer server = StubServer.start();
		// Clears users and requests left by other tests, so only this test's data counts.
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		String id = server.addUser();
		UserRegUtil.setUserID(app, id);
		UserRegInfo info = new UserRegInfo();
		info.setGender("F");
		info.setBirthDate("19900401");
		info.setAge(35);
		info.setEmail("hanako@mail.example");

		// The fields set on UserRegInfo reach the server under its own names, birthDate as dob.
		assertEquals(Boolean.TRUE, update(app, info));
		JSONObject user = server.mfsUser(id);
		assertEquals("F", user.getString("gender"));
		assertEquals("19900401", user.getString("dob"));
		assertEquals(35, user.getInt("age"));
		assertEquals("hanako@mail.example", user.getString("email"));
	}

	@Test
	public void failuresGiveFalse() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		// A user the server doesn't know: it answers a fault.
		UserRegUtil.setUserID(app, "apc999");
		assertEquals(Boolean.FALSE, update(app, new UserRegInfo()));
		// The failed update must not have created the unknown user on the server.
		assertTrue(server.mfsUserIds().isEmpty());
		// No server: the request fails and the task is cancelled.
		server.stop();
		assertEquals(Boolean.FALSE, update(app, new UserRegInfo()));
	}

	/** Runs the task as a host app would and waits (at most 10 s) for its listener. */
	static Boolean update(Application app, UserRegInfo info) {
		// Null until the listener runs; the atomic reference makes the value it sets visible to
		// the waiting test thread.
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		new UpdateUserTask(new UpdateUserTask.UpdateUserListener() {
			@Override
			public void onUpdateUserCompleted(boolean ok) {
				result.set(ok);
			}
		}).execute(app, info);
		AppTestSupport.await(() -> result.get() != null);
		return result.get();
	}
}
