/*
 * Logs a member in by POSTing the email and password as UTF-8 form fields, along with fixed device
 * fields that include a device version from FMConst. The parsed JSON reply, or null for a status
 * other than 200 or for any exception, goes to the listener on the UI thread.
 */
package jp.talsafen.famimawifi.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MemberLoginTask extends AbstractHttpAsyncTask<String, Object, JSONObject>{
    private static String TAG = MemberLoginTask.class.getSimpleName();

	@Override
	protected JSONObject doInBackground(String... param) {
		JSONObject jsonObject = null;

		// The arguments are positional: index 0 is the email and index 1 is the password. Fewer
		// than two strings throws before the request is made.
		String email = param[0];
		String password = param[1];
		Log.i(TAG, "ログインの情報 ： メール：　"+email);

		List<NameValuePair> paramsList = initRequestParamData(email, password);

		try {
			UrlEncodedFormEntity params = new UrlEncodedFormEntity(paramsList, "UTF-8");
			HttpResponse response = doPostRequest(FMConst.BASEURI +
					FMConst.ACESSPOINTKEY + FMConst.VIP_LOGIN_URI, null, params);

			// Only a 200 reply is parsed. Any other status, or a body that is not a JSON object,
			// leaves the result null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
				Log.i(TAG, "MemberLoginTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnLoginTaskCompletedListener listener;
	
	public MemberLoginTask(OnLoginTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

        /**
         * device_type is fixed to "a", and device_token, mac_address and date_x are sent empty.
         * The order of the fields only sets their order in the encoded body.
         */
        private List<NameValuePair> initRequestParamData(String email, String password) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

        paramsList.add(new BasicNameValuePair("service_id", "k4rsb"));
        paramsList.add(new BasicNameValuePair("login_identity", email));
        paramsList.add(new BasicNameValuePair("password", password));
        paramsList.add(new BasicNameValuePair("device_type", "a"));
        paramsList.add(new BasicNameValuePair("device_version", FMConst.DEVICE_VERSION_VALUE));
        paramsList.add(new BasicNameValuePair("device_token", ""));
        paramsList.add(new BasicNameValuePair("mac_address", ""));
        paramsList.add(new BasicNameValuePair("date_x", ""));
        return paramsList;
    }
	
	
	public interface OnLoginTaskCompletedListener {
		public void onLoginTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener is called without a check and must cope with a null result.
		listener.onLoginTaskCompleted(result);
	}

}
