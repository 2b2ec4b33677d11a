/*
 * Fetches the Tops login identity and password with a GET that carries the fixed service id and
 * the saved login token, then parses the JSON reply on HTTP 200. It copies the result's password
 * and login_identity into the static FMConst.PWD_FOR_CHECK and EMAIL_FOR_CHECK fields, where other
 * code can read them. The JSONObject, or null on failure, goes to the listener on the UI thread.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TopsInfoGetTask extends AbstractHttpAsyncTask<Object, Object, JSONObject>{

    private String TAG= "TopsInfoGetTask";
    
	@Override
	protected JSONObject doInBackground(Object... param) {
		JSONObject jsonObject = null;

		Context context = (Context)param[0];
		String URI = buildUrl( context);

		try {
			HttpResponse response = doGetRequest(URI, null);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);

                    // Both values are read before either static field is written, so if either key
                    // is missing, neither field changes. In that case jsonObject is already set,
                    // so the listener still gets a non-null object.
                    String pwd = jsonObject.getJSONObject(FMConst.JSON_RESULT).getString("password");
                    String email = jsonObject.getJSONObject(FMConst.JSON_RESULT).getString("login_identity");

                    FMConst.PWD_FOR_CHECK=pwd;
                    FMConst.EMAIL_FOR_CHECK=email;

				// 応答にパスワードが含まれるため内容は出力しない
				Log.i(TAG, "TopsInfoGetTask請求結果：取得完了");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnTopsInfoGetTaskCompletedListener listener;
	
	public TopsInfoGetTask(OnTopsInfoGetTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

    private String buildUrl(Context context) {
        StringBuffer urlBuilder = new StringBuffer(
                FMConst.BASEURI + FMConst.ACESSPOINTKEY + FMConst.TOPS_INFO_GET_URI);

        urlBuilder.append("service_id");
        urlBuilder.append("=");
        urlBuilder.append("k4rsb");
        urlBuilder.append("&");
        urlBuilder.append("token");
        urlBuilder.append("=");
        // The token comes from the value saved at login and is appended as read.
        urlBuilder.append(ConfigUtil.getFmLoginToken(context));;
        urlBuilder.append("&");
        urlBuilder.append("date_x");
        urlBuilder.append("=");
        urlBuilder.append("");

        return urlBuilder.toString();
    }
	
	public interface OnTopsInfoGetTaskCompletedListener {
		public void onTopsInfoGetTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener must be non-null and must handle a null result.
		listener.onTopsInfoGetTaskCompleted(result);
	}

}
