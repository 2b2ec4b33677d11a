/*
 * Tells the server that a push notification has arrived, then marks the local push status row for
 * it as arrived. run calls sendArriveMessage, which builds the headers, picks the endpoint from
 * the push content type and builds the JSON body, then sends it with doPutRequest. The row is
 * updated when the server answers 200, or at once with no request when no body can be built. A
 * non-200 answer leaves the row as it was, and exceptions are only printed.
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

public class SendArriveThread extends HttpThread implements Runnable {
	private Context context;
	private PushInfo mPushInfo;
	private String notificationId;
	private FamiMaSQLiteDataBaseHelper famiMaSQLiteDataBaseHelper;
	public SendArriveThread(Context context,PushInfo mPushInfo) {
		this.context = context;
		this.mPushInfo = mPushInfo;
		// The id is read once here, so mPushInfo must be non-null, and later changes to it do not
		// affect which row is updated.
		this.notificationId = this.mPushInfo.getNotification_id();
		famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);
	}
	@Override
	public void run() {
		sendArriveMessage();
	}
	private void sendArriveMessage() {
		HashMap<String, String> headers = initRequestParamData(context);
		String url = buildUrl(context);
		HttpEntity httpEntity;
		try {
			httpEntity = setEntity(notificationId);
			// A null body means a push whose type lacks "N" and that has no stored BSSID; such a
			// push is still marked arrived, only without telling the server.
			if (httpEntity != null) {
				HttpResponse httpResponse = doPutRequest(url, headers, httpEntity);
				// Only exactly 200 counts as delivered; any other status skips the update.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					famiMaSQLiteDataBaseHelper.updatePushStatusByArriveFlag(FMConst.SUCCESS_ARRIVE, notificationId);
					Log.i("SendArriveThread", "responseStr:" + EntityUtils.toString(httpResponse.getEntity(),"UTF-8"));
				}
			}else{
				famiMaSQLiteDataBaseHelper.updatePushStatusByArriveFlag(FMConst.SUCCESS_ARRIVE, notificationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ヘッダーをセットする
	 */
	private HashMap<String, String> initRequestParamData(Context context) {
		// The user id and stored auth token identify the caller; this variant sends no device id
		// header.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("charset", "UTF-8");
		headers.put("X-APC-User-Id", UserRegUtil.getUserID(context));
		headers.put("X-APC-Auth-Token",(String) ConfigUtil.readConfigStrValue(context, "X-APC-Auth-Token"));
		return headers;
	}

	/**
	 * URLを作成する
	 */
	private String buildUrl(Context context) {
		// "v1" is appended with no separator, so the configured base URL must end with "/", giving
		// for example base + "v1/notifications/received".
		StringBuilder builder = new StringBuilder((String) ConfigUtil.readConfigStrValue(context, "APCC4M_MFS_URL"));
		builder.append("v1");
		builder.append("/");
		// Any content type containing "N" anywhere, such as "N" or "AN", takes the plain
		// notifications path; every other type uses the Wi-Fi path.
		if (this.mPushInfo.getPush_content_type().contains("N")) {
			builder.append("notifications/received");
		} else {
			builder.append("wifi_notifications/received");
		}
		return builder.toString();
	}

	/**
	 * メッセージ 到着JSONを作成する
	 * 
	 * @return BSSIDが取得できない場合はnull
	 */
	private HttpEntity setEntity(String notificationId) throws JSONException, UnsupportedEncodingException {
		HttpEntity httpEntity = null;
		JSONObject json = new JSONObject();
		json.put("notificationId", notificationId);
		// For a Wi-Fi push the body becomes {"notification":{"notificationId":id,"apId":bssid}}; a
		// plain push sends only the notificationId inside "notification".
		if (!this.mPushInfo.getPush_content_type().contains("N")) {
			String wifiStatusWifiBssId = famiMaSQLiteDataBaseHelper.getPushStatusBssId(notificationId);
			if (wifiStatusWifiBssId == null|| "".equals(wifiStatusWifiBssId)) {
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
