/*
 * Asks the server, in the background, about the Wi-Fi push notification for the access point the
 * device has connected to. doInBackground builds a GET URL whose query carries the configured
 * Wi-Fi type and the AP ID, sends it with auth and user headers, and lets FeedbackUtil turn the
 * response into a status, a message and a JSON string. The message and JSON are kept in fields so
 * onPostExecute can hand all three to the listener.
 */
package jp.co.renriza.apcc4m.sdk.task;

import android.content.Context;

import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.bean.ResponseInfo;
import jp.co.renriza.apcc4m.sdk.common.ConfigConst;
import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.FeedbackUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegConst;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;

import org.apache.http.HttpResponse;

/**
 * Wi-Fi接続Push通知(GET)の非同期タスク
 */
public class GetWifiPushNotificationTask extends
		AbstractHttpAsyncTask<Object, Object, Boolean> {

	/**
	 * リスナー
	 */
	private GetWifiPushNotificationListener listener;

	/**
	 * トーストメッセージ
	 */
	private String toastMsg;

	/**
	 * レスポンスJSON文字列
	 */
	private String responseJson;

	/**
	 * コンストラクタ
	 * @param listener
	 */
	public GetWifiPushNotificationTask(GetWifiPushNotificationListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean result = false;

		try {
			// params[0] must be a Context and params[1] the connected AP ID as a String; other
			// input ends in the catch.
			Context context = (Context) params[0];

			String apcc4mUserId = UserRegUtil.getUserID(context);
			String connectApId = (String) params[1];
			// The Wi-Fi type is stored as an int and turned into text for the query parameter.
			String wifiTypeKey = String.valueOf(ConfigUtil
					.readConfigIntValue(context,
							ConfigConst.APCC4M_WIFI_TYPE));

			String apcc4mMfsUrl = (String) ConfigUtil.readConfigStrValue(
					context, ConfigConst.APCC4M_MFS_URL);

			String url = ConfigUtil.getUrl(apcc4mMfsUrl,
					ConfigConst.API_VERSION, "/",
					ConfigConst.WIFINOTIFICATIONS, "?",
					ConfigConst.APIDTYPE, wifiTypeKey,
					"&", ConfigConst.APID, connectApId);

			// HTTPヘッダを設定
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN, (String) ConfigUtil
					.readConfigStrValue(context,
							ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN));
			headers.put(UserRegConst.CONTENT_TYPE_KEY, UserRegConst.CONTENT_TYPE_MIME_JSON);
			headers.put(ConfigConst.HTTP_HEADER_APC_USER_ID, apcc4mUserId);

			HttpResponse response = doGetRequest(url, headers);

			ResponseInfo responseInfo = FeedbackUtil.doResponse(response,
					FeedbackUtil.DoResponseEnum.WifiPushGet);
			// Success, toast text and response JSON all come from the ResponseInfo built by
			// FeedbackUtil for the WifiPushGet case.
			result = responseInfo.isStatus();
			toastMsg = responseInfo.getMessage();
			responseJson = responseInfo.getStrJson();
		} catch (Exception e) {
			// Any failure sets a fixed error message and returns false; responseJson keeps its
			// previous value, which is null for a fresh task.
			toastMsg = ConfigConst.ERROR_US2_13_05;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onCancelled is not overridden, so a cancelled task never reaches the listener, because
		// AsyncTask skips onPostExecute after cancellation.
		listener.onGetWifiPushNotificationCompleted(result, toastMsg,
				responseJson);
	}

	/**
	 * Wi-Fi接続Push通知(GET)の完了時のコールバックを行うリスナーインターフェース。
	 */
	public interface GetWifiPushNotificationListener {
		/**
		 * Wi-Fi接続Push通知(GET)の完了時の処理を行う。
		 * 
		 * @param result
		 *            処理の結果
		 * @param msg
		 *            トーストメッセージ
		 * @param response
		 *            レスポンスJSON
		 */
		public void onGetWifiPushNotificationCompleted(Boolean result,
				String msg, String response);
	}

}
