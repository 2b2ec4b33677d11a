/*
 * Member record sent as JSON. toJSON writes only the fields that are set and nests them under one
 * mstAppUser key, using the key constants declared here.
 */
package jp.talsafen.famimawifi.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会員情報
 * 
 */
public class MstAppUser {
	public static final String JSON_KEY_MST_APP_USER = "mstAppUser";
	public static final String JSON_KEY_APC_USER_ID = "apccUserId";
	public static final String JSON_KEY_TARGET_PLATFORM = "targetPlatform";
	public static final String JSON_KEY_TEST_TARGET_FLAG = "testTargetFlag";
	public static final String JSON_KEY_PUSH_PERMISSION_FLAG = "pushPermissionFlag";
	public static final String TAG = "FMUserInfo";

	private String apccUserId; // APPCIOのユーザID
	private int targetPlatform; // プラットフォーム
	private String pushPermissionFlag;// Push権限
	private String testTargetFlag; // テスト会員フラグ

	public String getApccUserId() {
		return apccUserId;
	}

	public void setApccUserId(String apccUserId) {
		this.apccUserId = apccUserId;
	}

	public int getTargetPlatform() {
		return targetPlatform;
	}

	public void setTargetPlatform(int targetPlatform) {
		this.targetPlatform = targetPlatform;
	}

	public String getPushPermissionFlag() {
		return pushPermissionFlag;
	}

	public void setPushPermissionFlag(String pushPermissionFlag) {
		this.pushPermissionFlag = pushPermissionFlag;
	}

	public String getTestTargetFlag() {
		return testTargetFlag;
	}

	public void setTestTargetFlag(String testTargetFlag) {
		this.testTargetFlag = testTargetFlag;
	}

	/**
	 * Null strings are skipped and a targetPlatform of 0 counts as unset. For example, id "abc"
	 * with platform 2 gives {"mstAppUser":{"apccUserId":"abc","targetPlatform":2}}; with nothing
	 * set the inner object is empty.
	 */
	public JSONObject toJSON() throws JSONException {

		JSONObject mstAppUser = new JSONObject();
		JSONObject root = new JSONObject();
		if (apccUserId != null) {
			mstAppUser.put(JSON_KEY_APC_USER_ID, apccUserId);
		}
		if (targetPlatform != 0) {
			mstAppUser.put(JSON_KEY_TARGET_PLATFORM, targetPlatform);
		}
		if (pushPermissionFlag != null) {
			mstAppUser.put(JSON_KEY_PUSH_PERMISSION_FLAG, pushPermissionFlag);
		}
		if (testTargetFlag != null) {
			mstAppUser.put(JSON_KEY_TEST_TARGET_FLAG, testTargetFlag);
		}
		root.put(JSON_KEY_MST_APP_USER, mstAppUser);
		return root;
	}
}
