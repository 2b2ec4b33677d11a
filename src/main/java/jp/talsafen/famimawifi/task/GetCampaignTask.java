/*
 * Fetches campaign content as JSON. doInBackground takes a Context and reads the auth token and
 * base URL through the SDK's ConfigUtil. It GETs "<APCC4M_MFS_URL>v1/contents" with those headers.
 * The body is parsed only on status 200. Any other status, or any exception, gives null, and
 * onPostExecute passes the result to the listener when one was given.
 */
package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @description: campaignの画像情報を取得する。
 */
public class GetCampaignTask extends AbstractHttpAsyncTask<Object,Void,JSONObject>{

	private OnCampaignAchievedListener listener;
	private String TAG = "GetCampaignTask";
	public GetCampaignTask(OnCampaignAchievedListener listener){
		this.listener = listener;
	}

    /**
     * GET要求を実行する
     * @param params Context
     * @return json リクエスト結果
     */
	@Override
	protected JSONObject doInBackground(Object... params) {
				            
        Log.i(TAG, "サーバーからキャンペーンを取得");
		// params[0] must be a Context; other arguments are not read.
		Context context = (Context)params[0];
        HashMap<String,String> requestParams = initRequestParamData(context);
        
        JSONObject json = doGetCampain(buildUrl(context),requestParams);
		return json;
	}
    /**
     * キャンペーンへリクエストをパラメータの初期化
     * @param context Context
     * @return requestParams
     */
    private HashMap<String,String> initRequestParamData(Context context) {
        // parameter
    	String token = (String) ConfigUtil
				.readConfigStrValue(context, "X-APC-Auth-Token");
        HashMap<String,String> requestParams = new HashMap<String,String>();
        requestParams.put("Content-Type","application/json");
        requestParams.put("charset", "UTF-8");
        // The map is sent as request headers by doGetRequest, not as query parameters.
        requestParams.put("X-APC-Auth-Token", token);
        return requestParams;
    }
    /**
     * サーバーへリクエストをURLの組み立て
     * @param context Context
     * @return String
     */
	private String buildUrl(Context context) {
    	// The base URL must end with a slash, so "base/" becomes "base/v1/contents".
    	String baseUrl = (String) ConfigUtil
    			.readConfigStrValue(context, "APCC4M_MFS_URL");
    	StringBuilder requestUrl =new StringBuilder(baseUrl);
        requestUrl.append("v1");
        requestUrl.append("/");
        requestUrl.append("contents");
		return requestUrl.toString();
	}
    /**
     * キャンペーン画像取得リクエストを実行する
     * @param requestUrl URL
     * @param requestParams リクエストパラメータ
     * @return JSONObject
     */
	private JSONObject doGetCampain(String requestUrl,HashMap<String,String> requestParams)	{
		JSONObject json = null;
		try{
        // The base class does not follow redirects on GET, so a 3xx here also leads to null.
        HttpResponse response = doGetRequest(requestUrl.toString(), requestParams);

        // Only exactly 200 is parsed. 204 or any other status returns null.
        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
            String resultStr = EntityUtils.toString(response.getEntity(),"UTF-8");
            Log.i(TAG,"リクエスト結果: " + resultStr);
            json = new JSONObject(resultStr);
        }
		}catch(Exception e){
		}
        return json;
    }
	
    /**
     * リクエスト処理の後処理
     * @param json キャンペーン情報
     */
    @Override
    protected void onPostExecute(JSONObject json){
    	// The constructor accepts null, in which case the result is dropped.
    	if(listener != null){
    		listener.onCampaignAchieved(json);
    	}
    }
    
    public interface OnCampaignAchievedListener {
		void onCampaignAchieved(JSONObject campain);
    }

}
