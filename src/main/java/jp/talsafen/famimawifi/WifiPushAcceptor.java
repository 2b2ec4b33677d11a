/*
 * Decides whether to fetch Wi-Fi pushes and turns new ones into notifications.
 * wifiPushAcceptorControl stores the context and BSSID and passes four checks: the Wi-Fi
 * notification setting, network connectivity, Wi-Fi being enabled, and an SSID that contains
 * FMConst.FAMIMA_WIFI_SSID. It then starts GetWifiPushTask. The task's callback parses the JSON
 * and keeps only the pushes BusinessUtil.getNewPush returns. It records them in the status and
 * history tables with the saved BSSID, then shows one notification per push.
 */
package jp.talsafen.famimawifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.JSONParser;
import jp.talsafen.famimawifi.common.WifiAdmin;
import jp.talsafen.famimawifi.task.GetWifiPushTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.SystemUtil;

import org.json.JSONObject;

/**
 *
 * PUSHキャプチャして・確認して・プッシュ生成
 *
 *
 */
public class WifiPushAcceptor implements GetWifiPushTask.GetWifiPushListener {
	private static String TAG = "WifiPushAcceptor";

	// コンテキスト
	private Context mContext;

	// 接続Wifiのbssid
	private String bssid;

	/**
	 * wifiプッシュ取得の制御
	 * */
	public void wifiPushAcceptorControl(Context context) {

		// コンテキスト保存
		mContext = context;

		// 获取Wifi相关信息
		WifiAdmin wifiAdmin = new WifiAdmin(context);

		// 检查是否有通知开关
		if (!isNotificationSwitch(context)) {
			return;
		}

		// ネット接続状态確認
		if (!SystemUtil.checkNet(context)) {
			return;
		}

		// wifi有効場合、且つwifi接続されている
		if (WifiManager.WIFI_STATE_ENABLED != wifiAdmin.checkState()) {
			return;
		}

		// 接続されたWIFIの名前を取得
		String ssid = wifiAdmin.getSSID();
		// 接続されたWIFIのbssidを取得
		bssid = wifiAdmin.getBSSID();

		// bssid is kept in a field because the asynchronous callback needs it later to tag the
		// push status rows it inserts.
		Log.i(TAG, "接続済みWIFIのSSID: " + ssid);
		Log.i(TAG, "接続済みWIFIのBSSID: " + bssid);

		// SSIDが正しいのかどうか
		if (!isCorrectSSID(ssid)) {
			return;
		}

		// サーバから新しいwifiプッシュを取得する
		getNewWifiPush(context, bssid);
	}

	/**
	 * サーバから新しいwifiプッシュ情報を取得する
	 */
	private void getNewWifiPush(Context context, String bssid) {

		// 通信
		GetWifiPushTask getWifiPushTask = new GetWifiPushTask(this);
		getWifiPushTask.execute(context, bssid);
	}

	/**
	 * 判断通知开关是否已经打开的
	 *
	 * @param context
	 * @return
	 */
	public boolean isNotificationSwitch(Context context) {
		// 获取sharePrefarence检查情况，通知开关
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				FMConst.USER, Context.MODE_PRIVATE);

		// 检查情况，的开关
		if (sharedPreferences.getBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION,
				true)) {
			// A missing SETTINGS_WIFI_NOTIFICATION setting defaults to true, so Wi-Fi pushes are
			// allowed until false is stored.
			return true;
		}

		return false;
	}

	/**
	 * 文字列を比較してSSIDが正しいか確認する
	 *
	 * @param ssid
	 *            接続WIFIのSSID
	 * @return 一致したら true 不一致の場合 false
	 */
	public boolean isCorrectSSID(String ssid) {
		// This is a substring match, not equality: an SSID that contains FMConst.FAMIMA_WIFI_SSID
		// anywhere passes, and a null SSID fails.
		return ssid != null && ssid.contains(FMConst.FAMIMA_WIFI_SSID);
	}

	/**
	 * wifiプッシュ情報の取得完了時の処理
	 *
	 * @param wifiPushJSON
	 *            所有的数据WiFi推送
	 */
	@Override
	public void onGetWifiPushCompleted(JSONObject wifiPushJSON) {
		Log.i(TAG, "WIFIプシュ情報の取得が成功しました。");

		// JSONを解析する
		List<PushInfo> pushInfoList = JSONParser
				.jsonToWifiInfoList(wifiPushJSON);

		// A null parse result ends processing with nothing stored or shown.
		if (pushInfoList == null) {
			return;
		}

		// データベースハンドラ（single tone）の戻り値得る
		FamiMaSQLiteDataBaseHelper myHandler = FamiMaSQLiteDataBaseHelper
				.newInstanceSQLHelper(mContext);

		// ＜推送履歴＞本地の新规PUSH取得
		List<PushInfo> pushInfos = BusinessUtil.getNewPush(myHandler,
				pushInfoList);

		// 新規プーッシュはない判断
		if (pushInfos.size() == 0) {
			// An empty list of new pushes means nothing is written to either table and no
			// notification is shown.
			return;
		}

		// ＜推送履歴＞PUSH新規插入表
		myHandler.insertPushStatusByList("0", pushInfos,
				bssid);
		// ＜履歴データ＞PUSH新规插入表
		myHandler.insertPushHistoryByList(pushInfos);

		// プーッシュ生成
		generateNotificationDialog(pushInfos);
	}

	/**
	 * 推送一个或多个信息
	 *
	 * @param pushInfoList
	 *            推送的消息列表
	 */
	private void generateNotificationDialog(List<PushInfo> pushInfoList) {

		// Each push gets its own notification from BusinessUtil.generateNotification, in list
		// order.
		Log.i(TAG, "WIFIプッシュが生成しました");
		// プーッシュ生成
		for (PushInfo pushInfo : pushInfoList) {
			// 生成通知
			BusinessUtil.generateNotification(mContext, pushInfo);
		}
	}
}
