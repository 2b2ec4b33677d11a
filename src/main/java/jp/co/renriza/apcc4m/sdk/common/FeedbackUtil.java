/*
 * Static helpers for the feedback feature: building request headers, checking input, turning HTTP
 * responses into a ResponseInfo, and encoding images as Base64 JPEG text. doResponse reads the
 * body once, then passes the status code to resolveMsg, which picks the success or failure message
 * for the kind of call named by DoResponseEnum. The image helpers decode with BitmapFactory,
 * rescale to the same size, compress to JPEG at quality 100 and Base64 encode the result;
 * convertToBitmap also enforces a byte limit. No state is kept between calls.
 */
package jp.co.renriza.apcc4m.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.bean.ResponseInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * このクラスは Feedback取得用Utilityクラス。
 *
 */
public class FeedbackUtil {
	
	/**
	 * The enum of get Feedback webservice.
	 *
	 */	
	public static enum DoResponseEnum{
		/**
		 * Each constant selects, in doResponse, which success and failure messages resolveMsg
		 * receives; FeedBackCreate and FeedBackSend share the same pair.
		 */
		FeedBackList,
		FeedBackDetail,
		FeedBackCreate,
		FeedBackSend,
		LargeImageGet,
		WifiPushGet
	}
	
	/**
	 * httpヘッダを編集をする。
	 * 
	 * @param Context context
	 * @return Header情報
	 * @throws NameNotFoundException 
	 */	
	public static HashMap<String,String> createHeaderMap(Context context) throws PackageManager.NameNotFoundException{
		// Header values come from three places: the auth token from config, the user ID from
		// shared preferences (an empty string when none has been saved), and the device ID.
		HashMap<String,String> hashMap = new HashMap<String,String>();
		hashMap.put(UserRegConst.CONTENT_TYPE_KEY, UserRegConst.CONTENT_TYPE_MIME_JSON);
		String userID = UserRegUtil.getUserID(context.getApplicationContext());
		String deviceID = ConfigUtil.getDeviceId(context.getApplicationContext());
		hashMap.put(ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN, (String)ConfigUtil.readConfigStrValue(context, ConfigConst.HTTP_HEADER_APC_AUTH_TOKEN));
		hashMap.put(ConfigConst.HTTP_HEADER_APC_USER_ID, userID);
		hashMap.put(ConfigConst.HTTP_HEADER_APC_DEVICE_ID, deviceID);
		return hashMap;
	}
	
	/**
	 * 画面キャプチャ画像を使うかどうかをしらべる(Android4.0以上のバージョンの場合使う)。
	 * 
	 * @param apiLevel
	 * @return Android4.0以上のバージョンかどうか
	 */
	public static boolean isCreateScreenPic(int apiLevel){
		// ICE_CREAM_SANDWICH is API level 14, so level 13 gives false, and level 14 gives true
		// only when SCREEN_PICTURE is also non-null.
		if(apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ConfigConst.SCREEN_PICTURE != null)	
			return true;
		return false;
	}
	
	/**
	 * フィードバックメッセージを送るとき、メッセージ内容の未入力をチェックする。
	 * 
	 * @param comment
	 * @return check message
	 */	
	public static String checkSendMsg(String comment){
		// Only the exact empty string triggers the warning: a comment of "  " passes with an empty
		// result, and a null comment throws NullPointerException, so callers must pass a non-null
		// string. An empty return means there is no warning.
		if (comment.equals("")) 
			return ConfigConst.WARN_US1_3_01;
		return "";
	}
	
	/**
	 * httpレスポンスデータを処理する。
	 * 
	 * @param HttpResponse
	 * @param DoResponseEnum
	 * @return RespInfo 処理後のデータ   
	 */		
	public static ResponseInfo doResponse(HttpResponse response, DoResponseEnum dres){
		ResponseInfo respInfo = new ResponseInfo();
		try {
			// If reading the body fails, status is set false here and strJson stays null, which
			// resolveMsg below keeps as a failure even for a 200 or 201 code.
			String jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");
			respInfo.setStrJson(jsonString);
		} catch (Exception e1) {
			respInfo.setStatus(false);
		}
		switch(dres){
			case FeedBackList: {
				resolveMsg(response.getStatusLine().getStatusCode(),respInfo, ConfigConst.SUCCESS,ConfigConst.ERROR_US2_13_01);
				break;
			}
			case FeedBackDetail:{
				resolveMsg(response.getStatusLine().getStatusCode(), respInfo, ConfigConst.SUCCESS, ConfigConst.ERROR_US2_13_02);
				break;
			}
			case FeedBackCreate:{
				resolveMsg(response.getStatusLine().getStatusCode(), respInfo, ConfigConst.INFO_US1_3_01, ConfigConst.ERROR_US1_3_01);
				break;
			}
			case FeedBackSend:{
				resolveMsg(response.getStatusLine().getStatusCode(), respInfo, ConfigConst.INFO_US1_3_01, ConfigConst.ERROR_US1_3_01);
				break;
			}
			case LargeImageGet:{
				resolveMsg(response.getStatusLine().getStatusCode(), respInfo, ConfigConst.SUCCESS, ConfigConst.ERROR_US2_13_03);
				break;
			}
			case WifiPushGet:{
				resolveMsg(response.getStatusLine().getStatusCode(), respInfo, ConfigConst.SUCCESS, ConfigConst.ERROR_US2_13_05);
				break;
			}
		}
		return respInfo;
	}
	
	/**
	 * メッセージタイプにより対応するメッセージを返す。
	 * 
	 * @param statusCode
	 * @param respInfo
	 * @param successMsg
	 * @param failMsg 
	 * 
	 */
	private static void resolveMsg(int statusCode, ResponseInfo respInfo,String successMsg,String failMsg){
		switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED: 
				respInfo.setStatus(respInfo.getStrJson() != null);
				respInfo.setMessage(respInfo.isStatus() ? successMsg : failMsg);
				break;
			// For 401 only the message is replaced; the status keeps whatever value it already
			// had, which is false if reading the body failed.
			case HttpStatus.SC_UNAUTHORIZED:
				respInfo.setMessage(ConfigConst.ERROR_US2_2_07);
				break;
			// Any other code, such as 404 or 500, counts as a failure and gets the call's own
			// failMsg.
			default:
				respInfo.setStatus(false);
				respInfo.setMessage(failMsg);
				break;
		}
	}
	
	/**
	 * 対象の文字列がnullあるいは空白のチェック
	 * 
	 * @param inputString
	 * @return check result
	 */		
	public static boolean isEmpty(String inputString){
		// Whitespace-only input counts as empty: "  " trims to "" and returns true.
		if (inputString == null || "".equals(inputString.trim())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 最初キャップチャされたBitmapデータをBase64変換する。
	 * 
	 * @param Bitmap bitmap
	 * @return BASE64形式のStringデータ
	 */	
	public static String createScreenPic(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 is the JPEG maximum, so the encoded text can be large; Base64.DEFAULT also
		// inserts line breaks into the output.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		try {
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
	}
	
	/**
	 * ギャラリのイメージデータをBASE64に変換する。
	 * 
	 * @param maxImageSize JPEGデータの最大バイト数
	 * @param galleryPath
	 * @return BASE64形式のStringデータ(最大バイト数を超える場合、画像として読めない場合はnull)
	 */	
	@SuppressLint("NewApi")
	public static String convertToBitmap(int maxImageSize, String galleryPath) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into outWidth and outHeight; with
		// inJustDecodeBounds set, decodeFile returns no bitmap, so the null check waits for the
		// second, full decode.
		options.inJustDecodeBounds = true;  
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(galleryPath,options);
		int width = options.outWidth;
		int height = options.outHeight;
		
		options.inJustDecodeBounds = false;  
		// A sample size of 1 decodes at full resolution.
		options.inSampleSize = 1;
		
		bitmap = BitmapFactory.decodeFile(galleryPath, options);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// Scaling to the width and height read in the first pass keeps the original size.
		Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		
		// The limit applies to the JPEG bytes before Base64, which adds about a third: with
		// maxImageSize 500000, a 600000-byte JPEG returns null, while a 400000-byte one is encoded
		// to roughly 533000 characters plus line breaks.
		if(bos.toByteArray().length > maxImageSize){
			return null;
		}		
		
		try {
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));

	}
	
	/**
	 * ギャラリのパスをBitmapに変換する。
	 * 
	 * @param Url
	 * @return bitmap(画像として読めない場合はnull)
	 */	
	public static Bitmap getImageToBitmap(String Url) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;  
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(Url, options);
		int w = options.outWidth;
		int h = options.outHeight;
		
		options.inJustDecodeBounds = false; 
		// Unlike convertToBitmap, there is no JPEG step and no byte limit here; the caller
		// receives the decoded bitmap itself.
		bitmap = BitmapFactory.decodeFile(Url,options);
		if (bitmap == null) {
			return null;
		}
		
		Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		return newbitmap;

	}
	
}
