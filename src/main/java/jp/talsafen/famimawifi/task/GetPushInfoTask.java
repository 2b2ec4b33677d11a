/*
 * Fetches push notifications from "<APCC4M_MFS_URL>v1/user_notifications" in one of two modes,
 * chosen by params[1]. With a push ID it GETs that single notification. With null it GETs the
 * first list page of PUSH_LIST_INIT_SIZE items sorted by pushDeliveryTime, adds the user ID header
 * and uses 10-second timeouts. initRequestParamData builds the headers and writes the URL into the
 * url field, and doGetPushInfo reads that field, so they must run in that order. The JSON from a
 * 200 reply, or null, reaches the listener in onPostExecute.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @apiname GetPushInfoTask.java
 * @description プッシュ情報取得タスク
 */
public class GetPushInfoTask extends
        AbstractHttpAsyncTask<Object, Void, JSONObject> {

    /**
     * ログタグ
     */
    private static String TAG = "GetPushInfoTask";

    /**
     * タスク結果通知リスナー
     */
    private OnTaskCompletedListener listener;

    /**
     * Context
     */
    private Context context;

    /**
     * URL
     */
    private StringBuilder url;

    /**
     * コンストラクタ
     * @param listener 完了リスナー
     */
    public GetPushInfoTask(OnTaskCompletedListener listener) {
        this.listener = listener;
    }

    /**
     * GET要求を実行する
     * @param params Object[0]：Context, Object[1]:pushId
     * @return json リクエスト結果
     */
    @Override
    protected JSONObject doInBackground(Object... params) {
        // The Context is kept in a field because initRequestParamData reads it, so it must be
        // assigned first.
        context = (Context) params[0];
        // params[1] must be a String or null; null selects list mode.
        HashMap<String, String> requestParams = initRequestParamData((String)params[1]);

        JSONObject json = doGetPushInfo(requestParams);

        return json;
    }

    /**
     * リクエスト結果通知
     * @param result JSONObject
     */
    protected void onPostExecute(JSONObject result) {
        // With no listener the result is dropped.
        if (listener != null) {
            Log.i("GetPushInfoTask listener ",this.listener.toString());
            listener.onTaskCompleted(result);
        }
    }

    /**
     *  リクエストURL及びヘッダーを作成。
     * @return Map
     */
    private HashMap<String, String> initRequestParamData(String pushId) {
        String authToken = (String) ConfigUtil
                .readConfigStrValue(context, "X-APC-Auth-Token");
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("Content-Type", "application/json");
        requestParams.put("charset", "UTF-8");
        requestParams.put("X-APC-Auth-Token", authToken);

        // The url field is rebuilt here on each call. The base URL must end with a slash.
        url = new StringBuilder((String) ConfigUtil
                .readConfigStrValue(context, "APCC4M_MFS_URL"));
        url.append("v1");
        url.append("/");
        url.append("user_notifications");

        // For example, pushId "42" gives "<base>v1/user_notifications/42".
        if (pushId != null) {
            url.append("/");
            url.append(pushId);
        } else{
            // These 10000 ms timeouts apply only in list mode. Single fetches use values set
            // earlier, or the FMConst defaults.
            this.setSocketTimeOut(10000);
            this.setConnectionTimeOut(10000);
            url.append("?");
            url.append("page=1");
            // With size N the query becomes "?page=1&limit=N&sort=pushDeliveryTime&order=1".
            url.append("&limit="+FMConst.PUSH_LIST_INIT_SIZE);
            url.append("&sort=pushDeliveryTime&order=1");
            // The user ID header is sent only for the list request.
            requestParams.put("X-APC-User-Id",
                    UserRegUtil.getUserID(context));
        }

        return requestParams;
    }

    /**
     * プッシュ情報取得
     * @param requestParams リクエストヘッダ情報
     * @return JSONObject
     */
    private JSONObject doGetPushInfo(HashMap<String, String> requestParams) {
        JSONObject json = null;
        try {
            HttpResponse response = doGetRequest(url.toString(), requestParams);
            // Only exactly 200 is parsed, and any other status returns null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String resultStr = EntityUtils.toString(response.getEntity(),
                        "UTF-8");
                Log.i(TAG, "請求結果: " + resultStr);
                json = new JSONObject(resultStr);
            }
        } catch (Exception e) {
            // Network, parse and runtime errors are all reported as null.
            json = null;
        }
        return json;
    }

    /**
     * SOCKETタイムアウトを設定
     * @param time Socket time out
     */
    public void setSocketTimeOut(int time){
        // Passes the value straight to the base class, where doRequest reads it in milliseconds.
        super.setSocketTimeOut(time);
    }

    /**
     * Connectionタイムアウトを設定
     * @param time Connection time out
     */
    public void setConnectionTimeOut(int time){
        // Passes the value straight to the base class. 0 keeps the FMConst default.
        super.setConnectionTimeOut(time);
    }

    /**
     * GetPushInfoTask結果通知リスナーインタフェース
     */
    public interface OnTaskCompletedListener {
        void onTaskCompleted(JSONObject result);
    }
}
