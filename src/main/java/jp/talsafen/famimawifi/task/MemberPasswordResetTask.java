/*
 * Requests a password reset for one email address with a GET. The service id, the URI-encoded
 * email and an empty date_x are appended as query parameters to the reset endpoint. The JSON reply
 * on HTTP 200, or null otherwise, goes to the listener on the UI thread.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MemberPasswordResetTask extends AbstractHttpAsyncTask<Object, Object, JSONObject>{

    private String TAG= "MemberPasswordResetPassTask";
    private String email;
	@Override
	protected JSONObject doInBackground(Object... param) {
		JSONObject jsonObject = null;

		Context context = (Context)param[0];
        // The email is stored in a field because buildUrl reads it, so it must be assigned before
        // buildUrl is called. The cast throws, outside the try block, if the second argument is
        // missing or is not a String.
        email = (String)param[1];
        Log.i("passssssss",email);
		String URI = buildUrl(context);

		try {
			// The request is a GET with no extra headers. A status other than 200 or an exception
			// leaves the result null.
			HttpResponse response = doGetRequest(URI, null);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
				Log.i(TAG, "MemberPasswordResetPassTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnResetPassTaskCompletedListener listener;
	
	public MemberPasswordResetTask(OnResetPassTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

    private String buildUrl(Context context) {
        // The query pairs are appended directly after the FMConst path, and no separator is added
        // here.
        StringBuffer urlBuilder = new StringBuffer(
                FMConst.BASEURI + FMConst.ACESSPOINTKEY + FMConst.MEMBER_PASSWORD_RESETPASS_URI);

        urlBuilder.append("service_id");
        urlBuilder.append("=");
        urlBuilder.append("k4rsb");
        urlBuilder.append("&");
        urlBuilder.append("login_identity");
        urlBuilder.append("=");
        urlBuilder.append(Uri.encode(email));
        urlBuilder.append("&");
        urlBuilder.append("date_x");
        urlBuilder.append("=");
        urlBuilder.append("");

        return urlBuilder.toString();
    }
	
	public interface OnResetPassTaskCompletedListener {
		public void onResetPassTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener must be non-null and must handle null.
		listener.onResetPassTaskCompleted(result);
	}

}
