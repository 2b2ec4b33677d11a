/*
 * Calls the Tops info-confirm endpoint with a GET whose query carries the fixed service id, the
 * saved login token read through ConfigUtil, and an empty date_x. A 200 reply is parsed into a
 * JSONObject. Any other status, or any exception, yields null, and the result goes to the listener
 * on the UI thread.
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

public class TopsInfoConfirmTask extends AbstractHttpAsyncTask<Object, Object, JSONObject>{

    private String TAG= "TopsInfoConfirmTask";
    
	@Override
	protected JSONObject doInBackground(Object... param) {
		JSONObject jsonObject = null;

		// The argument must be a Context. The cast runs outside the try block, so a bad argument
		// throws instead of giving null.
		Context context = (Context)param[0];
		String URI = buildUrl( context);

		try {
			HttpResponse response = doGetRequest(URI, null);
			// Only a 200 reply is parsed, and a body that is not a JSON object is caught and
			// leaves null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
				Log.i(TAG, "TopsInfoConfirmTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnTopsInfoConfirmTaskCompletedListener listener;
	
	public TopsInfoConfirmTask(OnTopsInfoConfirmTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

    private String buildUrl(Context context) {
        StringBuffer urlBuilder = new StringBuffer(
                FMConst.BASEURI + FMConst.ACESSPOINTKEY + FMConst.TOPS_INFO_CONFIRM_URI);

        urlBuilder.append("service_id");
        urlBuilder.append("=");
        urlBuilder.append("k4rsb");
        urlBuilder.append("&");
        urlBuilder.append("token");
        urlBuilder.append("=");
        // The token is appended as read from ConfigUtil, directly after "token=".
        urlBuilder.append(ConfigUtil.getFmLoginToken(context));;
        urlBuilder.append("&");
        urlBuilder.append("date_x");
        urlBuilder.append("=");
        urlBuilder.append("");

        // ログイントークンを含むためベースURIのみ出力
        Log.i("url", FMConst.BASEURI + FMConst.ACESSPOINTKEY + FMConst.TOPS_INFO_CONFIRM_URI);

        return urlBuilder.toString();
    }
	
	public interface OnTopsInfoConfirmTaskCompletedListener {
		public void onTopsInfoConfirmTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener is called without a check and must handle null.
		listener.onTopsInfoConfirmTaskCompleted(result);
	}

}
