/*
 * Tells the server that the user opened a push notification, then marks its local push status row
 * as opened. run calls sendOpenMessage, which builds headers, chooses the "opened" endpoint by
 * push content type and builds the JSON body before a PUT through doPutRequest. The row is updated
 * on a 200 answer, or with no request when a Wi-Fi push has no stored BSSID. Other statuses leave
 * the row unchanged and exceptions are only printed.
 */
package jp.talsafen.famimawifi.common;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.bean.PushInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOpenThread extends HttpThread implements Runnable{
	private Context context;
    private PushInfo mPushInfo;
    private String notificationId;
    private FamiMaSQLiteDataBaseHelper famiMaSQLiteDataBaseHelper;
    private static final String TAG = "SendOpenThread";
    public SendOpenThread(Context context,PushInfo mPushInfo) {
    	this.context = context;
    	this.mPushInfo = mPushInfo;
    	// Captured once at construction, so mPushInfo must be non-null here.
    	this.notificationId = this.mPushInfo.getNotification_id();
    	famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);
	}
	@Override
	public void run() {
		sendOpenMessage();
	}
	private void sendOpenMessage(){
		HashMap<String, String> headers = initRequestParamData(context);
		String url = buildUrl(context);
		HttpEntity httpEntity;
		try {
			httpEntity = setEntity(notificationId);
			// A null body skips the request but still sets the opened flag, so a Wi-Fi push
			// without a BSSID counts as opened locally.
			if (httpEntity != null) {
				HttpResponse httpResponse = doPutRequest(url, headers, httpEntity);
				// Any status other than 200 leaves the opened flag unset.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					famiMaSQLiteDataBaseHelper.updatePushStatusByOpenedFlag(FMConst.SUCCESS_OPEN, notificationId);
					Log.i(TAG, "responseStr:" + EntityUtils.toString(httpResponse.getEntity(),"UTF-8"));
				}
			}else{
				famiMaSQLiteDataBaseHelper.updatePushStatusByOpenedFlag(FMConst.SUCCESS_OPEN, notificationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ヘッダーをセットする
	 */
	private HashMap<String, String> initRequestParamData(Context context) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("charset", "UTF-8");
		headers.put("X-APC-User-Id", UserRegUtil.getUserID(context));
		// Unlike the arrival report, the opened report also sends the device id.
		headers.put("X-APC-Device-Id", ConfigUtil.getDeviceId(context));
		headers.put("X-APC-Auth-Token",(String) ConfigUtil.readConfigStrValue(context, "X-APC-Auth-Token"));
		return headers;
	}

	/**
	 * URLを作成する
	 */
	private String buildUrl(Context context) {
		// The base URL is joined to "v1" directly and needs its own trailing "/"; for example a
		// plain push goes to base + "v1/notifications/opened".
		StringBuilder builder = new StringBuilder((String) ConfigUtil.readConfigStrValue(context, "APCC4M_MFS_URL"));
		builder.append("v1");
		builder.append("/");
		if (this.mPushInfo.getPush_content_type().contains("N")) {
			builder.append("notifications/opened");
		} else {
			builder.append("wifi_notifications/opened");
		}
		return builder.toString();
	}

	/**
	 * メッセージ 既読JSONを作成する
	 * 
	 * @return BSSIDが取得できない場合はnull
	 */
	private HttpEntity setEntity(String notificationId) throws JSONException, UnsupportedEncodingException {
		HttpEntity httpEntity = null;
		JSONObject json = new JSONObject();
		json.put("notificationId", notificationId);
		// A plain push, whose type contains "N", gives
		// {"notification":{"notificationId":id,"pushType":"0"}}; a Wi-Fi push gives apId with the
		// stored BSSID instead of pushType.
		if (this.mPushInfo.getPush_content_type().contains("N")) {
			json.put("pushType", "0");
		} else {
			String wifiStatusWifiBssId = famiMaSQLiteDataBaseHelper.getPushStatusBssId(notificationId);
			if (wifiStatusWifiBssId == null
					|| "".equals(wifiStatusWifiBssId)) {
				return null;
			}
			json.put("apId", wifiStatusWifiBssId);
		}
		JSONObject jsonData = new JSONObject();
		jsonData.put("notification", json);
		httpEntity = new StringEntity(jsonData.toString(),"UTF-8");
		return httpEntity;
	}
}
