/*
 * Deletes the logged-in member by sending a UTF-8 form-encoded POST, and passes the parsed JSON
 * reply to a listener. doInBackground takes only a Context, which it uses to read the saved login
 * token and password through the app's ConfigUtil. It builds the form fields, posts them to the
 * member-delete endpoint, and parses the body only on HTTP 200. Any other status, or any
 * exception, yields null, and onPostExecute forwards that null on the UI thread.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MemberDeleteTask extends AbstractHttpAsyncTask<Object, Object, JSONObject>{
    private String TAG= "MemberDeleteTask";

	@Override
	protected JSONObject doInBackground(Object... param) {
		JSONObject jsonObject = null;
		// The cast happens before the try block, so a missing or non-Context argument throws
		// instead of producing a null result.
		Context context = (Context)param[0];

		List<NameValuePair> paramsList = initRequestParamData(context);

		try {
			// Building a UTF-8 form entity can throw UnsupportedEncodingException, which the catch
			// below turns into a null result.
			UrlEncodedFormEntity params = new UrlEncodedFormEntity(paramsList, "UTF-8");
			// No extra headers are passed. The endpoint is the three FMConst pieces joined in
			// order.
			HttpResponse response = doPostRequest(FMConst.BASEURI +
					FMConst.ACESSPOINTKEY + FMConst.MEMBER_DELETE_URI, null, params);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
				Log.i(TAG, "MemberDeleteTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnMemberDeleteTaskCompletedListener listener;
	
	public MemberDeleteTask(OnMemberDeleteTaskCompletedListener listener){
		super();
		this.listener = listener;
	}


	/**
	 * The service id is fixed, while the token and password come from the values saved at login.
	 * area_id and date_x are sent as empty strings.
	 */
	private List<NameValuePair> initRequestParamData(Context context) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

        paramsList.add(new BasicNameValuePair("service_id", "k4rsb"));
        paramsList.add(new BasicNameValuePair("token", ConfigUtil.getFmLoginToken(context)));
        paramsList.add(new BasicNameValuePair("password", ConfigUtil.getFmLoginPassword(context)));
        paramsList.add(new BasicNameValuePair("area_id", ""));
        paramsList.add(new BasicNameValuePair("date_x", ""));

        return paramsList;
    }
	
	
	public interface OnMemberDeleteTaskCompletedListener {
		public void onMemberDeleteTaskCompleted(JSONObject result);
	}


	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener is called without a null check and may receive null on failure.
		listener.onMemberDeleteTaskCompleted(result);
	}

}
