/*
 * Sends the user's updated registration data to the server in the background and reports to the
 * listener whether a record came back. doInBackground PUTs the UserRegInfo as JSON to the URL for
 * the stored user ID and parses the reply into a UserRegInfo. onPostExecute turns a non-null
 * record into true. A failure cancels the task, so the listener then gets false through
 * onCancelled instead.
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
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ユーザ情報更新の非同期タスクです。
 */
public class UpdateUserTask extends AbstractHttpAsyncTask<Object, Object, UserRegInfo>{

	/**
	 * ユーザ情報更新のタスク完了通知用のリスナ
	 */
	UpdateUserListener listener;

	/**
	 * コンストラクタ
	 * @param listener
	 */
	public UpdateUserTask(UpdateUserListener listener) {
		this.listener = listener;
	}

	@Override
	protected UserRegInfo doInBackground(Object... params) {
		UserRegInfo res = null;
		// params[0] must be a Context and params[1] the UserRegInfo to send; these casts and the
		// config reads run outside the try.
		Context context = (Context) params[0];
		UserRegInfo info = (UserRegInfo) params[1];

		String userId = UserRegUtil.getUserID(context);

		String apcc4mMfsUrl = (String) ConfigUtil.readConfigStrValue(context, ConfigConst.APCC4M_MFS_URL);

		String url = ConfigUtil.getUrl(apcc4mMfsUrl,
				ConfigConst.API_VERSION,
				"/",
				ConfigConst.USER_REGIST_URL_PTRN,
				"/",
				userId);

		HashMap<String,String> headers = new HashMap<String,String>();
		String deviceId = ConfigUtil.getDeviceId(context.getApplicationContext());
		headers.put(ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN, (String) ConfigUtil.readConfigStrValue(context, ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN));
		headers.put(ConfigConst.HTTP_HEADER_APC_DEVICE_ID, deviceId);
		headers.put(ConfigConst.HTTP_HEADER_APC_USER_ID, userId);
		headers.put(UserRegConst.CONTENT_TYPE_KEY, UserRegConst.CONTENT_TYPE_MIME_JSON);

		try {
			JSONObject json = info.toJSON();
			HttpResponse result = doPutRequest(url, headers, new StringEntity(json.toString(), UserRegConst.SEND_MSG_CHARSET));
			// Success is judged only by the reply parsing into a record, not by the status code.
			JSONObject recvedJson = new JSONObject(EntityUtils.toString(result.getEntity(),"UTF-8"));
			res = UserRegUtil.extractJSONResult(recvedJson);
		} catch (Exception e) {
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
			// listener receives false from there.
			this.cancel(true);
			Log.e(ConfigConst.APCC_SDK_TAG, "Failed to update User information.", e);
			res = null;
		} finally {
			shutdownConnection();
		}

		return res;
	}

	@Override
	protected void onCancelled() {
		listener.onUpdateUserCompleted(false);
	}

	@Override
	protected void onPostExecute(UserRegInfo result) {
		// A null record, possible when parsing yields none without throwing, is reported as false.
		boolean boolResult = (null != result) ? true : false;
		listener.onUpdateUserCompleted(boolResult);
	}

	/**
	 * ユーザ情報更新のタスク完了通知用のリスナ
	 */
	public interface UpdateUserListener {
		/**
		 * ユーザ情報更新のタスク完了通知
		 * 
		 * @param result
		 *            処理の結果
		 */
		public void onUpdateUserCompleted(boolean result);
	}


}
