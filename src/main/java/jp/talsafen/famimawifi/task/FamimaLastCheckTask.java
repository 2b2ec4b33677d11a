/*
 * Logs in to FMConst.URL_FOR_CHECK with fixed form values and reports where the server redirects.
 * doInBackground POSTs "user" and "passwd" as a UTF-8 form and relies on the base class not
 * following redirects. Only on a 302 does it keep the first location header's value. On any other
 * status, or on an exception, check_url stays null, and onPostExecute passes that value to the
 * listener.
 */
package jp.talsafen.famimawifi.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class FamimaLastCheckTask extends AbstractHttpAsyncTask<String, Object, String> {
	/**
	 * @description: 	Fami通Task結果返却用リスナーインタフェース
	 */	
	public interface OnFamimaLastCheckTaskListener {
		public void onFamimaLastCheckTaskCompleted(String check_url);
	}
	/**
	 * Fami通Task結果返却用リスナ
	 */
	private OnFamimaLastCheckTaskListener listener;
	
	/**
	 * コンストラクタ
	 */
	public FamimaLastCheckTask(OnFamimaLastCheckTaskListener listener){
		this.listener = listener;
	}
	
    /**
     * Fami通アンケードメインのURL
     */
	private  String  check_url;
	
	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> requestParamData = initRequestParamData();
		
		try {
			// The list is sent as an application/x-www-form-urlencoded body in the form
			// user=...&passwd=....
			UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(requestParamData,HTTP.UTF_8);
			
			Log.i("url", FMConst.URL_FOR_CHECK);
			HttpResponse httpResponse = this.doPostRequest(FMConst.URL_FOR_CHECK, null, reqEntity);
			// Only exactly 302 is handled. Statuses such as 301 or 303 leave the result null.
			if(httpResponse.getStatusLine().getStatusCode()==302){
	           Header[] headers =  httpResponse.getHeaders("location");
	           // If the response has no location header, headers[0] throws, and the catch returns
	           // the still-null field.
	           check_url = headers[0].getValue();
			}			
		} catch (Exception e) {
			e.printStackTrace();
			return check_url;
		}
		return check_url;
	}
	/**
     * Fami通へリクエストをパラメータの初期化
     * @return List<NameValuePair>
     */
	private  List<NameValuePair> initRequestParamData() {
		List<NameValuePair> requestParamData = new ArrayList<NameValuePair>();
		requestParamData.add(new BasicNameValuePair("user", FMConst.EMAIL_FOR_CHECK));
		requestParamData.add(new BasicNameValuePair("passwd",FMConst.PWD_FOR_CHECK));
		return requestParamData;
	}
	
    @Override
    protected void onPostExecute(String result){
        // result is null unless a 302 with a location header was received.
        listener.onFamimaLastCheckTaskCompleted(result);
    }
}
