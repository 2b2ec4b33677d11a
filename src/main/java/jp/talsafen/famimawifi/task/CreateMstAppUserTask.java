/*
 * Registers the app user on a push server. doInBackground reads the server URL, the signing key
 * and the company ID from the app's config. It fills fixed fields and the device's user ID into
 * the given MstAppUser, and POSTs its JSON to "<base>v1.0/mstAppUsers". On any exception the task
 * cancels itself, so onCancelled reports false. Otherwise onPostExecute reports true only when the
 * reply holds a mstAppUser whose mstAppUserId is nonzero. The connection manager is shut down on
 * both paths.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.bean.MstAppUser;
import jp.talsafen.famimawifi.util.ConfigUtil;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSTへユーザ情報登録タスク
 */
public class CreateMstAppUserTask extends
        AbstractHttpAsyncTask<Object, Object, JSONObject> {

    /**
     * ログタグ
     */
    public static final String TAG = "CreateFMUserTask";

    /**
     * ユーザ新規登録リスナ
     */
    CreateMstAppUserListener listener;

    /**
     * コンストラクタ
     * @param listener ユーザ新規登録リスナ
     */
    public CreateMstAppUserTask(CreateMstAppUserListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        // params must be [0] a Context and [1] a MstAppUser. Other types throw ClassCastException
        // outside the try block.
        Context context = (Context) params[0];
        MstAppUser mstAppUser = (MstAppUser) params[1];

        String baseUrl = (String) ConfigUtil
                .readConfigStrValue(context, "FM_PUSH_SERVER_URL");
        String signKeyConfig = (String) ConfigUtil
                .readConfigStrValue(context,"FM_SIGN_KEY");
        // Only the text after the first colon is used, so "a:b" gives "b". A value with no colon
        // throws ArrayIndexOutOfBoundsException before the try block.
        String signKey = signKeyConfig.split(":")[1];
        String companyId = (String) ConfigUtil
                .readConfigStrValue(context,"FM_COMPANY_ID");
        String apccUserId = UserRegUtil.getUserID(context);
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("v1.0");
        // File.separator is "/" on Android, so the base URL must end with a slash to give
        // "<base>v1.0/mstAppUsers".
        url.append(File.separator);
        url.append("mstAppUsers");

        // These setters change the caller's object before it is serialised.
        mstAppUser.setApccUserId(apccUserId);
        mstAppUser.setPushPermissionFlag("1");
        mstAppUser.setTargetPlatform(2);
        mstAppUser.setTestTargetFlag("0");

        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("X-APCC-Sign-Key", signKey);
        requestHeaders.put("charset", "UTF-8");
        requestHeaders.put("X-APCC-Company-Id", companyId);
        requestHeaders.put("Content-Type", "application/json");

        try {
            JSONObject requestBody = mstAppUser.toJSON();
            HttpResponse response = doPostRequest(url.toString(),
                    requestHeaders, new StringEntity(requestBody.toString(), "UTF-8"));
            JSONObject respJsonObject = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            return respJsonObject;
        } catch (Exception e) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // null result is never parsed.
            this.cancel(true);
            Log.e(TAG, "ユーザー新規登録失敗",e);
        }finally{
            // This runs after both the return and the catch, so the client is closed whatever the
            // outcome.
            this.shutdownConnection();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        listener.onCreateMstAppUserCompleted(false);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        boolean result = false;
        try {
            // A value that getInt cannot convert throws JSONException, which is caught here, so
            // the result stays false.
            if(json.has("mstAppUser")){
                JSONObject mstAppUser = json.getJSONObject("mstAppUser");
                if (mstAppUser.has("mstAppUserId")
                        && mstAppUser.getInt("mstAppUserId") != 0) {
                    result = true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONのフォーマットエラー", e);
        }
        // The listener is told once here with the computed flag; on cancellation it is told false
        // instead.
        listener.onCreateMstAppUserCompleted(result);
    }

    /**
     * ユーザリスナインタフェース
     */
    public static interface CreateMstAppUserListener {
        /**
         * 完了処理
         * @param result 結果
         */
        public void onCreateMstAppUserCompleted(boolean result);
    }
}
