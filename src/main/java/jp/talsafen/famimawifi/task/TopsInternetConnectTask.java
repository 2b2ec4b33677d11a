/*
 * Calls the Tops internet-connect endpoint with a GET whose query holds the fixed service id, the
 * saved login token read through ConfigUtil, and an empty date_x. A 200 reply is parsed into a
 * JSONObject. Any other status, or any exception, yields null, and onPostExecute passes the result
 * to the listener on the UI thread.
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

public class TopsInternetConnectTask extends AbstractHttpAsyncTask<Object, Object, JSONObject>{

    private String TAG= "TopsInternetConnectTask";
    
	@Override
	protected JSONObject doInBackground(Object... param) {
		JSONObject jsonObject = null;

		// The first argument must be a Context. It is cast outside the try block, so a bad
		// argument throws instead of returning null.
		Context context = (Context)param[0];
		String URI = buildUrl( context);

		try {
			HttpResponse response = doGetRequest(URI, null);
			// A status other than 200 skips parsing, and a malformed JSON body is caught; both
			// leave the result null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
				Log.i(TAG, "TopsInternetConnectTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnTopsInternetConnectTaskCompletedListener listener;
	
	public TopsInternetConnectTask(OnTopsInternetConnectTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

    private String buildUrl(Context context) {
        StringBuffer urlBuilder = new StringBuffer(
                FMConst.BASEURI + FMConst.ACESSPOINTKEY + FMConst.TOPS_INTERNET_CONNECT_URI);

        urlBuilder.append("service_id");
        urlBuilder.append("=");
        urlBuilder.append("k4rsb");
        urlBuilder.append("&");
        urlBuilder.append("token");
        urlBuilder.append("=");
        // The saved login token is placed directly after "token=" as read.
        urlBuilder.append(ConfigUtil.getFmLoginToken(context));;
        urlBuilder.append("&");
        urlBuilder.append("date_x");
        urlBuilder.append("=");
        urlBuilder.append("");

        return urlBuilder.toString();
    }
	
	public interface OnTopsInternetConnectTaskCompletedListener {
		public void onTopsInternetConnectTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener is called without a check and receives null on failure.
		listener.onTopsInternetConnectTaskCompleted(result);
	}

}
