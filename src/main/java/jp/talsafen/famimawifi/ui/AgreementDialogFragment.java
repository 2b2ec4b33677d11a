/*
 * Shows the terms-of-use dialog where a first-time user agrees to the terms, picks sex and
 * birthday, and chooses whether to receive push notifications, then registers the user. The login
 * button is enabled only once all three inputs are set, via setPushBtnEnable. Clicking it either
 * creates the APC user with CreateUserTask and continues from onCreateUserCompleted to
 * CreateMstAppUserTask, or goes straight to CreateMstAppUserTask when a user ID already exists.
 * onCreateMstAppUserCompleted closes the dialog, opens the welcome screen, stores the login flag
 * and applies the push choice; one ProgressDialog spans the whole chain.
 */
package jp.talsafen.famimawifi.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.renriza.apcc4m.sdk.bean.UserRegInfo;
import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.co.renriza.apcc4m.sdk.task.CreateUserTask;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.MstAppUser;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.CreateMstAppUserTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.SystemUtil;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class AgreementDialogFragment extends DialogFragment implements CreateUserTask.CreateUserListener,
		CreateMstAppUserTask.CreateMstAppUserListener {

	/**
	 * Set in onCreate; onCreateMstAppUserCompleted later casts it to MainActivity, so the host has
	 * to be one.
	 */
	private BaseActivity activity;
	private CheckBox checkBox;
	private RadioGroup radioGroup;
	private Button buttonPushBtn;
	private Button birthday_text;
	private DatePickerDialog picker;
	private Date mydate;
	private RadioButton vip_regist_sex_man;
	private RadioButton vip_regist_sex_woman;
	/**
	 * These three flags mirror the inputs and are all that setPushBtnEnable checks.
	 */
	private boolean selectSexFlg = false;
	private boolean selectBirthdayFlg = false;
	private boolean agreedCheckFlg = false;
	/**
	 * Holds the reg ID sent with CreateUserTask so that onCreateUserCompleted can store the same
	 * value once the user exists.
	 */
	private String currentToken = null;
	private RadioGroup radioGroup_push;
	private Tracker piwikTracker;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = ((BaseActivity) getActivity());
		context = activity.getBaseContext();
		// Created here rather than with the view because the login click and both completion
		// callbacks share it.
		progress = new ProgressDialog(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_agreement_dialog,
				container, false);
		piwikTracker = ((PiwikApplication) activity.getApplication())
				.getTracker();
		piwikTracker.setScreenTitle("Android_Screen");
		// initView must run first, because setListener and initWebClient use the views it looks
		// up, and initWebClient replaces the WebView client set there.
		initView(view);
		setListener();
		initWebClient();
		return view;
	}

	private void setListener() {
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				agreedCheckFlg = isChecked;
				setPushBtnEnable();

			}
		});

		buttonPushBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays up across both tasks; it is cancelled when either step fails or
				// when the final step ends.
				progress.setMessage("Logining ...");
				progress.show();
				if (!isApcUserLogin()) {
					doUserRegister();
				} else {
					doCreateMstAppUser();
				}
			}
		});

		birthday_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The buttons are attached again on every open, each call replacing the listener
				// in that slot.
				picker.setButton(DialogInterface.BUTTON_POSITIVE, "設定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								DatePickerDialog picker = (DatePickerDialog) dialog;
								int year = picker.getDatePicker().getYear();
								// DatePicker months are zero-based, so 1 is added for display and
								// subtracted again for updateDate; picking the fifth month shows
								// "5月" with no zero padding.
								int month = picker.getDatePicker().getMonth() + 1;
								int day = picker.getDatePicker()
										.getDayOfMonth();
								picker.getDatePicker().updateDate(year,
										month - 1, day);
								birthday_text.setText(year + "年" + month + "月"
										+ day + "日");
								selectBirthdayFlg = true;
								setPushBtnEnable();
							}
						});
				picker.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				DatePicker datePicker = picker.getDatePicker();
				// The earliest selectable date is a fixed constant; the latest is mydate, the
				// moment initView ran, so future birthdays cannot be chosen.
				datePicker.setMinDate(-1577865600040L);
				datePicker.setMaxDate(mydate.getTime());
				picker.setTitle("誕生日");
				picker.show();
			}
		});

		vip_regist_sex_man.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Either button only marks that a sex was chosen; the actual value is read from
				// radioGroup in getRegInfo.
				selectSexFlg = true;
				setPushBtnEnable();
			}
		});

		vip_regist_sex_woman.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectSexFlg = true;
				setPushBtnEnable();
			}
		});

	}

	/**
	 * Enables the button only when sex, birthday and agreement are all set; unchecking the box
	 * disables it again, though the sex and birthday flags never go back to false.
	 */
	private void setPushBtnEnable() {
		if (selectSexFlg && selectBirthdayFlg && agreedCheckFlg) {
			buttonPushBtn.setBackgroundResource(R.color.dark_green);
			buttonPushBtn.setEnabled(true);
		} else {
			buttonPushBtn.setBackgroundResource(R.color.fm_setting_gray);
			buttonPushBtn.setEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	private void initView(View view) {
		buttonPushBtn = (Button) view.findViewById(R.id.button_login);
		buttonPushBtn.setBackgroundColor(getResources().getColor(R.color.fm_setting_gray));
		buttonPushBtn.setEnabled(false);
		checkBox = (CheckBox) view.findViewById(R.id.agreement_checkbox);
		radioGroup = (RadioGroup) view.findViewById(R.id.vip_regist_sex_radio);
		radioGroup_push = (RadioGroup) view.findViewById(R.id.push_agree);
		birthday_text = (Button) view
				.findViewById(R.id.vip_regist_editText);
		vip_regist_sex_man = (RadioButton) view
				.findViewById(R.id.vip_regist_sex_man);
		vip_regist_sex_woman = (RadioButton) view
				.findViewById(R.id.vip_regist_sex_woman);

		agWebview = (WebView) view.findViewById(R.id.agreement_webview);
		// This client only defers to the default behaviour, and initWebClient replaces it right
		// after initView returns.
		agWebview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			};

		});
		agWebview.getSettings().setDefaultFontSize(15);
		agWebview.getSettings().setFixedFontFamily(
				Typeface.DEFAULT.toString());
		agWebview.getSettings().setDefaultTextEncodingName("utf-8");
		agWebview.loadUrl("file:///android_asset/html/agree.html");

		mydate = new Date();

		// The date-set listener is empty because the positive button handler in setListener reads
		// the picker directly; month argument 0 is January.
		picker = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    }
                }, 2015, 0, 1);
	}
	
	private void initWebClient() {
		agWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links back to the agreement page load inside the WebView, links containing
				// "tel.call." open the dialer, and all others go to an external viewer; returning
				// true in every branch stops the WebView from loading the URL itself.
				if (url.contains("agree.html")) {
					// 自分の中で呼び出し
					view.loadUrl(url);
				} else if (url.contains("tel.call.")) {
					// The number is taken after the last dot with the final character dropped, so
					// "tel.call.12345/" dials 12345.
					Uri uri = Uri.parse("tel:"
							+ url.substring(url.lastIndexOf(".") + 1,
									url.length() - 1));
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
				} else {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
			}

		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// request a window without the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private boolean isApcUserLogin() {
		// UserIDがnullまたは空の場合、未ログイン
		String userID = UserRegUtil.getUserID(activity);
		// A null or empty user ID means no APC user exists yet, which sends the click through
		// CreateUserTask first.
		return userID != null && (!"".equals(userID));

	}

	private void doUserRegister() {
		UserRegInfo userRegInfo = getRegInfo();
		// The reg ID that getRegInfo read from the "token" preference is kept here so the same
		// value is saved after the user is created.
		currentToken = userRegInfo.getRegId();
		new CreateUserTask(this).execute(activity, userRegInfo);

	}

	@SuppressWarnings("static-access")
	private UserRegInfo getRegInfo() {
		UserRegInfo userRegInfo = new UserRegInfo();
		userRegInfo.setDeviceId(ConfigUtil.getDeviceId(activity));
		userRegInfo.setOsVersion("android");
		// Any checked state other than the man button, including none, yields "F".
		if (radioGroup.getCheckedRadioButtonId() == R.id.vip_regist_sex_man) {
			userRegInfo.setGender("M");
		} else {
			userRegInfo.setGender("F");
		}
		SimpleDateFormat formatSource = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat formatDest = new SimpleDateFormat("yyyy年MM月dd日");
		try {
			// The button text, written as "Y年M月D日", is parsed back with this pattern and
			// reformatted to yyyyMMdd for the server.
			Date date = formatDest.parse(birthday_text.getText().toString());
			userRegInfo.setBirthDate(formatSource.format(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Years are subtracted, and one less before this year's birthday.
		int age = Calendar.getInstance().get(Calendar.YEAR)
				- Integer.parseInt(birthday_text.getText().toString()
						.split("年")[0]);
		// Compares MMdd strings: today "0401" against a birthday "0503" compares negative, so the
		// birthday has not come yet this year and one is subtracted.
		if (formatSource.format(new Date()).substring(4)
				.compareTo(userRegInfo.getBirthDate().substring(4)) < 0) {
			age--;
		}
		userRegInfo.setAge(age);

		// add token info
		userRegInfo.setRegId(PreferenceManager.getDefaultSharedPreferences(
				context).getString("token", ""));

		return userRegInfo;
	}

	private void doCreateMstAppUser() {
		MstAppUser mstAppUser = new MstAppUser();
		// The MstAppUser has no fields set here before it is handed to the task with the activity.
		new CreateMstAppUserTask(this).execute(activity, mstAppUser);
	}

	private WebView agWebview;
	protected ProgressDialog progress;

	@Override
	public void onCreateMstAppUserCompleted(boolean isCompleted) {
		// The progress dialog is closed whatever the outcome, since this is the last step of the
		// chain.
		progress.cancel();
		if (isCompleted) {
			// ダイヤログを閉じる
			MainActivity mA = (MainActivity) activity;
			// Popping the back stack removes this dialog before the welcome fragment is shown.
			mA.fm.popBackStack();
			// 画面をWelcome画面に遷移する
			mA.fmFragmentUtil.showWelcomeFragment(mA);
			saveLoginFlg(true);
			// ユーザーはログインに保存する
			BusinessUtil.isLogin = true;
			SharedPreferences preferences = context.getSharedPreferences(
					FMConst.USER, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			piwikTracker.setScreenTitle("Android_Screen");
			piwikTracker.setUserId(UserRegUtil.getUserID(context));

			// The push choice overwrites both notification settings together: yes registers for
			// GCM and sets both to true, and any other choice unregisters and sets both to false.
			if (radioGroup_push.getCheckedRadioButtonId() == R.id.push_agress_yes) {
				piwikTracker.trackEvent("初回利用者登録画面", "click",
						"初回利用者登録画面 - プッシュ受信設定ON");
				// GCM登録
				SystemUtil.doGcmRegist(context);
				// 初回利用登録画面：ONの場合常に一般、WiFiのプッシュ通知設定をオンにする
				editor.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true);
				editor.putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, true);
				editor.commit();
			} else {
				// 登録解除
				piwikTracker.trackEvent("初回利用者登録画面", "click",
						"初回利用者登録画面 - プッシュ受信設定OFF");
				SystemUtil.unRegister(context);
				// 初回利用登録画面：OFFの場合、常に一般、WiFiのプッシュ通知設定をオフにする
				editor.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, false);
				editor.putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, false);
				editor.commit();
			}
		} else {
			Toast.makeText(
					activity,
					activity.getResources().getString(R.string.MSG_W_000),
					Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void onCreateUserCompleted(boolean isCompleted) {
		// ユーザー登録の結果、失敗はメッセージ表示、成功は次ステップを進む
		if (!isCompleted) {
			// Only the failure path cancels the progress dialog here; on success it stays up while
			// CreateMstAppUserTask runs.
			progress.cancel();
			Toast.makeText(
					activity,
					activity.getResources().getString(R.string.MSG_W_000),
					Toast.LENGTH_SHORT).show();
		} else {
			// トークンを保存
			SharedPreferences preferences = activity.getSharedPreferences(
					FMConst.USER, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The token is saved in the USER preferences only after the server has created the
			// user.
			editor.putString(FMConst.PRE_TOKEN, currentToken);
			editor.commit();
			// ユーザー情報登録
			doCreateMstAppUser();
		}
	}

	/**
	 * ログインフラグを保存する。
	 * 
	 * @param isLogin
	 */
	private void saveLoginFlg(boolean isLogin) {
		// Writes the "login" key to the same USER preferences file that holds the token and the
		// notification settings.
		SharedPreferences preferences = activity.getSharedPreferences(
				FMConst.USER, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("login", isLogin);
		editor.commit();
	}
}
