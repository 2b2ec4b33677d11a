/*
 * Runs the free internet login as a fixed chain of AsyncTasks, each started and then waited on
 * with get() on this thread, and sends one Message with the outcome in arg1. The order is: confirm
 * credentials (logging in and confirming again if the user token is overdue), get info, connect,
 * get the connection URL, and a final check against CHECK_URL. The first failing step sends the
 * message and ends the run. arg1 values: 0 success, 1 generic failure, 2 login failed, 3 token
 * overdue, 4 connection count over, 5 access error, 6 final check mismatch, 7 info or re-login
 * failure, -1 exception. Because get() blocks, run must not execute on the main thread.
 */
package jp.talsafen.famimawifi.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import jp.talsafen.famimawifi.task.FamimaLastCheckTask;
import jp.talsafen.famimawifi.task.MemberLoginTask;
import jp.talsafen.famimawifi.task.TopsGetInternetUrlTask;
import jp.talsafen.famimawifi.task.TopsInfoConfirmTask;
import jp.talsafen.famimawifi.task.TopsInfoGetTask;
import jp.talsafen.famimawifi.task.TopsInternetConnectTask;
import jp.talsafen.famimawifi.util.ConfigUtil;

import org.json.JSONObject;

public class WifiEasyLoginThread extends Thread {

	/**
	 * One Message is obtained per run and sent exactly once on every path.
	 */
	private Message msg;
	private Context context;
	private Handler handler;
	private TopsInfoConfirmTask mTopsInfoConfirmTask;
	private TopsInfoGetTask mTopsInfoGetTask;
	private TopsInternetConnectTask mTopsInternetConnectTask;
	private TopsGetInternetUrlTask mTopsGetInternetUrlTask;
	private MemberLoginTask mMemberLoginTask;
	private FamimaLastCheckTask mFamimaLastCheckTask;
	private String TAG = "WifiEasyLoginTask";
	private String checkUrl;

	public WifiEasyLoginThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		// The tasks are created up front because each AsyncTask instance can execute only once;
		// initTask is called again before the second confirm.
		initTask();
	}

	@Override
	public void run() {
		msg = handler.obtainMessage();
		// arg1 starts at 1, so each branch that sends without setting arg1 reports the generic
		// failure.
		msg.arg1 = 1;
		String code;
		try {
			mTopsInfoConfirmTask.execute(context);

			// 無料インターネット認証情報確認
			JSONObject jsonObject = mTopsInfoConfirmTask.get();
			// Each reply's "result" object carries the code that picks the next branch; a missing
			// key throws JSONException and ends in arg1 -1.
			code = jsonObject.getJSONObject(FMConst.JSON_RESULT).getString(
					FMConst.JSON_CODE);

			// 無料インターネットトークン切れの場合
		
			if (FMConst.CODE_REAL_USER_TOKEN_OVERDUE.equals(code)) {
				// 無料インターネットログインします。
				code = getToken();
				// getToken returns "" when the login call or its parsing fails, so that case also
				// reports 7.
				if (!FMConst.CODE_SUCCESS.equals(code)) {
					msg.arg1 = 7;
					handler.sendMessage(msg);
					return;
				}
				// An AsyncTask runs only once, so the confirm is asked again on new tasks.
				initTask();
				mTopsInfoConfirmTask.execute(context);
				// The re-login is tried only once; the new confirm code goes through the same
				// checks below as a first answer would.
				jsonObject = mTopsInfoConfirmTask.get();
				code = jsonObject.getJSONObject(FMConst.JSON_RESULT).getString(
						FMConst.JSON_CODE);
			}

			if (FMConst.CODE_TOKEN_OVERDUE.equals(code)) {
				msg.arg1 = 3;
				handler.sendMessage(msg);
				return;
			}

			if (FMConst.CODE_LOGIN_FAILED.equals(code)) {
				msg.arg1 = 2;
				handler.sendMessage(msg);
				return;
			}

			if (FMConst.CODE_CONNECTION_COUNT_OVER.equals(code)) {
				msg.arg1 = 4;
				handler.sendMessage(msg);
				return;
			}
			
			if(FMConst.CODE_ACCESS_ERROR.equals(code)){
				msg.arg1 = 5;
				handler.sendMessage(msg);
				return;
			}

			if (FMConst.CODE_GET_INFO_FAILED
					.equals(code)) {
				msg.arg1 = 7;
				handler.sendMessage(msg);
				return;
			}

			// Any code not matched above lands here with arg1 still 1.
			if (!FMConst.CODE_SUCCESS.equals(code)) {
				Log.i(TAG, code + "無料インターネット認証情報確認失敗");
				handler.sendMessage(msg);
				return;
			}

			// 無料インターネット情報取得
			msg.obj = jsonObject;
			mTopsInfoGetTask.execute(context);
			code = mTopsInfoGetTask.get()
					.getJSONObject(FMConst.JSON_RESULT)
					.getString(FMConst.JSON_CODE);
			if (FMConst.CODE_CONNECTION_COUNT_OVER.equals(code)) {
				msg.arg1 = 4;
				handler.sendMessage(msg);
				return;
			}

			if (FMConst.CODE_ACCESS_ERROR.equals(code)) {
				msg.arg1 = 5;
				handler.sendMessage(msg);
				return;
			}

			if (!FMConst.CODE_SUCCESS.equals(code)) {
				Log.i(TAG, "無料インターネット認証情報取得失敗");
				handler.sendMessage(msg);
				return;
			}

			// 無料インターネット接続
			mTopsInternetConnectTask.execute(context);
			code = mTopsInternetConnectTask.get()
					.getJSONObject(FMConst.JSON_RESULT)
					.getString(FMConst.JSON_CODE);

			if (FMConst.CODE_CONNECTION_COUNT_OVER.equals(code)) {
				msg.arg1 = 4;
				handler.sendMessage(msg);
				return;
			}

			if (FMConst.CODE_ACCESS_ERROR.equals(code)) {
				msg.arg1 = 5;
				handler.sendMessage(msg);
				return;
			}

			if (!FMConst.CODE_SUCCESS.equals(code)) {
				Log.i(TAG, "無料インターネット接続失敗");
				handler.sendMessage(msg);
				return;
			}

			// 無料インターネット接続URL取得
			mTopsGetInternetUrlTask.execute(context);
			code = mTopsGetInternetUrlTask.get()
					.getJSONObject(FMConst.JSON_RESULT)
					.getString(FMConst.JSON_CODE);
			if (!FMConst.CODE_SUCCESS.equals(code)) {
				Log.i(TAG, "無料インターネット接続URL取得失敗");
				handler.sendMessage(msg);
				return;
			}
			// 無料インターネット接続確認
			mFamimaLastCheckTask.execute();
			checkUrl = mFamimaLastCheckTask.get();
			// The final check passes only when the returned URL equals CHECK_URL exactly; a null
			// result also gives 6.
			if(!FMConst.CHECK_URL.equals(checkUrl)){
				msg.arg1 = 6;
				handler.sendMessage(msg);
				return;
			}

			msg.arg1 = 0;
			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			// Covers InterruptedException and ExecutionException from get() as well as JSON errors
			// in any reply.
			msg.arg1 = -1;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Logs in with the stored email and password and saves the returned token only when the code
	 * is success; the code is returned so run can decide, "" if an exception occurred.
	 */
	private String getToken() {
		String code = "";
		mMemberLoginTask.execute(ConfigUtil.getFmLoginEmail(context),
				ConfigUtil.getFmLoginPassword(context));
		try {
			JSONObject jsonObject = mMemberLoginTask.get().getJSONObject(
					"result");
			code = jsonObject.getString("code");
			if (FMConst.CODE_SUCCESS.equals(code)) {
				String token = jsonObject.getString("token");
				ConfigUtil.saveFmLoginToken(context, token);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * The listeners do nothing because results are read through get(); this method replaces all
	 * six tasks with fresh instances.
	 */
	private void initTask() {
		mTopsInfoConfirmTask = new TopsInfoConfirmTask(
				new TopsInfoConfirmTask.OnTopsInfoConfirmTaskCompletedListener() {

					@Override
					public void onTopsInfoConfirmTaskCompleted(JSONObject jsonObject) {
						// Nothing

					}
				});

		mTopsInfoGetTask = new TopsInfoGetTask(
				new TopsInfoGetTask.OnTopsInfoGetTaskCompletedListener() {

					@Override
					public void onTopsInfoGetTaskCompleted(JSONObject jsonObject) {
						// Nothing

					}
				});

		mTopsInternetConnectTask = new TopsInternetConnectTask(
				new TopsInternetConnectTask.OnTopsInternetConnectTaskCompletedListener() {

					@Override
					public void onTopsInternetConnectTaskCompleted(
							JSONObject jsonObject) {
						// Nothing
					}
				});

		mTopsGetInternetUrlTask = new TopsGetInternetUrlTask(
				new TopsGetInternetUrlTask.OnTopsGetInternetUrlTaskCompletedListener() {

					@Override
					public void onTopsGetInternetUrlTaskCompleted(
							JSONObject jsonObject) {
						// Nothing
					}
				});

		mMemberLoginTask = new MemberLoginTask(
				new MemberLoginTask.OnLoginTaskCompletedListener() {

					@Override
					public void onLoginTaskCompleted(JSONObject jsonObject) {
						// Nothing
					}
				});

		mFamimaLastCheckTask = new FamimaLastCheckTask(
				new FamimaLastCheckTask.OnFamimaLastCheckTaskListener() {
					
					@Override
					public void onFamimaLastCheckTaskCompleted(String url) {
						// Nothing
					}
				});

	}
}
