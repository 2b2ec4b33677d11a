/*
 * Registers the current push token for this user and device with the MFS server by a JSON PUT to
 * v1/devices, and tells a listener whether it worked. doInBackground reads the server URL and auth
 * token from the SDK's ConfigUtil and sends {"device":{"apcUserId":…,"regId":token}}. It returns
 * only the HTTP status code, and onPostExecute treats exactly 200 as success. An exception cancels
 * the task, so onCancelled reports false instead.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Token更新
 */
public class UpdateTokenTask extends AbstractHttpAsyncTask<Object, Object, Integer> {
    public static final String TAG = "UpdateTokenTask";

    public interface UpdateTokenListener {

        void onUpdateTokenCompleted(boolean isCompleted);

    }

    UpdateTokenListener listener;

    public UpdateTokenTask(UpdateTokenListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // Expects a Context then the token string as params.
        Context context = (Context) params[0];
        String currentToken = (String) params[1];

        // The prefix is appended to directly, so it must end with a slash for "v1/devices" to form
        // a valid path.
        String commonUrl = (String) ConfigUtil.readConfigStrValue(context, "APCC4M_MFS_URL");

        String url = commonUrl + "v1/devices";

        HashMap<String, String> reqHeader = new HashMap<>();
        reqHeader.put("Content-Type", "application/json");
        reqHeader.put("charset", "UTF-8");
        reqHeader.put("X-APC-User-Id", UserRegUtil.getUserID(context));
        reqHeader.put("X-APC-Device-Id", ConfigUtil.getDeviceId(context));
        // 認証トークン
        reqHeader.put("X-APC-Auth-Token", (String) ConfigUtil.readConfigStrValue(context, "X-APC-Auth-Token"));

        try {
            JSONObject bean = new JSONObject();
            Map<String, String> deviceParams = new HashMap<>();
            deviceParams.put("apcUserId", UserRegUtil.getUserID(context));
            deviceParams.put("regId", currentToken);
            JSONObject device = new JSONObject(deviceParams);
            bean.put("device", device);

            StringEntity entity = new StringEntity(bean.toString(), "UTF-8");
            HttpResponse response = doPutRequest(url, reqHeader, entity);
            // Only the status code is kept; the response body is not read.
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            this.cancel(true);
            Log.e(TAG, "Token情報更新失敗", e);
        } finally {
            shutdownConnection();
        }

        // Reached only after an exception, when the task is already cancelled, so onPostExecute
        // never receives this -1.
        return -1;

    }

    @Override
    protected void onCancelled() {
        listener.onUpdateTokenCompleted(false);
    }

    @Override
    protected void onPostExecute(Integer statusCode) {

        // Any status other than 200, such as 201 or 204, is reported as failure.
        if (null != statusCode && statusCode == HttpStatus.SC_OK) {
            listener.onUpdateTokenCompleted(true);
        } else {
            listener.onUpdateTokenCompleted(false);
        }
    }
}
