/*
 * Provisionally registers a member by POSTing, as UTF-8 form fields, the email, password and sex
 * from a FamimaWifiVip bean, together with fixed values for device type, activation flag,
 * birthday, subscriptions and date_x. Only a 200 reply is parsed into JSON. The JSONObject, or
 * null on failure, goes to the listener on the UI thread.
 */
package jp.talsafen.famimawifi.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.bean.FamimaWifiVip;
import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MemberInterimRegistTask extends AbstractHttpAsyncTask<FamimaWifiVip, Object, JSONObject>{
    private static String TAG = MemberInterimRegistTask.class.getSimpleName();

	@Override
	protected JSONObject doInBackground(FamimaWifiVip... param) {
		JSONObject jsonObject = null;

		// Only the first bean is used. A null bean throws at the toString call below, outside the
		// try block, so the task fails instead of returning null.
		FamimaWifiVip fmVip = param[0];
		Log.i(TAG, "以下の内容登録します：　"+fmVip.toString());

		// The form fields are built outside the try block, so a null getSex() throws here rather
		// than being caught.
		List<NameValuePair> paramsList = initRequestParamData(fmVip);

		try {
			UrlEncodedFormEntity params = new UrlEncodedFormEntity(paramsList, "UTF-8");
			HttpResponse response = doPostRequest(FMConst.BASEURI +
					FMConst.ACESSPOINTKEY + FMConst.MEMBER_INTERIM_REGISTRATION_URI, null, params);

			// A status other than 200 skips parsing and leaves null. A malformed JSON body is
			// caught and also gives null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
				Log.i(TAG, "MemberInterimRegistTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnRegistTaskCompletedListener listener;
	
	public MemberInterimRegistTask(OnRegistTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

    private List<NameValuePair> initRequestParamData(FamimaWifiVip fmVip) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

        paramsList.add(new BasicNameValuePair("service_id", "k4rsb"));
        paramsList.add(new BasicNameValuePair("login_identity", fmVip.getEmail()));
        paramsList.add(new BasicNameValuePair("password", fmVip.getPassword()));
        paramsList.add(new BasicNameValuePair("device_type", "a"));
        // Sex is sent as the toString text of whatever type getSex() returns, so it must not be
        // null.
        paramsList.add(new BasicNameValuePair("sex", fmVip.getSex().toString()));
        // activate_flg is always "0", and birthday is always the fixed year "1988" rather than a
        // value from the bean.
        paramsList.add(new BasicNameValuePair("activate_flg", "0"));
        paramsList.add(new BasicNameValuePair("birthday", "1988"));
        paramsList.add(new BasicNameValuePair("subscriptions", ""));
        paramsList.add(new BasicNameValuePair("date_x", ""));

        return paramsList;
    }
	
	
	public interface OnRegistTaskCompletedListener {
		public void onRegistTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener must be non-null. It receives null when the request failed.
		listener.onRegistTaskCompleted(result);
	}

}
