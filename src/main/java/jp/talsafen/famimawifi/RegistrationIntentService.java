/*
 * IntentService that, for each intent, obtains a GCM token for the sender ID from ConfigUtil and
 * starts an UpdateTokenTask to send it to the server. It then stores the token in the default
 * preferences under "token" and subscribes it to the "global" topic. Any exception in these steps
 * is printed and ends the handling, so the steps after it are skipped.
 */
package jp.talsafen.famimawifi;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.talsafen.famimawifi.task.UpdateTokenTask;
import jp.talsafen.famimawifi.util.ConfigUtil;

/**
 *
 *将服务注册到谷歌云，并管理其令牌生成。
 *
 */

public class RegistrationIntentService extends IntentService {

	// Debug用TAG
	private static final String TAG = "RegIntentService";
	private static final String[] TOPICS = { "global" };

	public RegistrationIntentService() {
		super(TAG);
	}

	/**
	 *
	 * トークンを更新するメソッド
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// These default preferences hold the "token" key that AlarmReceiver and
		// MyGcmListenerService read; MyGcmListenerService ignores messages while that key is
		// empty.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		InstanceID instanceID = InstanceID.getInstance(this);
		try {
			// 令牌注册
			String senderID = ConfigUtil.getSenderID(getApplicationContext());
			String token = instanceID.getToken(senderID, "GCM", null);
			// 登录的令牌向服务器发送
			sendToService(token);
			Log.e("registerToken", "token received");

			// SharedPreferencesに保存
			sharedPreferences.edit().putString("token", token).apply();

			subscribeTopics(token);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新令牌请求
	 */
	private void sendToService(String token) {
		// The listener ignores the result, so a failed upload is neither retried nor recorded
		// here.
		UpdateTokenTask.UpdateTokenListener updateTokenListener = new UpdateTokenTask.UpdateTokenListener() {
			@Override
			public void onUpdateTokenCompleted(boolean result) {

			}
		};
		UpdateTokenTask updateTokenTask = new UpdateTokenTask(updateTokenListener);
		updateTokenTask.execute(RegistrationIntentService.this, token);
	}

	/**
	 * Subscribe to any GCM topics of interest, as defined by the TOPICS
	 * constant.
	 *
	 * @param token
	 *            GCM token
	 * @throws IOException
	 *             if unable to reach the GCM PubSub service
	 */
	private void subscribeTopics(String token) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS) {
			// Each topic name gets the "/topics/" prefix, so "global" becomes "/topics/global".
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}

}
