/*
 * Sends the app user record to the push server as a JSON PUT and reports success or failure to a
 * listener on the UI thread. doInBackground builds the URL and APCC headers from config values and
 * the user ID, serialises the MstAppUser, and parses the reply body as JSON. onPostExecute then
 * decides success from that body. On any exception the task cancels itself, so the framework runs
 * onCancelled instead of onPostExecute and the listener gets false.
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
 * ユーザー情報更新
 */
public class UpdateMstAppUserTask extends AbstractHttpAsyncTask<Object, Object, JSONObject> {

    public static final String TAG = "UpdateUserTask";

    public interface UpdateMstAppUserListener {

        void onUpdateUserCompleted(boolean isCompleted);

    }

    UpdateMstAppUserListener listener;

    public UpdateMstAppUserTask(UpdateMstAppUserListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        // Callers must pass a Context first and the MstAppUser second, or the casts fail.
        Context context = (Context) params[0];
        MstAppUser mstAppUser = (MstAppUser) params[1];

        // The prefix is joined directly to "v1.0", so it has to end with its own separator; the
        // result is prefix + v1.0/mstAppUsers.
        String urlPrefix = (String) ConfigUtil.readConfigStrValue(context, "FM_PUSH_SERVER_URL");
        // 認証キー
        String key = ((String) ConfigUtil.readConfigStrValue(context, "FM_SIGN_KEY")).split(":")[1];
        String companyId = (String) ConfigUtil.readConfigStrValue(context, "FM_COMPANY_ID");
        String userID = UserRegUtil.getUserID(context);
        String url = urlPrefix + "v1.0" + File.separator + "mstAppUsers";

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-APCC-Sign-Key", key);
        headers.put("X-APCC-User-Id", userID);
        headers.put("X-APCC-Company-Id", companyId);
        headers.put("Content-Type", "application/json");

        try {
            JSONObject bean = mstAppUser.toJSON();
            StringEntity entity = new StringEntity(bean.toString(), "UTF-8");
            HttpResponse response = doPutRequest(url, headers, entity);
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            // Cancelling here sends the outcome to onCancelled, which reports false, so
            // onPostExecute never sees the null returned below.
            this.cancel(true);
            Log.e(TAG, "ユーザー情報更新失敗", e);
        } finally {
            shutdownConnection();
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        listener.onUpdateUserCompleted(false);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // JSONレスが不備の場合、更新失敗
        boolean isCompleted = false;
        try {
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                // Success is read from the body, not the HTTP status: only an "error" object whose
                // "code" is 200 counts, and a body without "error" stays false.
                if (error.has("code") && error.getInt("code") == 200) {
                    isCompleted = true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONのフォーマットエラー", e);
        }

        listener.onUpdateUserCompleted(isCompleted);
    }
}
