/*
 * Asks the server for a URL by sending this device's IP address, obtained through WifiAdmin, as a
 * query parameter. On HTTP 200 it parses the JSON reply and copies its result "url" into the
 * static FMConst.URL_FOR_CHECK, where other code can read it. It then passes the JSONObject, or
 * null on failure, to the listener on the UI thread.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.WifiAdmin;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TopsGetInternetUrlTask extends AbstractHttpAsyncTask<Object, Object, JSONObject>{

    private String TAG= "TopsGetInternetUrlTask";
    private WifiAdmin wifiAdmin;

	@Override
	protected JSONObject doInBackground(Object... param) {
		JSONObject jsonObject = null;

		Context context = (Context)param[0];
        // WifiAdmin must be created before buildUrl is called, because buildUrl reads it from the
        // field to get the IP address.
        wifiAdmin = new WifiAdmin(context);
		String URI = buildUrl( context);

		try {
			HttpResponse response = doGetRequest(URI, null);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity, "UTF-8");
				jsonObject = new JSONObject(resp);
                // This static write happens on the background thread. If "url" is missing, the
                // JSONException is caught after jsonObject has been assigned, so the listener
                // still gets a non-null object while URL_FOR_CHECK keeps its previous value.
                FMConst.URL_FOR_CHECK=jsonObject.getJSONObject(FMConst.JSON_RESULT).getString("url");
				Log.i(TAG, "TopsGetInternetUrlTask請求結果："+jsonObject.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	private OnTopsGetInternetUrlTaskCompletedListener listener;
	
	public TopsGetInternetUrlTask(OnTopsGetInternetUrlTaskCompletedListener listener){
		super();
		this.listener = listener;
	}

    private String buildUrl(Context context) {
        StringBuffer urlBuilder = new StringBuffer(
                FMConst.BASEURI + FMConst.ACESSPOINTKEY + FMConst.TOPS_GET_INTERNET_CONNECT_URL_URI);

        urlBuilder.append("service_id");
        urlBuilder.append("=");
        urlBuilder.append("k4rsb");
        urlBuilder.append("&");
        urlBuilder.append("ip_addr");
        urlBuilder.append("=");
        urlBuilder.append(wifiAdmin.getIPAddress());

        // The full URL is logged, including the IP address.
        Log.i(TAG, "URL："+urlBuilder.toString());

        return urlBuilder.toString();
    }
	
	public interface OnTopsGetInternetUrlTaskCompletedListener {
		public void onTopsGetInternetUrlTaskCompleted(JSONObject result);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener must be non-null and may receive null.
		listener.onTopsGetInternetUrlTaskCompleted(result);
	}

}
