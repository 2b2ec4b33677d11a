/*
 * Turns server JSON responses into PushInfo and Campaign beans. The single-notification and list
 * entry points pick out the notification object or array, then hand each entry to parseJson or
 * parseWifiJson. Those copy the required body fields, copy the optional ones only when present,
 * convert times through BusinessUtil and set the attention, valid and read flags to "0". The
 * push-info methods return null on any parse failure, while jsonToCampaignList returns whatever
 * list it had built when a failure struck. No state is kept between calls.
 */
package jp.talsafen.famimawifi.common;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.bean.Campaign;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.util.BusinessUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPレスポンスをJSONオブジェクトによりPushInfoオブジェクトに変換
 */
public class JSONParser {
	
	/**
	 * Returns null on any failure, including a null json: the helper then yields null, parseJson
	 * throws on it, and the catch turns that into null.
	 */
	public static PushInfo jsonToPushInfo(JSONObject json, String notificationId) {
		JSONObject pushInfo = null;
		try {
			//JSONからプッシュ情報を取り出す
			pushInfo = getNotificationDetailData(json);
			// notificationId comes from the caller here, whereas the list methods read it from
			// each JSON entry.
			return parseJson(pushInfo, notificationId);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 「プッシュ情報詳細用」のJSONからプッシュ情報JSONを取り出す
	 * 
	 * @param json	HTTPレスポンス
	 * @return	プッシュ情報JSON。抽出失敗の場合、nullを返す。
	 * @throws JSONException
	 */
	private static JSONObject getNotificationDetailData(JSONObject json) throws JSONException{
		if(json == null) {
			return null;
		} else {
			return json.getJSONObject(FMConst.JSON_NOTIFICATION);
		}
	}
	
	/**
	 * HTTPレスポンスオブジェクトからPushInfoのリストを取り出し
	 * 
	 * @param json	HTTPレスポンス
	 */
	public static List<PushInfo> jsonToPushInfoList(JSONObject json){
		try{
			// A null json gives a null array here, so the length call throws and the method
			// returns null.
			JSONArray pushInfoArray = getNotificationListData(json);
			List<PushInfo> pushInfoList = new ArrayList<PushInfo>();
			for(int i = 0; i < pushInfoArray.length(); i++) {
				// A non-object element makes this cast throw, which discards the whole list and
				// returns null.
				JSONObject objPushInfo = (JSONObject) pushInfoArray.opt(i);
				JSONObject pushMessageJson = objPushInfo.getJSONObject(FMConst.JSON_PUSH_MESSAGE);
				String updateCode = pushMessageJson.optString(FMConst.IN_UPDATE_CODE);
				
				// optString yields "" for a missing key, so entries with an empty or absent update
				// code are parsed and any non-empty code is skipped. E.g. codes "", "1" and absent
				// give a two-item list.
				if("".equals(updateCode)) {
					String notificationId = objPushInfo.getString(FMConst.JSON_NOTIFICATION_ID);
					PushInfo pushInfo = parseJson(objPushInfo, notificationId);
					pushInfoList.add(pushInfo);
				}
			}
			return pushInfoList;
		}
		catch(Exception e){
			return null;
		}
	}
	
	private static JSONArray getNotificationListData(JSONObject json) throws JSONException{
		if(json == null){
			return null;
		}
		else{
			return json.getJSONArray(FMConst.JSON_NOTIFICATIONS);
		}
	}

	/**
	 * Required fields are read with getString or getJSONObject and throw when missing, which
	 * aborts the caller's whole result. The unique value, coupon dates and image URL are set only
	 * when their keys exist.
	 */
	private static PushInfo parseJson(JSONObject json, String notificationId) throws Exception{
		
		//ポップアップ情報を解析
		PushInfo pushInfo = new PushInfo();
		pushInfo.setPush_popup(json.getJSONObject(FMConst.JSON_PUSH_MESSAGE).getString(FMConst.JSON_PUSH_POPUP));
		
		//ボディ情報を解析
		JSONObject jsBody = json.getJSONObject(FMConst.JSON_BODY);
		pushInfo.setPush_content_type(jsBody.getString(FMConst.JSON_PUSH_TYPE));
		pushInfo.setPush_title(jsBody.getString(FMConst.JSON_PUSH_TITLE));
		pushInfo.setPush_common(jsBody.getString(FMConst.JSON_PUSH_COMMON));
		
		//ユニキーブ情報を解析
		if(jsBody.has(FMConst.JSON_PUSH_UNIQUE)){
			pushInfo.setPush_unique(jsBody.getString(FMConst.JSON_PUSH_UNIQUE));
		}
		
		if(jsBody.has(FMConst.JSON_COUPON_START_DATE)){
			pushInfo.setCoupon_start_date(BusinessUtil.unix2Timestamp(jsBody.getString(FMConst.JSON_COUPON_START_DATE)));
		}
		
		if(jsBody.has(FMConst.JSON_COUPON_END_DATE)){
			pushInfo.setCoupon_end_date(BusinessUtil.unix2Timestamp(jsBody.getString(FMConst.JSON_COUPON_END_DATE)));
		}
		
		if(jsBody.has(FMConst.JSON_IMAGE_URL)){
			pushInfo.setImage_url(jsBody.getString(FMConst.JSON_IMAGE_URL));
		}
		
		
		// update_time records when parsing ran, not anything from the response.
		pushInfo.setUpdate_time(BusinessUtil.getLatestTime());
		
		//プッシュを到着時間を解析
		pushInfo.setPush_time(BusinessUtil.unix2Timestamp(json.getString(FMConst.JSON_PUSH_TIME)));
		//通知IDを解析
		pushInfo.setNotification_id(notificationId);
		//保存可否情報を設定
		pushInfo.setAttention_flag("0");
		//有効・無効情報を設定
		pushInfo.setValid_flag("0");
		pushInfo.setRead_flag("0");
		return pushInfo;
	}
	
	/**
	 * HTTPレスポンスオブジェクトからプロモーション情報のリストを取り出し
	 * 
	 * @param json	HTTPレスポンス
	 */
	public static List<Campaign> jsonToCampaignList(JSONObject json){
		
		// Created before the try, so the method never returns null: the list is empty when parsing
		// fails before the loop.
		List<Campaign> ls = new ArrayList<Campaign>();
		
		try{
			JSONObject campaignJson = getCampaignJson(json);
			
			JSONArray imgArray = campaignJson.getJSONArray(FMConst.JSON_CAMPAIGN_IAMGE);
			JSONArray webviewArray = campaignJson.getJSONArray(FMConst.JSON_CAMPAIGN_WEBVIEW);
			
			// Image and webview URLs are paired by index, and the count follows the webview array.
			// If the image array is shorter, getString throws at the first missing index and the
			// list keeps only the pairs built before it.
			for(int i = 0; i < webviewArray.length(); i++){
				
				Campaign c = new Campaign();
				
				c.setImageUrl(imgArray.getString(i));
				c.setCampaignUrl(webviewArray.getString(i));
						
				ls.add(c);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return ls;
	}
	
	/**
	 * 「コンテント情報用」のJSONからプロモーション情報JSONを取り出す
	 * 
	 * @param json	HTTPレスポンス
	 * @return	プロモーション情報JSON。抽出失敗の場合、nullを返す。
	 * @throws JSONException
	 */
	private static JSONObject getCampaignJson(JSONObject json)  throws JSONException{
		if(json == null) {
			return null;
		} else {
			
			// Only the first element whose type is 1 is returned. When none matches, null comes
			// back, the caller's getJSONArray throws, and the result is an empty list.
			JSONArray campaignBody = json.getJSONArray(FMConst.JSON_CAMPAIGN_CONTENT);
			for(int i = 0; i < campaignBody.length(); i++){
				
				//タイプがプロモーションコードと等しい時に、処理する。
				JSONObject results = campaignBody.getJSONObject(i);
				//type:1のみ処理する：プロモーションコンテンツ情報
				if(results.getInt(FMConst.JSON_CAMPAIGN_TYPE) == 1){
					return results;
				}
			}
		}
		return null;
	}
	
	/**
	 * web通信からのJSON文字列を解析し、PushInfoを複数返す。
	 *
	 * @param result	HTTPレスポンス
	 * @return	Pushリスト.
	 */
	public static List<PushInfo> jsonToWifiInfoList(JSONObject result) {

		// Unlike jsonToPushInfoList, every entry is parsed with no update-code filter.
		List<PushInfo> pushInfoList = new ArrayList<PushInfo>();
		try {
			JSONArray jsonArray = getWifiJsonArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject arrayObj = jsonArray.getJSONObject(i);
				pushInfoList.add(parseWifiJson(arrayObj));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// One bad entry makes the whole result null rather than a partial list.
			return null;
		}
		return pushInfoList;
	}
	
	/**
	 * 
	 * サーバ側から帰って来た全体のJSONから通知情報の配列を取得する
	 *
	 * @param jsobj Base Json Object.
	 * @return Json Array.
	 */
	private static JSONArray getWifiJsonArray(JSONObject jsobj)
			throws JSONException {
		if (jsobj == null) {
			return null;
		} else {
			return jsobj.getJSONArray(FMConst.JSON_NOTIFICATIONS);
		}
	}
	
	/**
	 * オブジェクトに取得パラメータを設定する
	 *
	 * @param jsobj 1つのpushIfoのjson object.
	 * @return The push info object.
	 * @throws Exception the exception
	 */
	private static PushInfo parseWifiJson(JSONObject jsobj) throws Exception {

		// Same field mapping as parseJson, except that the notification ID is read from the entry
		// itself, so a missing ID key throws.
		PushInfo pushInfo = new PushInfo();
	
		//通知IDを解析
		pushInfo.setNotification_id(jsobj.getString(FMConst.JSON_NOTIFICATION_ID));
		//ポップアップ情報を解析
		pushInfo.setPush_popup(jsobj.getJSONObject(FMConst.JSON_PUSH_MESSAGE)
				.getString(FMConst.JSON_PUSH_POPUP));
		
		//ボディ情報を解析
		JSONObject jsBody = jsobj.getJSONObject(FMConst.JSON_BODY);
		pushInfo.setPush_content_type(jsBody
				.getString(FMConst.JSON_PUSH_TYPE));
		pushInfo.setPush_title(jsBody.getString(FMConst.JSON_PUSH_TITLE));
		pushInfo.setPush_common(jsBody.getString(FMConst.JSON_PUSH_COMMON));

		//ユニキーブ情報を解析
		if (jsBody.has(FMConst.JSON_PUSH_UNIQUE)) {
			pushInfo.setPush_unique(jsBody
					.getString(FMConst.JSON_PUSH_UNIQUE));
		}

		if (jsBody.has(FMConst.JSON_COUPON_START_DATE)) {
			pushInfo.setCoupon_start_date(BusinessUtil.unix2Timestamp(jsBody
					.getString(FMConst.JSON_COUPON_START_DATE)));
		}

		if (jsBody.has(FMConst.JSON_COUPON_END_DATE)) {
			pushInfo.setCoupon_end_date(BusinessUtil.unix2Timestamp(jsBody
					.getString(FMConst.JSON_COUPON_END_DATE)));
		}

		if (jsBody.has(FMConst.JSON_IMAGE_URL)) {
			pushInfo.setImage_url(jsBody
					.getString(FMConst.JSON_IMAGE_URL));
		}

		pushInfo.setUpdate_time(BusinessUtil.getLatestTime());
		//プッシュを到着時間を解析
		pushInfo.setPush_time(BusinessUtil.unix2Timestamp(jsobj
				.getString(FMConst.JSON_PUSH_TIME)));
		//保存可否情報を設定
		pushInfo.setAttention_flag("0");
		pushInfo.setRead_flag("0");
		//有効か無効か
		pushInfo.setValid_flag("0");
		return pushInfo;

	}
	
}
