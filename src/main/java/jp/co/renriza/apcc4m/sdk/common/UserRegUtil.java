package jp.co.renriza.apcc4m.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.co.renriza.apcc4m.sdk.bean.FaultInfo;
import jp.co.renriza.apcc4m.sdk.bean.UserRegInfo;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * This class is used to set the common Method of  User Registration 
 * mechanism low-cost method.
 * </pre>
 */
public class UserRegUtil {

	
	/**
	 * get APCMM User ID from Share preferences
	 * 
	 * @param context
	 * @return APCMM User ID
	 */
	public static String getUserID(Context context){
		
		String apcUserId = "";
		SharedPreferences sharedPrefs = getApcUsrSharePref(context);
    	
    	if(sharedPrefs == null){
    		return apcUserId;
    	}else{
    		apcUserId =  sharedPrefs.getString(UserRegConst.SHARED_PREF_KEY_APC_USR_ID, "");
    		if(apcUserId ==null || apcUserId.length() == 0){
    			return apcUserId;
    		}
    	}
		return apcUserId;
	}
	
	/**
	 * Set APCC4M User ID to Share preference
	 * 
	 * @param context
	 * @param apcUserId
	 * @return result
	 */
	public static boolean setUserID(Context context,String apcUserId){
		SharedPreferences sharedPrefs = getApcUsrSharePref(context);
    	boolean result = false;
    	// Only the exact empty string is refused; a whitespace-only id is stored as given.
    	if(sharedPrefs == null || "".equals(apcUserId)){
    		return result;
    	}else{
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		editor.putString(UserRegConst.SHARED_PREF_KEY_APC_USR_ID, apcUserId);
    		// commit() writes synchronously before this method returns.
    		editor.commit();
    		return true;
    	}
	}
	
	/**
	 * Get Shared Preference Object
	 * For store APC generated User Key.
	 * 
	 * @return shared preferences
	 */
	private static SharedPreferences getApcUsrSharePref(Context context){
		// getUserID and setUserID share this private file and the key "apcUserId".
		SharedPreferences result = context.getSharedPreferences(
				UserRegConst.USR_SHARE_PREF_NAME, Context.MODE_PRIVATE);
		return result;
	}
	
	/**
	 * Check the target string is null or blank
	 * 
	 * @param target
	 * @return result
	 */
    public static boolean isNullORBlank(String target){
    	if(target == null || target.trim().length() == 0){
    		return true;
    	}else{
    		return false;
    	}
    }

    /**
     * extract apc produce user id from response 
     * 
     * @param response
     * @return userID
     */
    public static String extractUserID(HttpResponse response) {
		// The expected body is {"user":{"apcUserId":...}}. Any failure, including an unreadable
		// body, bad JSON or a missing key, returns "".
		String strResJson = "";
	    try {
	    	strResJson  = EntityUtils.toString(response.getEntity(), "UTF-8");
	    	JSONObject root = new JSONObject(strResJson);
			JSONObject userOBJ = root.getJSONObject(UserRegConst.RESP_USER_KEY);
			strResJson = userOBJ.getString(UserRegConst.RESP_USER_ID);
		} catch (Exception e) {
			e.printStackTrace();
			strResJson = "";
		}
		return strResJson;
	}
    
    /**
     * Save the registration id and return the previous one
     * 
     * @param context application's context.
     * @param regId registration id
     * @return String
     */
    public static String setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Returns "" when no registration id was saved before.
        String oldRegistrationId = prefs.getString("regId", "");
        int appVersion = ConfigUtil.getAppVersion(context);
        Log.v("GCMRegistrar", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
        
        return oldRegistrationId;
    }
    
    /*
     * @return Return the most root shared preference
     * It contains the regId and AppVersion 
     */
    private static SharedPreferences getGCMPreferences(Context context) {
    	// This file name must stay unchanged, or previously saved regId and appVersion values will
    	// no longer be found.
    	return context.getSharedPreferences("com.google.android.gcm",
    			Context.MODE_PRIVATE);
    }
    
    /**
     * extractJsonResult method.
     * 
     * @param rootObj JSON Object
     * @return UserRegInfo
     * @throws JSONException
     */
    public static UserRegInfo extractJSONResult(JSONObject rootObj) throws JSONException{
    	
    	UserRegInfo result = null;
    	// "user" is checked before "fault". For a fault or an unknown shape, null is returned, so
    	// callers must check for null.
    	if(rootObj.has(UserRegConst.RESP_USER_KEY)){
			result = convertUserRegInfo(rootObj.getJSONObject(UserRegConst.RESP_USER_KEY));
		}else if(rootObj.has(FaultInfo.JSON_KEY_FAULT)){
			JSONObject faultObj = rootObj.getJSONObject(FaultInfo.JSON_KEY_FAULT);
			FaultInfo fault = new FaultInfo(faultObj);    			
			Log.e(ConfigConst.APCC_SDK_TAG, "Request failed.    status : " + fault.getCode() 
					+ ", message : " + fault.getMessage() + ", details : " + fault.getDetails());
		}else{
			Log.e(ConfigConst.APCC_SDK_TAG, "unexpected format JSON received. " + rootObj.toString());
		}
    	return result;
    }
    
    /**
     * Convert JSON onject to UserRegInfo object
     * 
     * @param userInfoObj User Info JSON object.
     * @return userRegInfo object.
     * @throws JSONException 
     */
    public static UserRegInfo convertUserRegInfo(JSONObject userInfoObj) throws JSONException{
    	
    	UserRegInfo userRegInfo = new UserRegInfo();

		// apcUserId is required and getString throws JSONException if it is missing; the other
		// fields are optional and stay unset when absent.
		userRegInfo.setApcUserId(userInfoObj.getString(UserRegInfo.JSON_KEY_APC_USER_ID));		
		
		if(userInfoObj.has(UserRegInfo.JSON_KEY_AGE)){
			userRegInfo.setAge(userInfoObj.getInt(UserRegInfo.JSON_KEY_AGE));
		}
		
		if(userInfoObj.has(UserRegInfo.JSON_KEY_AGE_RANGE)){
			userRegInfo.setAgeRange(userInfoObj.getString(UserRegInfo.JSON_KEY_AGE_RANGE));
		}
		
		if(userInfoObj.has(UserRegInfo.JSON_KEY_BIRTH_DATE)){
			userRegInfo.setBirthDate(userInfoObj.getString(UserRegInfo.JSON_KEY_BIRTH_DATE));
		}
		
		if(userInfoObj.has(UserRegInfo.JSON_KEY_GENDER)){
			userRegInfo.setGender(userInfoObj.getString(UserRegInfo.JSON_KEY_GENDER));
		}
		
		if(userInfoObj.has(UserRegInfo.JSON_KEY_NAME)){
			userRegInfo.setName(userInfoObj.getString(UserRegInfo.JSON_KEY_NAME));
		}
		
		if(userInfoObj.has(UserRegInfo.JSON_KEY_EMAIL)){
			userRegInfo.setEmail(userInfoObj.getString(UserRegInfo.JSON_KEY_EMAIL));
		}
		
		return userRegInfo;
    }
			
}
