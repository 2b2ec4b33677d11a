/*
 * Fetches an access point key. doInBackground GETs FMConst.ACCESS_POINT_KEY_URL with redirects off
 * and takes the first location header. It parses that header's query string into a map and returns
 * the access_point_key entry to the listener. The result is null when there is no header, no query
 * or no such key, or when any exception occurs.
 */
package jp.talsafen.famimawifi.task;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class GetAccessPointKeyTask extends
		AbstractHttpAsyncTask<Object, Object, String> {
	private String TAG = "GetAccessPointKeyTask";

	/**
	 * リクエスト返却用リスナインタフェース
	 */
	public interface OnGetAccessPointKeyTaskCompletedListener {
		void onGetAccessPointKeyTaskCompleted(String accessPointKey);
	}

	/**
	 * リクエスト返却用リスナ
	 */
	private OnGetAccessPointKeyTaskCompletedListener listener;

	/**
	 * コンストラクタ
	 */
	public GetAccessPointKeyTask(OnGetAccessPointKeyTaskCompletedListener listener) {
		this.listener = listener;
	}

	private String accessPointkey;
	private HttpResponse response;

	@Override
	protected String doInBackground(Object... params) {
		String url = FMConst.ACCESS_POINT_KEY_URL;
		try {
			response = doGetRequest(url,
					null);
			Header[] headers = response.getHeaders("location");
			accessPointkey = getAccessPointkey(headers[0].toString());
			Log.i(TAG + "accessPointkey", accessPointkey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessPointkey;
	}

	/**
	 * 取得結果からアクセスポイントkeyを取得する。
	 * 
	 * @param payload
	 *            取得結果
	 * @return アクセスポイントkey
	 */
	private String getAccessPointkey(String payload) {
		Map<String, String> map = new HashMap<String, String>();
		payload = TruncateUrlPage(payload);
		if(payload == null){
			return null;
		}
		// Pairs are split on "&" and then on "=". "a=1=2" keeps a=1 and drops the rest, and a
		// later duplicate key overwrites an earlier one.
		String[] paras = payload.split("[&]");
		for (String item : paras) {
			String[] ss = item.split("[=]");
			if (ss.length > 1)
				map.put(ss[0], ss[1]);
			else if (ss[0] != "")
				map.put(ss[0], "");
		}
		return map.get("access_point_key");
	}

	/*
	 * 
	 * URLのクエリ文字列部分を取得する
	 */
	private static String TruncateUrlPage(String url) {
		
		// The key keeps the case the server gave it. Returns null when there is no "?".
		url = url.trim();
		// Only the text between the first and second "?" is returned, so "x?a=1?b=2" gives "a=1".
		String[] page = url.split("[?]");
		if ((url.length() > 1) && page.length > 1)
			return page[1];
		else
			return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Called on the UI thread, with null when no key was found.
		listener.onGetAccessPointKeyTaskCompleted(result);
	}
}
