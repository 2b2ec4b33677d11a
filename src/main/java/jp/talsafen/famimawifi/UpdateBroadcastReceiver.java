/*
 * When it receives a broadcast, logged as a version upgrade, it restarts GCM registration through
 * SystemUtil.doGcmRegist if the general notification setting in the FMConst.USER preferences is
 * on. A missing setting counts as on. Unlike AlarmReceiver, it does not compare or send tokens
 * itself.
 */
package jp.talsafen.famimawifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.SystemUtil;

/**
 * バージョンアップの検知
 */

public class UpdateBroadcastReceiver extends BroadcastReceiver {

	// 广播处理定义
	private static final String TAG = "UpdateBroadcastReceiver";

	// shareprefarence
	private SharedPreferences sharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		// バージョンアップ
		Log.e(TAG, "Version Up");
		// 設定の取得
		sharedPreferences = context.getSharedPreferences(FMConst.USER,
				Context.MODE_PRIVATE);

		// 是否有notificationswitch
		boolean notificationResult = sharedPreferences.getBoolean(
				FMConst.SETTINGS_GENERAL_NOTIFICATION, true);

		// 推送允许
		if (notificationResult) {
			Log.i(TAG, "Google登録開始");
			// Googleに登録手続
			SystemUtil.doGcmRegist(context);

		}

	}

}
