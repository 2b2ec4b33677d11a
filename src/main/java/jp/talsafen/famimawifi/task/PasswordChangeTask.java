/*
 * Changes the logged-in member's password by POSTing the current and new password, together with
 * the login token saved through ConfigUtil, as UTF-8 form fields. Unlike the other tasks, it
 * returns only the code string from the reply's result object. onPostExecute passes that string to
 * the listener on the UI thread, and the string is empty when the change could not be confirmed.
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

public class PasswordChangeTask extends AbstractHttpAsyncTask<String, Object, String>{

    private String TAG= "PasswordchangeTask";

    private Context context;

	/**
	 * The Context is kept because initRequestParamData reads the login token from it on the
	 * background thread.
	 */
	public PasswordChangeTask(Context context, OnPasswordchangedListener listener){
		super();
		this.listener = listener;
        this.context = context;
	}

	private OnPasswordchangedListener listener;

	@Override
	protected String doInBackground(String... param) {
        // This empty string is returned when the status is not 200, when the body is not JSON, or
        // when the result object or its code is missing; each of those cases skips the assignment
        // below.
        String resultCode = "";

		// The arguments are positional: index 0 is the current password and index 1 is the new
		// one.
		String password = param[0];
		String newpassword = param[1];
		List<NameValuePair> paramsList = initRequestParamData(password,newpassword);
		try {
			UrlEncodedFormEntity params = new UrlEncodedFormEntity(paramsList, "UTF-8");

			HttpResponse response = doPostRequest(FMConst.BASEURI+FMConst.ACESSPOINTKEY
                    +FMConst.MEMBER_CHANGE_PASSWORD_URI,null,params);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				JSONObject jo = new JSONObject(resp);
                Log.i(TAG, "請求結果："+jo.toString());

                // The code is read as the FMConst.JSON_CODE string inside the FMConst.JSON_RESULT
                // object. getString turns a numeric code into its text, and a missing key throws
                // JSONException, which is caught below.
                resultCode = jo.getJSONObject(FMConst.JSON_RESULT).getString(FMConst.JSON_CODE);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

        return resultCode;
	}


	private List<NameValuePair> initRequestParamData(String password,String newpassword) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("service_id", "k4rsb"));
        paramsList.add(new BasicNameValuePair("token", ConfigUtil.getFmLoginToken(context)));
        paramsList.add(new BasicNameValuePair("current_password", password));
        paramsList.add(new BasicNameValuePair("new_password", newpassword));
        paramsList.add(new BasicNameValuePair("area_id", ""));
        paramsList.add(new BasicNameValuePair("date_x", ""));

        return paramsList;
    }

	public interface OnPasswordchangedListener{
		public void onPasswordchanged(String result);
	}

	@Override
	protected void onPostExecute(String result) {
		// The listener receives either the server's code or an empty string, never null from this
		// class.
		listener.onPasswordchanged(result);
	}

}
