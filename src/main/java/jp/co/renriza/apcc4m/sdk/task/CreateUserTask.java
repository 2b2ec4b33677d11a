/*
 * Registers a user on the server in the background: it stamps the device ID onto the supplied
 * UserRegInfo, posts it as JSON, and on a 201 response stores the user ID extracted from the
 * response. The boolean outcome reaches the optional listener through onPostExecute, or false
 * through onCancelled.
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
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * ユーザー情報登録の非同期タスク
 */
public class CreateUserTask extends AbstractHttpAsyncTask<Object, Object, Boolean> {

	/**
	 * リスナー
	 */
	CreateUserListener listener;

	/**
	 * コンストラクタ
	 * @param listener
	 */
	public CreateUserTask(CreateUserListener listener) {
		this.listener = listener;
	}

	/**
	 * コンストラクタ
	 */
	public CreateUserTask() {
	}

	/**
	 * params[0] must be a Context and params[1] a UserRegInfo; any other input fails a cast inside
	 * the try and yields false.
	 */
	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean result = false;
		String url = null;
		HashMap<String, String> headers = null;

		try {
			Context context = (Context) params[0];
			UserRegInfo info = (UserRegInfo) params[1];

			// ユーザ情報にデバイスIDをセット
			info.setDeviceId(ConfigUtil.getDeviceIdAfter6(context));

			// The device ID is set before this check, so the passed info is changed even when
			// registration stops for a missing registration ID.
			String regId = info.getRegId();
			if (regId == null || "".equals(regId)) {
				Log.e(ConfigConst.APCC_SDK_TAG, "Registration ID is empty.");
				// The finally block still runs, so the connection is shut down on this early
				// return too.
				return result;
			}

			String apcc4mMfsUrl = (String) ConfigUtil
					.readConfigStrValue(context,
							ConfigConst.APCC4M_MFS_URL);

			url = ConfigUtil.getUrl(apcc4mMfsUrl, ConfigConst.API_VERSION,
					"/", ConfigConst.USER_REGIST_URL_PTRN);

			headers = new HashMap<String, String>();
			headers.put(UserRegConst.CONTENT_TYPE_KEY, UserRegConst.CONTENT_TYPE_MIME_JSON);
			headers.put(ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN, (String) ConfigUtil
					.readConfigStrValue(context,
							ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN));
			// The header's device ID is read through the application context, while the body's
			// device ID used the given context.
			headers.put(ConfigConst.HTTP_HEADER_APC_DEVICE_ID,
					ConfigUtil.getDeviceIdAfter6(context.getApplicationContext()));

			HttpResponse response;
			StringEntity requestEntity = new StringEntity(info.toJSON()
					.toString(), UserRegConst.SEND_MSG_CHARSET);

			response = doPostRequest(url, headers, requestEntity);

			switch (response.getStatusLine().getStatusCode()) {
			// Only 201 Created counts as success, and then the result is whatever storing the
			// extracted user ID reports; any other status gives false without reading the body.
			case HttpStatus.SC_CREATED:
				String userId = UserRegUtil.extractUserID(response);
				result = UserRegUtil.setUserID(context, userId);
				break;
			default:
				result = false;
			}
		} catch (Exception e) {
			Log.e(ConfigConst.APCC_SDK_TAG, "Error occured in User Creation", e);
			result = false;
		} finally {

			shutdownConnection();
		}
		return result;
	}

	@Override
	protected void onCancelled() {
		// Both callbacks check the listener because the no-argument constructor leaves it null.
		if (listener != null) {
			listener.onCreateUserCompleted(false);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.i(ConfigConst.APCC_SDK_TAG,
				"Create user process completed with status : " + result);
		if (listener != null) {
			listener.onCreateUserCompleted(result);
		}
	}

	public interface CreateUserListener {
		public void onCreateUserCompleted(boolean result);
	}
}
