/*
 * Fetches the stored user's registration record from the server in the background and hands it to
 * the listener. doInBackground builds the URL from the configured base plus the stored user ID,
 * sends a GET with auth, user and device headers, and parses the body into a UserRegInfo.
 * onPostExecute passes that record on, and onCancelled passes null.
 */
package jp.co.renriza.apcc4m.sdk.task;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.bean.UserRegInfo;
import jp.co.renriza.apcc4m.sdk.common.ConfigConst;
import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegConst;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ユーザー情報取得の非同期タスク
 */
public class GetUserTask extends AbstractHttpAsyncTask<Context, Object, UserRegInfo> {

	/**
	 * リスナー
	 */
	GetUserListener listener;

	/**
	 * コンストラクタ
	 * @param listener
	 */
	public GetUserTask(GetUserListener listener) {
		this.listener = listener;
	}

	@Override
	protected UserRegInfo doInBackground(Context... params) {
		UserRegInfo res = null;
		String url = null;
		HashMap<String, String> headers = null;

		// Only params[0] is used; the config reads and header setup sit outside the try, so only
		// request and parsing failures are turned into a null result.
		Context context = params[0];
		String userId = UserRegUtil.getUserID(context);
		String deviceId = ConfigUtil.getDeviceId(context);

		String apcc4mMfsUrl = (String) ConfigUtil.readConfigStrValue(context,
				ConfigConst.APCC4M_MFS_URL);

		url = ConfigUtil.getUrl(apcc4mMfsUrl, ConfigConst.API_VERSION,
				"/", ConfigConst.USER_REGIST_URL_PTRN,
				"/", userId);

		headers = new HashMap<String, String>();
		headers.put(ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN, (String) ConfigUtil
				.readConfigStrValue(context, ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN));
		headers.put(ConfigConst.HTTP_HEADER_APC_USER_ID, userId);
		headers.put(ConfigConst.HTTP_HEADER_APC_DEVICE_ID, deviceId);
		headers.put(UserRegConst.CONTENT_TYPE_KEY, UserRegConst.CONTENT_TYPE_MIME_JSON);

		try {
			HttpResponse result = this.doGetRequest(url, headers);
			// The body is parsed as JSON whatever the status code, so a reply that is not valid
			// JSON also ends in the catch with null.
			JSONObject json = new JSONObject(EntityUtils.toString(result
					.getEntity(), "UTF-8"));
			res = UserRegUtil.extractJSONResult(json);
		} catch (Exception e) {
			Log.e(ConfigConst.APCC_SDK_TAG, "Failed to get User information.", e);
			res = null;
		} finally {

			shutdownConnection();
		}

		return res;
	}

	@Override
	protected void onCancelled() {
		// The listener is called without a null check, so the constructor must receive a non-null
		// one; a null argument here means failure or cancellation.
		listener.onGetUserCompleted(null);
	}

	@Override
	protected void onPostExecute(UserRegInfo info) {
		listener.onGetUserCompleted(info);
	}

	public interface GetUserListener {
		public void onGetUserCompleted(UserRegInfo info);
	}
}
