/*
 * Shows a login dialog for a member account. The login button first checks network and location
 * state, and for each failing result opens a message dialog whose button leads to the matching
 * system settings screen; otherwise it validates the form and runs MemberLoginTask with this
 * fragment as listener. A reply with code "0000" saves the token, credentials, user type and login
 * time through ConfigUtil and passes the token to OnLoginFragmentListener. After a successful
 * registration, onRegistSuccessed pops three back-stack entries, logs in again with the stored
 * credentials and reports the token to OnTokenAchivedListener instead.
 */
package jp.talsafen.famimawifi.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.MemberLoginTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.MessageDialog;
import jp.talsafen.famimawifi.view.MessageDialog2;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class UserInfoDialogFragment extends DialogFragment implements MemberLoginTask.OnLoginTaskCompletedListener, NewVipRegistConfirmFragment.OnRegistSuccessedListener{

	/**
	 * Captured in onCreate and used by every later step, including casts to MainActivity, which
	 * therefore must be the hosting activity.
	 */
	private FragmentActivity activity;
	private Button btnLogin;
	private Button btnFmuserRegist;
	
	
	private TextView textRegistMail;
	private TextView textRegistPassword;
	private TextView passwordReset;//パスワードを忘れた場合は
	
	/**
	 * Filled from the form when the login button is clicked, or from ConfigUtil after
	 * registration, and written back to ConfigUtil only after a successful login.
	 */
	private String fmLoginMail;
	private String fmLoginPassword;
	//piwik 
	static Tracker piwikTracker ;


	/**
	 * Receives the token from a login started by the login button, so it must be set before such a
	 * login completes.
	 */
	private OnLoginFragmentListener onLoginFragmentListener;
	/**
	 * Receives the token from the automatic login after registration, so it must be set before
	 * that login completes.
	 */
	private OnTokenAchivedListener onTokenAchivedListener;
	public interface OnLoginFragmentListener{
		public void onLoginFragmentCompleted(String token);
	}

	public  interface OnTokenAchivedListener{
		public void onTokenAchived(String newToken);
	}
	public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
		this.onLoginFragmentListener = onLoginFragmentListener;
	}
	
	
	public void setOnTokenAchivedListener(OnTokenAchivedListener onTokenAchivedListener) {
		this.onTokenAchivedListener = onTokenAchivedListener;
	}
	/**
	 * A new loading dialog is created for each login, and the matching completion callback cancels
	 * it first.
	 */
	private LoadingProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		this.progress = new ProgressDialog(activity);
	}

		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the DialogFragment attaches the view itself.
		View view = inflater.inflate(R.layout.fragment_user_info_dialog, container, false);

		// initView must run before setListener because the listeners are attached to the views it
		// finds.
		initView(view);
		setListener();
		return view;
	}

	private void setListener() {
		//ログインボタン
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// キーボードを隠す
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// ネットワークがあるかとネットワークは省電力モード実行中かをチェックする。
				int netConnction = SystemUtil.getWifiCheckResult(activity);
				if(netConnction == FMConst.WIFI_CHECK_LOCATION_OFF){
					MessageDialog2 dialog = new MessageDialog2(activity,activity.getResources().getString(R.string.MSG_W_036));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				}else if (netConnction == FMConst.WIFI_CHECK_LOCATION_DISABLE){
					MessageDialog2 dialog = new MessageDialog2(activity,activity.getResources().getString(R.string.MSG_W_037));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The package URI makes the settings app open the details screen for
							// this app, where location permission can be changed.
							Uri uri = Uri.parse("package:jp.talsafen.famimawifi");
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				}else if (netConnction == FMConst.WIFI_CHECK_LOCATION_COARSE){
					MessageDialog2 dialog = new MessageDialog2(activity,activity.getResources().getString(R.string.MSG_W_042));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Uri uri = Uri.parse("package:jp.talsafen.famimawifi");
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				}else if(netConnction == FMConst.WIFI_CHECK_WIFI_OFF){
					MessageDialog2 dialog = new MessageDialog2(activity,activity.getResources().getString(R.string.MSG_W_038));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				}else if (netConnction == FMConst.WIFI_CHECK_SSID_WRONG){
					MessageDialog2 dialog = new MessageDialog2(activity,activity.getResources().getString(R.string.MSG_W_039));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				}else if (netConnction == FMConst.WIFI_CHECK_IP_INVALID){
					MessageDialog2 dialog = new MessageDialog2(activity,activity.getResources().getString(R.string.MSG_W_040));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				} else{
					// The form is read only after every network check has passed.
					fmLoginMail = textRegistMail.getText().toString();
					fmLoginPassword = textRegistPassword.getText().toString();
					// When validation fails, it returns before any task is started or loading
					// dialog is shown.
					if(!doInputCheck()){
						return;
					}

					// Passing this fragment as the listener routes the reply to
					// onLoginTaskCompleted.
					MemberLoginTask fmMemberLoginTask = new MemberLoginTask(UserInfoDialogFragment.this);
					fmMemberLoginTask.execute(new String[]{fmLoginMail, fmLoginPassword});
					progressDialog =  LoadingProgressDialog.createDialog(activity);
					// It cannot be cancelled, so the user cannot act again until the task callback
					// closes it.
					progressDialog.setCancelable(false);
					progressDialog.initStart(activity.getResources().getString(R.string.refreshing));

				}



			}
		});
		
		//T ポイント＋アプリ新規登録
		btnFmuserRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WifiAvailableRulesFragment newVipRegSelectFragment = new WifiAvailableRulesFragment();
				// Registering this fragment makes the registration flow call onRegistSuccessed
				// when it succeeds.
				newVipRegSelectFragment.setOnRegistSuccessedListener(UserInfoDialogFragment.this);
				((MainActivity)activity).fmFragmentUtil.addFragment(newVipRegSelectFragment);
			}
		});
		//パスワードを忘れた場合は
		passwordReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PasswordResetFragment passwordResetFragment = new PasswordResetFragment();
				((MainActivity)activity).fmFragmentUtil.addFragment(passwordResetFragment);
			}
		});
	}

	private void initView(View view) {
		piwikTracker = ((PiwikApplication)activity.getApplication()).getTracker();
		this.btnLogin = (Button)view.findViewById(R.id.button_login);
		btnFmuserRegist = (Button)view.findViewById(R.id.button_fmuser_regist);//新規登録
		passwordReset = (TextView)view.findViewById(R.id.textview_password_reset);
		this.textRegistMail = (TextView)view.findViewById(R.id.regist_mail);
		this.textRegistPassword = (TextView)view.findViewById(R.id.regist_password);
		textRegistMail.requestFocus();
		// setFlags replaces the paint's whole flag set, leaving only the underline so the text
		// looks like a link.
		passwordReset.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		emailAutoEdit();
	}

	/**
	 *  前回メールアドレスの保持.
	 */
	private void emailAutoEdit(){
		String fmLoginEmail = ConfigUtil.getFmLoginEmail(activity);
		// The form is prefilled only when a mail is stored and the stored user type, saved from
		// "is_temporary" on a successful login, is "0". For example, a stored mail with type "0"
		// fills and locks the mail field and moves focus to the password; with any other type the
		// field stays empty and editable.
		if(!"".equals(fmLoginEmail) &&   "0".equals(ConfigUtil.getFmUserType(activity))){//前回入力値が空じゃない
			textRegistMail.setText(fmLoginEmail);//前回のメールアドレス
			textRegistMail.setEnabled(false);
			textRegistMail.clearFocus();
			textRegistPassword.requestFocus();
		}
	}

	/**
	 * The mail is checked first, and the password only if the mail passes. Any message to the user
	 * is left to BusinessUtil.
	 */
	protected boolean doInputCheck() {
		String mailAddr = fmLoginMail;
		if (!BusinessUtil.checkEmail(activity,mailAddr)) {

			return false;
		}

		String password = fmLoginPassword;
		if (!BusinessUtil.checkPassword(activity,password,activity.getResources().getString(R.string.password))) {


			return false;
		}


		return true;
	}
	protected ProgressDialog progress;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// タイトルバーを非表示にする
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before content is set, so it is done right after the
		// dialog is created.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onLoginTaskCompleted(JSONObject result) {
		// Cancelling before parsing closes the loading dialog on every outcome, including a
		// JSONException.
		progressDialog.cancel();
		try {

			if (result != null) {
				// The reply is expected to look like
				// {"result":{"code":..,"token":..,"is_temporary":..}}. A missing key throws
				// JSONException, which is printed, and no message dialog is shown.
				JSONObject resultObject = result.getJSONObject("result");
				String code = resultObject.getString("code");

				// The codes are tested in separate ifs and at most one can match. A code other
				// than "0000", "1000" or "1009" shows nothing.
				if ("0000".equals(code)) {

					String token = resultObject.getString("token");
					ConfigUtil.saveFmLoginToken(activity, token);
					String is_temporaryStr = resultObject.getString("is_temporary");
					ConfigUtil.saveFmLoginInfo(activity, fmLoginMail, fmLoginPassword);
					ConfigUtil.saveFmUserType(activity, is_temporaryStr);
					ConfigUtil.saveFmLoginTime(activity,System.currentTimeMillis());
					piwikTracker.setUserId(UserRegUtil.getUserID(activity) +  ":" + fmLoginMail);
					onLoginFragmentListener.onLoginFragmentCompleted(token);


				}

				if ("1000".equals(code)) {//ログインに失敗しました
					new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_025)).show();
				}

				if ("1009".equals(code)) {//仮会員ユーザーはログインしてください

					new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_003)).show();
				}

			} else {

				new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_014)).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 会員登録が成功したら、登録した会員情報で自動的にログインする
	 * @param token 会員登録成功時に渡される値
	 */
	@Override
	public void onRegistSuccessed(String token) {
		
		((MainActivity)(activity)).fm.popBackStack();
		((MainActivity)(activity)).fm.popBackStack();
		((MainActivity)(activity)).fm.popBackStack();

		// Credentials come from ConfigUtil, not the form, so the login uses whatever is stored at
		// this point.
		this.fmLoginMail =  ConfigUtil.getFmLoginEmail(activity);
		this.fmLoginPassword =  ConfigUtil.getFmLoginPassword(activity);
		//会員登録されたらその会員IDをセットする
		piwikTracker.setUserId(UserRegUtil.getUserID(activity) +  ":" + fmLoginMail);

		// Filling the form shows the user which account is being logged in.
		textRegistMail.setText(fmLoginMail);
		textRegistPassword.setText(fmLoginPassword);
		// An anonymous listener is used instead of this fragment, so the token goes to
		// onTokenAchivedListener rather than onLoginFragmentListener. A null reply and any code
		// other than "0000" both show MSG_W_015.
		MemberLoginTask fmMemberLoginTask = new MemberLoginTask(new MemberLoginTask.OnLoginTaskCompletedListener() {
			@Override
			public void onLoginTaskCompleted(JSONObject result) {
				progressDialog.cancel();
				try {
					if (result != null) {
						JSONObject resultObject = result.getJSONObject("result");
						String code = resultObject.getString("code");

						if ("0000".equals(code)) {
							String token = resultObject.getString("token");
							ConfigUtil.saveFmLoginToken(activity, token);
							String is_temporaryStr = resultObject.getString("is_temporary");
							ConfigUtil.saveFmLoginInfo(activity, fmLoginMail, fmLoginPassword);
							ConfigUtil.saveFmUserType(activity, is_temporaryStr);
							ConfigUtil.saveFmLoginTime(activity,System.currentTimeMillis());
							onTokenAchivedListener.onTokenAchived(token);
						}else{//fmmemberLogin失敗
							new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_015)).show();
						}
					} else {

						new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_015)).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		fmMemberLoginTask.execute(new String[]{fmLoginMail, fmLoginPassword});//会員登録すると自動的にログインする。

		// As with the button login, the loading dialog is created after execute and stays up until
		// the callback cancels it.
		progressDialog =  LoadingProgressDialog.createDialog(activity);

		progressDialog.setCancelable(false);
		progressDialog.initStart(activity.getResources().getString(R.string.refreshing));
	}
}
