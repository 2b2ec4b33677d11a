/*
 * When its broadcast arrives and the general notification setting in the FMConst.USER preferences
 * is on (a missing setting counts as on), the receiver restarts GCM registration. It then compares
 * the token in the default preferences under "token" with the last token it recorded as
 * FMConst.PRE_TOKEN. Only a non-empty token that differs starts an UpdateTokenTask, whose
 * completion callback records that token so the same one is not sent again.
 */
package jp.talsafen.famimawifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.UpdateTokenTask;
import jp.talsafen.famimawifi.util.SystemUtil;

public class AlarmReceiver extends BroadcastReceiver implements
		UpdateTokenTask.UpdateTokenListener {

	// 广播处理定义
	private static final String TAG = "AlarmReceiver";

	// shareprefarence
	private SharedPreferences sharedPreferences;
	/**
	 * Editor of the FMConst.USER preferences, created in onReceive and reused by
	 * onUpdateTokenCompleted, so that callback relies on onReceive having run first.
	 */
	private SharedPreferences.Editor editor;

	private String registrationID = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 設定の取得
		sharedPreferences = context.getSharedPreferences(FMConst.USER,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// 是否有notificationswitch
		boolean notificationResult = sharedPreferences.getBoolean(
				FMConst.SETTINGS_GENERAL_NOTIFICATION, true);

		// 推送允许
		if (notificationResult) {
			Log.i(TAG, "Google登録開始");
			// Googleに登録手続
			SystemUtil.doGcmRegist(context);

			String preTokenOld = sharedPreferences.getString(
					FMConst.PRE_TOKEN, "");
			String preToken = PreferenceManager.getDefaultSharedPreferences(
					context).getString("token", "");

			registrationID = preToken;

			// Token New
			if (registrationID != null && !"".equals(registrationID)) {
				// 旧Tokenと差異
				if (!preTokenOld.equals(registrationID)) {
					// Tokenを更新する
					Log.d("AlarmReceiver", "Token updating begin!");
					UpdateTokenTask updateTokenTask = new UpdateTokenTask(this);
					updateTokenTask.execute(context, registrationID);
				}
			}

		}

	}

	@Override
	public void onUpdateTokenCompleted(boolean result) {
		Log.d("AlarmReceiver", "Token updating end! Result : [" + result + "]");
		// Only a successful update records the token; on failure PRE_TOKEN keeps the old value, so
		// a later broadcast compares again and retries.
		if (result) {
			// 新しRegIDで更新
			editor.putString(FMConst.PRE_TOKEN, registrationID);
			editor.commit();
		}
	}

}
