/*
 * Handles incoming GCM messages only once a token has been stored in the default preferences. A
 * message whose update code is "1" starts an UpdateCampaignImage run, whose completion sets
 * BusinessUtil.isUpdateCampaign. Any other message is checked by BusinessUtil.isShowNotification;
 * if it passes, it is saved, marked as arrived and shown as a notification.
 */
package jp.talsafen.famimawifi;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.UpdateCampaignImage;
import jp.talsafen.famimawifi.util.BusinessUtil;

/**
 * GCMのプッシュメッセージを受信する
 *
 */
public class MyGcmListenerService extends GcmListenerService implements UpdateCampaignImage.OnUpdateCampaignCompletedListener {

	private static final String TAG = "MyGcmListenerService";

	/**
	 * 推送情报を分析する、また通知を作成する。
	 *
	 * @param from
	 * @param data
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		String regID = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");
		if (regID.isEmpty()) {
			return;
		}

		// 通知IDが1000を超えたら初期化する
		if (FMConst.NOTIFICATION_INDEX > 1000) {
			resetNotificationIndex();
		}

		// プッシュ情報解析を行う
		String pushPopup = data.getString(FMConst.IN_PUSH_POPUP);
		String notificationId = data.getString(FMConst.IN_NOTIFICATION_ID);
		String updateCode = data.getString(FMConst.IN_UPDATE_CODE);

		Log.d(TAG, "プッシュの notificationId: " + notificationId);
		Log.d(TAG, "APCCの userId: " + UserRegUtil.getUserID(this));

		// 広告一覧の更新の処理
		if ("1".equals(updateCode)) {
			UpdateCampaignImage updateCampaignImage = new UpdateCampaignImage(
					this, this);
			updateCampaignImage.execute();
			// Campaign-refresh messages stop here and never produce a notification, whatever their
			// other fields hold.
			return;
		}

		// 通知を出せるかどうかを判断する
		boolean isCanNotification = BusinessUtil.isShowNotification(this, notificationId);

		// 通知を出す
		if (isCanNotification) {
			PushInfo pushInfo = new PushInfo();
			pushInfo.setPush_popup(pushPopup);
			pushInfo.setNotification_id(notificationId);
			// Messages handled by this service are stored with content type "N".
			pushInfo.setPush_content_type("N");

			// プッシュ通知を保存する
			BusinessUtil.insertPushNotification(MyGcmListenerService.this, pushInfo);
			// 到着ステータスを更新する
			BusinessUtil.updateStatusForArrive(MyGcmListenerService.this, pushInfo);

			BusinessUtil.generateNotification(getApplicationContext(), pushInfo);
		}
	}

	/**
	 * 初期化通知ID
	 */
	public static void resetNotificationIndex() {
		FMConst.NOTIFICATION_INDEX = 0;

	}

	/**
	 * 实时广告更新
	 */
	@Override
	public void onUpdateCampaignCompleted(boolean isUpdateCampaign) {
		BusinessUtil.isUpdateCampaign = isUpdateCampaign;
	}

}
