/*
 * Fetches the Wi-Fi notifications for one access point and hands the parsed JSON body to a
 * listener. doInBackground reads the Context and access point id, takes the access point type and
 * server base URL from SDK config, builds the query URL and header map, and then calls
 * doGetWifiPush for the GET. onPostExecute passes the result to the listener on the UI thread. The
 * Context is kept in a field because initRequestParamDataForWifiPush reads it, so it must be set
 * before the headers are built. The result is null for any status other than 200 and for any
 * exception.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetWifiPushTask extends AbstractHttpAsyncTask<Object, Void, JSONObject> {
    private static String TAG = GetWifiPushTask.class.getSimpleName();
    private GetWifiPushListener listener = null;
    private Context context;

    public interface GetWifiPushListener {
        void onGetWifiPushCompleted(JSONObject result);
    }

    public GetWifiPushTask(GetWifiPushListener listener) {
        super();

        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        // The arguments are cast without checks and outside any try block, so they must arrive as
        // (Context, String access point id); a wrong order or type throws on the background
        // thread.
        this.context = (Context) params[0];
        String apId = (String) params[1];

        // The int config value is turned into its decimal text so it can be joined into the query
        // string along with the other pieces.
        String apIdType = String.valueOf(ConfigUtil.readConfigIntValue(context, "APCC4M_WIFI_TYPE"));
        String mfsBaseUrl = (String) ConfigUtil.readConfigStrValue(context, "APCC4M_MFS_URL");
        StringBuilder url = new StringBuilder();
        url.append(ConfigUtil.getUrl(
                mfsBaseUrl,
                "v1",
                "/",
                "wifi_notifications",
                "?",
                "apIdType=",
                apIdType,
                "&",
                "apId=",
                apId
        ));
        HashMap<String, String> params4WifiPush = initRequestParamDataForWifiPush();
        return doGetWifiPush(url.toString(), params4WifiPush);
    }

    /**
     * 新着通知取得API用リクエストヘッダ初期化
     */
    private HashMap<String, String> initRequestParamDataForWifiPush() {
        HashMap<String, String> params = new HashMap<String, String>();

        String userId = UserRegUtil.getUserID(context);
        String token = (String) ConfigUtil.readConfigStrValue(
                context,
                "X-APC-Auth-Token"
        );

        // 認証トークン、Content-Type、ユーザIDをヘッダに設定
        params.put("X-APC-Auth-Token", token);
        params.put("Content-Type", "application/json");
        params.put("X-APC-User-Id", userId);

        return params;
    }

    /**
     * 新着通知取得
     */
    private JSONObject doGetWifiPush(String url, HashMap<String, String> params) {
        JSONObject wifiPushResJsonObj = null;

        try {
            HttpResponse httpResponse = doGetRequest(url, params);
            // Only a 200 reply is read. Any other status leaves the result null, and a body that
            // is not a JSON object throws JSONException, which is caught below and also gives
            // null.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Log.i(TAG, "請求結果: " + result);
                wifiPushResJsonObj = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiPushResJsonObj;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The listener is called without a check, so it must be non-null, and it must handle a
        // null result.
        listener.onGetWifiPushCompleted(result);
    }
}
