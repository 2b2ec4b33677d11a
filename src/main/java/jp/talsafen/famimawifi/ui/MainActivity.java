/*
 * Runs the app's home screen. On creation it loads preferences, the database helper and the
 * analytics tracker, schedules a daily campaign alarm, and shows either the terms-of-use fragment
 * or the welcome fragment; for a logged-in user with notifications on, it also checks push
 * registration with the server. Tapping a tile opens a web page, first probing reachability on a
 * worker thread when SystemUtil.checkWifi is true. The Wi-Fi tile runs a chain of device checks,
 * fetches an access point key, then drives the easy login through dialogs and a background thread
 * whose result returns through a Handler. Registration is a callback chain from GetUserTask to
 * either CreateUserTask plus CreateMstAppUserTask or UpdateTokenTask, with currentToken carried
 * between steps.
 */
package jp.talsafen.famimawifi.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.renriza.apcc4m.sdk.bean.UserRegInfo;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.co.renriza.apcc4m.sdk.task.CreateUserTask;
import jp.co.renriza.apcc4m.sdk.task.GetUserTask;
import jp.talsafen.famimawifi.AlarmReceiver;
import jp.talsafen.famimawifi.FMApp;
import jp.talsafen.famimawifi.NetWorkStatusBroadcastReceiver;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.WifiPushAcceptor;
import jp.talsafen.famimawifi.adapter.CampaignImageAdapter;
import jp.talsafen.famimawifi.bean.BannerInfo;
import jp.talsafen.famimawifi.bean.ErrorInfo;
import jp.talsafen.famimawifi.bean.MstAppUser;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.JSONParser;
import jp.talsafen.famimawifi.common.UpdateCampaignImage;
import jp.talsafen.famimawifi.common.WifiAdmin;
import jp.talsafen.famimawifi.common.WifiEasyLoginThread;
import jp.talsafen.famimawifi.task.CreateMstAppUserTask;
import jp.talsafen.famimawifi.task.GetAccessPointKeyTask;
import jp.talsafen.famimawifi.task.GetPushInfoTask;
import jp.talsafen.famimawifi.task.UpdateTokenTask;
import jp.talsafen.famimawifi.task.UploadErrorInfoTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.ImageUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.MessageDialog;
import jp.talsafen.famimawifi.view.MessageDialog2;

import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

/**
 * Each listener interface receives the result of one step: the login fragment, the campaign
 * updater, the push fetch, and the user-registration and token tasks all report back into this
 * activity when they finish.
 */
public class MainActivity extends BaseActivity implements
		View.OnClickListener,
		UserInfoDialogFragment.OnTokenAchivedListener,
		UpdateCampaignImage.OnUpdateCampaignCompletedListener,
		GetPushInfoTask.OnTaskCompletedListener,
		UserInfoDialogFragment.OnLoginFragmentListener,
		GetUserTask.GetUserListener,
		CreateUserTask.CreateUserListener,
		CreateMstAppUserTask.CreateMstAppUserListener,
		UpdateTokenTask.UpdateTokenListener {
	private static final String TAG = "MainActivity";
	/**
	 * Static so the two-press exit window in exit() outlives the instance. It is true for 2000 ms
	 * after the first back press, then reset by the delayed runnable.
	 */
	private static boolean isExit = false;
	/**
	 * Holds the handler that clears isExit; a new one is created on each first press.
	 */
	private static Handler mHandler;

	/**
	 * Set to this activity in init(). Dialogs and tasks use it, and the static login handler later
	 * casts it back to MainActivity.
	 */
	private Context context;
	private SharedPreferences sharedPreferences;
	/**
	 * Editor shared by every write to the FMConst.USER preferences; each change is written with
	 * commit(), which persists synchronously.
	 */
	private SharedPreferences.Editor editor;
	private String email;
	private String password;
	/**
	 * Read from the "login" preference in checkUserInfo. False means the terms of use have not
	 * been accepted, so the agreement fragment is shown instead of the welcome fragment.
	 */
	private boolean loginFlag = false;
	private FamiMaSQLiteDataBaseHelper famiMaSQLiteDataBaseHelper;


	private static final int PERMISSION_REQUEST_CODE = 101; // the support library takes 8 bits only
	/**
	 * Static so WifiEasyLoginHandler, a static class, can cancel it. Each operation that shows a
	 * spinner reassigns it, and each completion callback cancels whichever dialog is current.
	 */
	private static LoadingProgressDialog progressDialog;

	private GetPushInfoTask getPushInfoTask;
	private List<PushInfo> jsonCollPushList = new ArrayList<>(); // JSONで取得したPushList
	private List<PushInfo> addCollPushList = new ArrayList<>(); // 該当端末にPUSH済みのPushList
	/**
	 * Unread push count from the database; 0 hides the badge.
	 */
	private int newPushCount;

	public ViewPager home_campaign_view_pager;
	private CampaignImageAdapter campaignAdapter;
	/**
	 * Banner data rebuilt from preferences by setCampaignData and bound to the adapter on each
	 * refresh.
	 */
	private BannerInfo mBannerInfo;

	/**
	 * Static for the same reason as progressDialog: the static login handler records its events
	 * through it.
	 */
	static Tracker piwikTracker;
	private TextView pushNewCount;

	/**
	 * Token read from default preferences in onGetUserCompleted. It is written to
	 * FMConst.PRE_TOKEN only when user creation or token update succeeds, so after a failed update
	 * the stored token still differs and the next check updates again.
	 */
	private String currentToken = null; // 現在有効なToken
	private GetUserTask getUserTask;
	private ConnectivityManager.NetworkCallback networkCallback; // the one onCreate registers (API 21+)
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init() must run first, because checkUserInfo and the later steps read the
		// sharedPreferences, editor and database helper it sets up.
		init();
		// Runs before registerWifiListener because, for a returning user, it sets
		// BusinessUtil.isLogin, which that method checks.
		checkUserInfo();
		setContentView(R.layout.activity_main);

		// Looked up before updateNewPushCount, which writes the count into this view.
		pushNewCount = (TextView) findViewById(R.id.new_push_count);

		checkPermission();

		deleteImages();
		updateNewPushCount();

		// The pager and an empty adapter are only created here; campaign data is bound later by
		// refreshCampaignData on restart, on back navigation or on an update callback.
		initCampaign();
		setListener();
		registerWifiListener();

		// エラーログアップロード
		new UploadErrorInfoTask().execute(context);

		// ネット変化イベント対応
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
			// Any network gain or loss is forwarded as an explicit broadcast to
			// NetWorkStatusBroadcastReceiver, until onDestroy unregisters the callback.
			connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback(){
				public void onLost(Network network) {
					super.onLost(network);
					sendBroadcast(new Intent(MainActivity.this, NetWorkStatusBroadcastReceiver.class));
				}

				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					sendBroadcast(new Intent(MainActivity.this, NetWorkStatusBroadcastReceiver.class));
				}
			});
		}


	}

	/**
	 * check the permission for android 8.0
	 */
	private void checkPermission() {

		// Only on API 26 and later. If either location permission is missing, both are requested
		// together and the answer arrives in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
						PERMISSION_REQUEST_CODE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Two results are required because both permissions were requested together. An empty
		// result, as for an interrupted request, shows nothing.
		if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length >= 2) {
			// One denied permission is enough to show the explanation dialog; its only button just
			// closes it.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED
					|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				AlertDialog permissionDialog = new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.after_location_rejected))
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}
						}).create();
				permissionDialog.show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * update the count of the new push
	 **/
	private void updateNewPushCount() {
		// 未読新着PUSH数を更新
		newPushCount = famiMaSQLiteDataBaseHelper.selectPushHistoryCount(FamiMaSQLiteDataBaseHelper.QueryMode.NEW_COUNT);
		// A count of zero hides the badge with INVISIBLE, so the view keeps its place in the
		// layout.
		if (newPushCount != 0) {
			pushNewCount.setText(String.valueOf(newPushCount));
			pushNewCount.setVisibility(View.VISIBLE);
		} else {
			pushNewCount.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	/**
	 * reload after back to the current activity
	 */
	@Override
	protected void onRestart() {
		// キャンペーンが変わった場合は更新イベントを処理。
		refreshCampaignData();

		// 未読新着PUSH数を更新
		updateNewPushCount();
		super.onRestart();
	}


	/**
	 * back event
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// do nothing when the back is first welcome fragment
		if (KeyEvent.KEYCODE_BACK == KeyCode) {
			// With fragments on the back stack and a logged-in user, back pops the top one, unless
			// the welcome fragment is present, in which case nothing happens. A logged-out user or
			// an empty stack goes to exit() instead.
			if (fm.getBackStackEntryCount() >= 1) {
				if (BusinessUtil.isLogin) {
					if (fm.findFragmentByTag(FMWelcomeFragment.class.getSimpleName()) == null) {
						fm.popBackStack();
						// popBackStack is asynchronous, so this count is still the value from
						// before the pop. A value of 1 means the last fragment is being removed
						// and the home screen with its campaign pager becomes visible again.
						if (fm.getBackStackEntryCount() == 1) {
							//キャンペーンが変わった場合は更新イベントを処理
							refreshCampaignData();
						}

					}
				} else {
					exit();
				}
			} else {
				exit();
			}
		}
		// Returns false for every key, so the event is never reported as consumed.
		return false;
	}

	/**
	 * exit the app by double press the back button
	 */
	private void exit() {
		// The first press shows a toast and opens a 2000 ms window; a second press inside that
		// window finishes the activity. For example, presses at 0 ms and 1500 ms finish, while
		// presses at 0 ms and 2500 ms only show the toast twice.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(),
					R.string.main_exit_text, Toast.LENGTH_SHORT).show();
			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}

	private void init() {

		//Piwik Tracker
		piwikTracker = ((PiwikApplication)getApplication()).getTracker();
		context = this;
		sharedPreferences = context.getSharedPreferences(FMConst.USER, MODE_PRIVATE);
		editor = sharedPreferences.edit();
		famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper
				.newInstanceSQLHelper(context);

		// 自分のアプリクラスを取得
		FMApp currentApplication = (FMApp)getApplication();
		// The dispatch interval comes from the app class, so queued analytics events are sent on
		// that schedule.
		currentApplication.getTracker().setDispatchInterval(currentApplication.getPiwikTime());
		// The tracker user ID is the registration user ID and the saved login email joined by a
		// colon. It is rebuilt wherever the saved email can change.
		piwikTracker.setUserId(UserRegUtil.getUserID(context) + ":" + ConfigUtil.getFmLoginEmail(context));
		piwikTracker.setScreenTitle("Android Screen");
		// Empty banner holder; setCampaignData fills it before each bind.
		mBannerInfo = new BannerInfo();
		// The daily alarm is scheduled again every time this activity is created.
		intentAlarmReceiver();
	}


	/**
	 * invoke the receiver for update campaign
	 */
	private void intentAlarmReceiver() {
		// Request code 0 and flags 0 give an equal PendingIntent each time, and AlarmManager
		// replaces an alarm set with an equal PendingIntent, so repeated launches reschedule one
		// alarm rather than adding more.
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				alarmIntent, 0);

		long firstTime = SystemClock.elapsedRealtime();
		long currentTime = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Hour and minute are set in the GMT+8 zone, not the device zone, so the chosen slot is
		// the same instant wherever the device is.
		c.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		// The random hour and minute are generated once and then persisted, so the device keeps
		// the same daily slot across launches.
		int hour24 = getRandomTime(FMConst.RANDOM_HOUR);
		int minute = getRandomTime(FMConst.RANDOM_MINUTE);

		c.set(Calendar.HOUR_OF_DAY, hour24);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		long selectedTime = c.getTimeInMillis();
		// A slot that has already passed today moves to tomorrow. For example, at 10:00 with a
		// slot of 09:30, the alarm is set for 09:30 the next day, 23.5 hours ahead.
		if (currentTime > selectedTime) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			selectedTime = c.getTimeInMillis();
		}
		// Converts the wall-clock delay into the elapsed-realtime base that
		// ELAPSED_REALTIME_WAKEUP expects: elapsedRealtime at entry plus (selectedTime -
		// currentTime).
		firstTime = firstTime + selectedTime - currentTime;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Log.v(TAG, "FirstTime ===> " + hour24 + ":" + minute);
		// daily 24 * 3600000 (86400000)
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				firstTime, AlarmManager.INTERVAL_DAY, pendingIntent);
	}


	/**
	 * set the random time for compare the sever campaign image and local campaign image
	 * @param randomType
	 * @return int
     */
	private int getRandomTime(String randomType) {
		// Sentinel defaults mark an unset value: 24 for the hour and 60 for the minute. Generated
		// values stay below them, so a stored value is never mistaken for unset.
		int result = 0;
		if (FMConst.RANDOM_HOUR.equals(randomType)) {
			int randomHour = sharedPreferences.getInt(FMConst.RANDOM_HOUR, 24);
			if (randomHour == 24) {
				// Math.random() is below 1, so the hour falls in 0 to 22; for example, 0.5 gives
				// 11.
				result = (int) (Math.random() * 23);
				editor.putInt(FMConst.RANDOM_HOUR, result);
				editor.commit();
			} else {
				result = sharedPreferences.getInt(FMConst.RANDOM_HOUR, 24);
			}

		} else if (FMConst.RANDOM_MINUTE.equals(randomType)) {
			int randomMinute = sharedPreferences.getInt(FMConst.RANDOM_MINUTE,
					60);
			if (randomMinute == 60) {
				// Likewise the minute falls in 0 to 58.
				result = (int) (Math.random() * 59);
				editor.putInt(FMConst.RANDOM_MINUTE, result);
				editor.commit();
			} else {
				result = sharedPreferences.getInt(FMConst.RANDOM_MINUTE, 24);
			}

		}
		// Any other randomType returns 0.
		return result;
	}

    /**
     *  Wi-Fiイベントを処理する共通クラスを制御
     */
	private void registerWifiListener() {
		// Wi-Fi event handling is only set up when checkUserInfo has flagged the user as logged
		// in.
		if (BusinessUtil.isLogin) {
			WifiPushAcceptor wifiPushAcceptor = new WifiPushAcceptor();
			wifiPushAcceptor.wifiPushAcceptorControl(context);
		}
	}


	/**
     * show the already logined alert
     */
	private void showMessageHasLoginDialog() {
		// Shown when neither an email nor a password is stored; confirming closes it and opens the
		// login fragment.
		final MessageDialog dialog = new MessageDialog(context,
				getResources().getString(R.string.MSG_I_000));
		dialog.setPositiveClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showUserInfoDialog();
			}
		}).show();
	}


    /**
     * show the userinfo fragment to the activity 用户登录
     */
	private void showUserInfoDialog() {
		// Adds the login fragment over the content view and on the back stack, with this activity
		// receiving both its token callback and its login-completed callback.
		FragmentManager fm = getSupportFragmentManager();
		UserInfoDialogFragment userInfoDialogFragment = new UserInfoDialogFragment();
		userInfoDialogFragment.setOnTokenAchivedListener(this);
		userInfoDialogFragment.setOnLoginFragmentListener(this);
		userInfoDialogFragment.setCancelable(true);
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.add(android.R.id.content, userInfoDialogFragment,
				FMConst.UserInfo_Dialog).commit();
	}

    /**
     * show the agreement page 利用規約
     */
	private void showAgreementDialog() {
		// Added over the content view and on the back stack like the login fragment, but with no
		// callback into this activity.
		FragmentManager fm = getSupportFragmentManager();
		AgreementDialogFragment agreementDialogFragment = new AgreementDialogFragment();
		agreementDialogFragment.setCancelable(true);
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.add(android.R.id.content, agreementDialogFragment,
				FMConst.Agreement_Dialog).commit();
	}

    /**
     * 檢查用戶信息
     * (1) gcm登録
     * (2) isLogin: 利用規約表示またはwelcome画面表示
     */
	private void checkUserInfo() {
		// (1) gcm登録
		boolean allow_push = sharedPreferences.getBoolean(
				FMConst.SETTINGS_GENERAL_NOTIFICATION, true);
		// Push registration defaults to on when the notification setting was never saved.
		if (allow_push) {
			Log.i(TAG, "Google登録開始");
			SystemUtil.doGcmRegist(context);

		}

		// (2) isLogin: 利用規約表示またはwelcome画面表示
		loginFlag = sharedPreferences.getBoolean("login", false);
		if (!loginFlag) {
			// when first start
			Log.d(TAG, "利用規約の表示");
			showAgreementDialog();
		} else {
			// Set here so the back-key logic and registerWifiListener treat the user as logged in
			// for this run.
			BusinessUtil.isLogin = true;

			fmFragmentUtil.showWelcomeFragment(context);

			// The server registration check only runs when push is allowed; its result arrives in
			// onGetUserCompleted.
			if (allow_push) {
				// ユーザ登録状態の確認
				getUserTask = new GetUserTask(this);
				getUserTask.execute(context, null);
			}

		}
	}

	/**
	 * set the listener for the layout
	 */
	private void setListener() {
		// Every tile routes to onClick, which dispatches on the view ID.
		findViewById(R.id.main_service_layout).setOnClickListener(this);
		findViewById(R.id.home_setting_imag).setOnClickListener(this);

		findViewById(R.id.finger_and_thumb_layout).setOnClickListener(this);
		findViewById(R.id.campaign_layout).setOnClickListener(this);
		findViewById(R.id.new_commodity_layout).setOnClickListener(this);
		findViewById(R.id.geo_fence_layout).setOnClickListener(this);
		findViewById(R.id.wifi_layout).setOnClickListener(this);
		findViewById(R.id.fm_point_layout).setOnClickListener(this);

		findViewById(R.id.new_push_count_refresh).setOnClickListener(this);
		findViewById(R.id.new_push_count).setOnClickListener(this);
        findViewById(R.id.app_use_layout).setOnClickListener(this);
    }

	/**
	 * init the campaign image data
	 */
	private void initCampaign() {
		home_campaign_view_pager = (ViewPager) findViewById(R.id.home_campaign_view_pager);
		campaignAdapter = new CampaignImageAdapter(context);
		// The adapter starts with no banner data; refreshCampaignData binds data to it later.
		home_campaign_view_pager.setAdapter(campaignAdapter);
	}


	/**
	 * the listener for the layout
	 * @param v
     */
	@Override
	public void onClick(View v) {

		piwikTracker.setScreenTitle("Android_Screen");
		switch (v.getId()) {
		case R.id.wifi_layout:   // Wi-Fi無料インターネット簡単ログイン
			piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - Wi-Fi無料インターネット簡単ログイン", null);

			// Check the location service
			if (!SystemUtil.isLocServiceEnable(context)) {
				// Each check in turn shows a dialog whose button opens the relevant settings
				// screen, then returns, so the first failure stops the flow. The order is location
				// service, location permission, accurate location, Wi-Fi enabled, SSID, then IP
				// address.
				final MessageDialog2 dialog = new MessageDialog2(context, context.getResources().getString(R.string.MSG_W_036));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// Check the location permission
			if (!SystemUtil.hasLocationPermission(context)) {
				final MessageDialog2 dialog = new MessageDialog2(context, context.getResources().getString(R.string.MSG_W_037));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens this app's details page in Settings, where the user can grant the
						// location permission.
						Uri packageURI = Uri.parse("package:jp.talsafen.famimawifi");
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// 正確な位置情報
			if (!SystemUtil.hasAccurateLocation(context)) {
				final MessageDialog2 dialog = new MessageDialog2(context, context.getResources().getString(R.string.MSG_W_042));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri packageURI = Uri.parse("package:jp.talsafen.famimawifi");
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// Check the WiFi enable
			if (!SystemUtil.isWifiEnabled(context)) {
				final MessageDialog2 dialog = new MessageDialog2(context, context.getResources().getString(R.string.MSG_W_038));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// Connect SSID
			if (!SystemUtil.checkWifi(context)) {
				final MessageDialog2 dialog = new MessageDialog2(context, context.getResources().getString(R.string.MSG_W_039));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// Check IP address valid
			if (!SystemUtil.isIpValid(context)) {
				final MessageDialog2 dialog = new MessageDialog2(context, context.getResources().getString(R.string.MSG_W_040));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// initial access point key
			FMConst.ACESSPOINTKEY = "ACCESS_POINT_KEY_PLACEHOLDER";
			// get access point key
			GetAccessPointKeyTask wifiLoginTask = new GetAccessPointKeyTask(
					new GetAccessPointKeyTask.OnGetAccessPointKeyTaskCompletedListener() {
						public void onGetAccessPointKeyTaskCompleted(
								String accessPointKey) {
							// Runs when the key lookup finishes and cancels the spinner created
							// just after the task is started below.
							progressDialog.cancel();
							// A key is stored in the static FMConst field and the login continues
							// in wifiEsayLogin. A null key is recorded as error E0006 with the
							// current BSSID and reported with MSG_W_004.
							if (accessPointKey != null) {
								FMConst.ACESSPOINTKEY = accessPointKey;
								wifiEsayLogin();
							} else {
								ErrorInfo errorInfo = new ErrorInfo();
								errorInfo.setErrorNumber("E0006");
								errorInfo.setErrorBssid(new WifiAdmin(context).getBSSID());
								FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context).insertErrorInfo(errorInfo);
								new MessageDialog(context, context.getResources().getString(R.string.MSG_W_004)).show();
							}
						}
					});
			wifiLoginTask.execute();
			progressDialog = LoadingProgressDialog.createDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.initStart(getResources().getString(R.string.refreshing));
			break;

		case R.id.new_push_count_refresh: // 更新ボタン
			// This spinner is cancelled in onTaskCompleted when the push list arrives.
			progressDialog = LoadingProgressDialog.createDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.initStart(context.getResources().getString(
					R.string.refreshing));

			// 新着PUSHの取得
			// 1.現在端末上のPush一覧を取得
			getPushInfoTask = new GetPushInfoTask(this);
			// The result arrives in onTaskCompleted, which stores new pushes and updates the
			// badge.
			getPushInfoTask.execute(context, null);

			break;
		case R.id.campaign_layout: // キャンペーン
			// When checkWifi is true, the tile checks reachability on a worker thread, since a DNS
			// lookup is not allowed on the main thread; that thread posts a message to handler,
			// which tracks the tap and opens the page. Otherwise the tap is tracked and the page
			// opened directly here.
			if (SystemUtil.checkWifi(context)) {
				new Thread(btn2NetworkTask).start();
			} else {
				piwikTracker
						.trackEvent("TOP画面", "click", "TOP画面 - キャンペーン", null);
				startWebViewActivity(FMConst.CAMPAIGN_PAGE_URI, false);
			}
			break;
        case R.id.app_use_layout: // アプリの使い方
            if (SystemUtil.checkWifi(context)) {
                new Thread(btn1NetworkTask).start();
            } else {
                piwikTracker
                        .trackEvent("TOP画面", "click", "TOP画面 - アプリの使い方", null);
                startWebViewActivity(FMConst.APP_USE_URL, false);
            }
			break;
		case R.id.finger_and_thumb_layout: // セール情報
			if (SystemUtil.checkWifi(context)) {
				new Thread(btn5NetworkTask).start();
			} else {
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - セール情報",
						null);
				startWebViewActivity(FMConst.FINGER_AND_THUMB_URI, false);
			}
			break;

		case R.id.fm_point_layout: // ファミペイ・ポイント
			if (SystemUtil.checkWifi(context)) {
				new Thread(btn4NetworkTask).start();
			} else {
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - ファミペイ・ポイント",
						null);
				// true asks WebViewActivity to log in automatically; the campaign, usage and sale
				// pages pass false.
				startWebViewActivity(FMConst.FM_POINT_URI, true);
			}
			break;
		case R.id.geo_fence_layout: // 店舗検索
			if (SystemUtil.checkWifi(context)) {
				new Thread(btn6NetworkTask).start();
			} else {
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 店舗検索",
						null);
				startWebViewActivity(FMConst.SURROUNDING_SHOPS_URI, true);
			}
			break;

		case R.id.new_commodity_layout: // 新商品情報
			if (SystemUtil.checkWifi(context)) {
				new Thread(btn3NetworkTask).start();
			} else {
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 商品情報",
						null);
				startWebViewActivity(FMConst.NEW_COMMODITY_URI, true);
			}
			break;
		case R.id.main_service_layout: // 便利なサービス
			if (SystemUtil.checkWifi(context)) {
				new Thread(btn7NetworkTask).start();
			} else {
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 便利なサービス",
						null);
				startWebViewActivity(FMConst.MAIN_SERVICE_URI, true);
			}
			break;
		case R.id.home_setting_imag: // 設定
			piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 設定", null);
			// Settings is added on the back stack over the content view, so the back key removes
			// it through onKeyDown.
			SettingsFragment settingFragment = new SettingsFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);	
			ft.add(android.R.id.content, settingFragment, "settingFragment");
			ft.commit();
			break;
		case R.id.new_push_count: // 未読バッジ
			// Tapping the badge opens the push list; the count is refreshed in onRestart when this
			// activity comes back to the front.
			startActivity(new Intent(context, PushListActivity.class));
			break;
		}
	}

	/**
	 * Resolves a public host name, and a successful lookup counts as internet access; any
	 * exception, such as a failed resolution, returns false. It blocks on DNS, so it is only
	 * called from the button worker threads.
	 */
	public boolean isInternetAvailable() {
		try {
			InetAddress ipAddr = InetAddress.getByName("www.apple.com");
			return !ipAddr.equals("");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Created on the main thread while the activity is constructed, so messages sent from worker
	 * threads are handled on the main thread. Codes 11 to 17 mean the host resolved and open each
	 * tile's normal page; 21 to 27 mean it did not and open that tile's CNT page with the same
	 * tracked event.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 11:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - アプリの使い方", null);
				startWebViewActivity(FMConst.APP_USE_URL, false);
				break;
			case 12:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - キャンペーン", null);
				startWebViewActivity(FMConst.CAMPAIGN_PAGE_URI, false);
				break;	
			case 13:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 商品情報", null);
				startWebViewActivity(FMConst.NEW_COMMODITY_URI, true);
				break;
			case 14:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - Tポイントプラス", null);
				startWebViewActivity(FMConst.FM_POINT_URI, true);
				break;
			case 15:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - セール情報", null);
				startWebViewActivity(FMConst.FINGER_AND_THUMB_URI, false);
				break;
			case 16:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 店舗検索", null);
				startWebViewActivity(FMConst.SURROUNDING_SHOPS_URI, true);
				break;
			case 17:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 便利なサービス", null);
				startWebViewActivity(FMConst.MAIN_SERVICE_URI, true);
				break;
				// for the error page
			case 21:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - アプリの使い方", null);
				startWebViewActivity(FMConst.APP_USE_URL_CNT10, false);
				break;
			case 22:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - キャンペーン", null);
				startWebViewActivity(FMConst.CAMPAIGN_PAGE_CNT3, false);
				break;	
			case 23:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 商品情報", null);
				startWebViewActivity(FMConst.NEW_COMMODITY_URI_CNT4, true);
				break;
			case 24:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - Tポイントプラス", null);
				startWebViewActivity(FMConst.FM_POINT_URI_CNT5, true);
				break;
			case 25:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - セール情報", null);
				startWebViewActivity(FMConst.FINGER_AND_THUMB_URI_CNT6, false);
				break;
			case 26:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 店舗検索", null);
				startWebViewActivity(FMConst.SURROUNDING_SHOPS_URI_CNT7, true);
				break;
			case 27:
				piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - 便利なサービス", null);
				startWebViewActivity(FMConst.MAIN_SERVICE_URI_CNT8, true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each btnN task runs on its own thread started from onClick and sends exactly one message: 10
	 * plus N when online, 20 plus N when not. This one serves the usage tile.
	 */
	Runnable btn1NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {	
				Message msg =  handler.obtainMessage();
				msg.what = 11;
				handler.sendMessage(msg);
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 21;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Campaign tile: sends 12 or 22.
	 */
	Runnable btn2NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {	
				Message msg =  handler.obtainMessage();
				msg.what = 12;
				handler.sendMessage(msg);
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 22;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * New-product tile: sends 13 or 23.
	 */
	Runnable btn3NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {
				Message msg =  handler.obtainMessage();
				msg.what = 13;
				handler.sendMessage(msg);
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 23;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Point tile: sends 14 or 24.
	 */
	Runnable btn4NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {
				Message msg =  handler.obtainMessage();
				msg.what = 14;
				handler.sendMessage(msg);
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 24;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Sale tile: sends 15 or 25.
	 */
	Runnable btn5NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {
				Message msg =  handler.obtainMessage();
				msg.what = 15;
				handler.sendMessage(msg);				
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 25;
				handler.sendMessage(msg);				
			}
		}
	};
	
	/**
	 * Shop-search tile: sends 16 or 26.
	 */
	Runnable btn6NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {	
				Message msg =  handler.obtainMessage();
				msg.what = 16;
				handler.sendMessage(msg);				
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 26;
				handler.sendMessage(msg);				
			}
		}
	};
	
	/**
	 * Services tile: sends 17 or 27.
	 */
	Runnable btn7NetworkTask = new Runnable(){
		public void run() {
			if (isInternetAvailable()) {	
				Message msg =  handler.obtainMessage();
				msg.what = 17;
				handler.sendMessage(msg);				
			} else {
				Message msg =  handler.obtainMessage();
				msg.what = 27;
				handler.sendMessage(msg);				
			}
		}
	};
	
	/**
	 * 簡単ログイン
	 */
	private void wifiEsayLogin() {
		// The stored login decides the next step. A saved password leads to the expiry check, then
		// to either the expiry message or the Wi-Fi welcome dialog. With no password but an email,
		// the login fragment opens; with neither, a notice leads to the login fragment.
		email = ConfigUtil.getFmLoginEmail(context);
		password = ConfigUtil.getFmLoginPassword(context);
		// null and empty strings are treated alike.
		boolean emailEmpty = email == null || "".equals(email);
		boolean passEmpty = password == null || "".equals(password);

		if (!passEmpty) {
			// 有償/無償有効期限判断
			if (checkIsOverdue()) {
				// for the time limit
				showMessageDialog();
			} else {
				showWifiWelcomeFragment();
			}

		} else {
			// password is empty
			if (!emailEmpty) {
				showUserInfoDialog();			
			} else {
				// fmid and password are both empty
				showMessageHasLoginDialog();
			}

		}

	}

	/**
	 * Static and holding only a Context, it reaches the activity through the static progressDialog
	 * and piwikTracker fields and through casts of mContext. Those casts require the context
	 * passed from toLoginWifi to be a MainActivity. msg.arg1 carries the result code from
	 * WifiEasyLoginThread.
	 */
	private static class WifiEasyLoginHandler extends Handler {
		private Context mContext;

		public WifiEasyLoginHandler(Context context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every result closes the spinner shown by toLoginWifi.
			progressDialog.cancel();
			int failType = msg.arg1;
			// Codes other than 0, 2 and 3 are also recorded as error E0006 with the current BSSID,
			// for later upload by UploadErrorInfoTask.
			if (failType != 0
					&& failType != 2
					&& failType != 3) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.setErrorNumber("E0006");
				errorInfo.setErrorBssid(new WifiAdmin(mContext).getBSSID());
				FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(mContext)
						.insertErrorInfo(errorInfo);
			}
			switch (failType) {
			case 0: // Wi-Fi接続成功
				piwikTracker
						.trackEvent("TOP画面", "click",
								"TOP画面 - Wi-Fi無料インターネット簡単ログイン接続成功",
								null);
				final AlertDialog connDialog = new AlertDialog.Builder(mContext)
						.create();
				// The success dialog is skipped while the activity is finishing, but the error
				// upload below still runs.
				if (!((BaseActivity) mContext).isFinishing()) {
					piwikTracker.setUserId(UserRegUtil.getUserID(mContext)
							+ ":" + ConfigUtil.getFmLoginEmail(mContext));
					piwikTracker.setScreenTitle("Android Screen");
					connDialog.show();
					connDialog.setCancelable(false);
					android.view.Window window = connDialog.getWindow();
					window.setContentView(R.layout.fragment_wifi_connect);
					String userType = ConfigUtil.getFmUserType(mContext);
					// User type "1", the type checkIsOverdue treats as time-limited, adds an extra
					// note to the success dialog.
					if ("1".equals(userType)) {
						TextView wifiConnect = (TextView) window
								.findViewById(R.id.wifi_connect_temp);
						wifiConnect.setVisibility(View.VISIBLE);
					}
					Button wifiConnectBtn = (Button) window.findViewById(R.id.use_wifi_connect);
					wifiConnectBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							connDialog.dismiss();
						}
					});
				}

				// エラーログアップロード
				new UploadErrorInfoTask().execute(mContext);
				break;

			case 1: // 接続に失敗
				new MessageDialog(mContext, mContext.getResources().getString(
						R.string.MSG_W_004)).show();
				break;
			case 2:
				final MessageDialog dialog2 = new MessageDialog(mContext, mContext
						.getResources().getString(R.string.MSG_W_002));
				// それでも続ける クリックイベント処理
				dialog2.setPositiveClickListener(new View.OnClickListener() {
					// Continuing clears the saved password, so the next easy login opens the login
					// fragment instead of reusing it.
					@Override
					public void onClick(View v) {
						dialog2.dismiss();
						((MainActivity) mContext).showUserInfoDialog();
						ConfigUtil.saveFmPassword(mContext, "");
					}
				});
				dialog2.show();
				break;
			case 3:
				final MessageDialog dialog3 = new MessageDialog(mContext, mContext
						.getResources().getString(R.string.MSG_W_003));
				// それでも続ける クリックイベント処理
				dialog3.setPositiveClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog3.dismiss();
						((MainActivity) mContext).showUserInfoDialog();
						ConfigUtil.saveFmPassword(mContext, "");
					}
				});

				dialog3.show();
				// Code 3 also clears the password as soon as the dialog is shown, so it is gone
				// even if the user never taps the button.
				ConfigUtil.saveFmPassword(mContext, "");
				break;
			case 4:
				new MessageDialog(mContext, mContext.getResources().getString(
						R.string.MSG_W_030)).show();
				break;
			case 5:
				new MessageDialog(mContext, mContext.getResources().getString(
						R.string.MSG_W_031)).show();
				break;
			case 6:
				new MessageDialog(mContext, mContext.getResources().getString(
						R.string.MSG_W_041)).show();
				break;
			case 7:
				// Code 7's button clears both the saved email and password, opens the login
				// fragment and rebuilds the tracker user ID so it no longer carries the old email.
				final MessageDialog dialog7 = new MessageDialog(mContext, mContext
						.getResources().getString(R.string.MSG_W_034));
				// それでも続ける クリックイベント処理
				dialog7.setPositiveClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog7.dismiss();
						((MainActivity) mContext).showUserInfoDialog();
						ConfigUtil.saveFmLoginInfo(mContext, null, null);
						piwikTracker.setUserId(UserRegUtil.getUserID(mContext)
								+ ":" + ConfigUtil.getFmLoginEmail(mContext));
					}
				});
				dialog7.show();
				break;

			// Unknown codes show the same message as code 6.
			default:
				new MessageDialog(mContext, mContext.getResources().getString(
						R.string.MSG_W_041)).show();
				break;
			}
		}
	};

	/**
	 * show the error message dialog
     */
	private void showMessageDialog() {
		// Shows the MSG_W_003 text of login result 3 but leaves the saved password in place; the
		// button opens the login fragment.
		final MessageDialog dialog = new MessageDialog(context, getResources()
				.getString(R.string.MSG_W_003));
		dialog.setPositiveClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				showUserInfoDialog();
			}
		});
		dialog.show();
	}

	/**
	 * check the time limit
	 * （有償/無償有効期限判断）
     */
	private boolean checkIsOverdue() {
		// 端末が無償ユーザー
		if ("1".equals(ConfigUtil.getFmUserType(context))) {
			// Only user type "1" can be overdue. For a login saved at time t, any check later than
			// t plus FMConst.FAKE_OVERDUE milliseconds returns true.
			long time = ConfigUtil.getFmLoginTime(context);
			// ログインした時点からの経過時間が偽有償ユーザーの有効期間を超えたか判断
			if ((System.currentTimeMillis() - time) > FMConst.FAKE_OVERDUE) {
				return true;
			}
		}
		return false;
	}

	private void toLoginWifi() {
		BusinessUtil.popBackStack(0, context);
		// The spinner shown here is cancelled by WifiEasyLoginHandler when the login thread
		// reports its result.
		progressDialog = LoadingProgressDialog.createDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.initStart(context.getResources().getString(
				R.string.refreshing));
		// The handler is created on the main thread, so the thread's result message is processed
		// there.
		Handler handler = new WifiEasyLoginHandler(context);
		WifiEasyLoginThread wifiLoginThread = new WifiEasyLoginThread(context,
				handler);
		wifiLoginThread.start();
	}

    /**
     * show the welcome fragment after the login
     */
	private void showWifiWelcomeFragment() {
		// Reached from wifiEsayLogin and after the login fragment completes; its agree button is
		// the only caller of toLoginWifi. Nothing is shown while the activity is finishing.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		if (!((BaseActivity) context).isFinishing()) {
			dialog.show();
			dialog.setCancelable(false);
			android.view.Window window = dialog.getWindow();
			window.setContentView(R.layout.fragment_wifi_welcome);
			TextView wifi_user_info = (TextView) window
					.findViewById(R.id.wifi_user_info);
			Button wifi_agree = (Button) window
					.findViewById(R.id.use_wifi_agree);
			String userType = ConfigUtil.getFmUserType(context);
			if ("1".equals(userType)) {
				wifi_user_info.setVisibility(View.VISIBLE);
				wifi_user_info.setText(getResources().getString(
						R.string.wifi_user_info));
			}
			wifi_agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();
					toLoginWifi();
				}
			});

		}
	}


    /**
     * start the web view
     * @param uri
     * web view loading uri
     * @param islogin
     * auto login flag
     */
	private void startWebViewActivity(String uri, boolean islogin) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(FMConst.IN_URI, uri);
		intent.putExtra(FMConst.IN_AUTO_LOGIN, islogin);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * delete the all images
     */
	private void deleteImages() {

		// The first launch removes every stored image and clears the flag. Later launches only
		// remove images for the push records that selectPushHistoryOldRecords returns for
		// FMConst.MAX_IAMGE_COUNTS.
		boolean firstStart = sharedPreferences
				.getBoolean(FMConst.FIRST_START, true);
		if (firstStart) {
			ImageUtil.deleteAll(context, FMConst.FM_FILE_NAME);

			editor.putBoolean(FMConst.FIRST_START, false);
			editor.commit();
		} else {
			// delete the old images which are no longer used
			List<String> oldPushHistory = famiMaSQLiteDataBaseHelper
					.selectPushHistoryOldRecords(FMConst.MAX_IAMGE_COUNTS);
			ImageUtil.deleteImages(context, FMConst.FM_FILE_NAME, oldPushHistory);
		}
	}

	/**
	 * for the token
     */
	@Override
	public void onTokenAchived(String token) {
		// Called by the login fragment when a token is obtained; it runs BusinessUtil.popBackStack
		// and shows a dialog whose button only closes it.
		BusinessUtil.popBackStack(0, context);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		if (!((BaseActivity) context).isFinishing()) {
			dialog.show();
			dialog.setCancelable(false);
			android.view.Window window = dialog.getWindow();
			window.setContentView(R.layout.fragment_msg_010_02);
			Button wifi_agree = (Button) window
					.findViewById(R.id.use_wifi_agree);
			wifi_agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		}

	}

	public void refreshCampaignData() {
		// Preferences are read into mBannerInfo first, then bound to the adapter.
		setCampaignData();

		if (campaignAdapter == null) {
			campaignAdapter = new CampaignImageAdapter(context);
		}
		campaignAdapter.bindImageResource(mBannerInfo);
		// Setting the adapter again makes the pager drop its current pages and build new ones from
		// the rebound data.
		home_campaign_view_pager.setAdapter(campaignAdapter);
	}

	/**
	 * set the campaign data, counts, url and image url from local
     */
	private void setCampaignData() {
		this.sharedPreferences = context.getSharedPreferences(FMConst.USER,
				MODE_PRIVATE);
		// The count comes from preferences only while BusinessUtil.isUpdateCampaign is true;
		// otherwise it is 0.
		if (BusinessUtil.isUpdateCampaign) { //If a campaign is updated
			int CampaignCounts = sharedPreferences.getInt(
					FMConst.CAMPAIGN_COUNT, 0);
			mBannerInfo.setCampaignCount(CampaignCounts);
		} else { // No update
			mBannerInfo.setCampaignCount(0);
		}
		String campaignWebviewUrl = sharedPreferences.getString(
				FMConst.CAMPAIGN_WEBVIEW_URL, "");
		// URLs are stored comma-separated: "a,b" gives two entries, while an unset value of ""
		// splits into one empty string, not an empty array.
		String[] webviewUrlArray = campaignWebviewUrl.split(",");
		mBannerInfo.setCampaignWebviewUrl(webviewUrlArray);

		String campaignImageUrl = sharedPreferences.getString(
				FMConst.CAMPAIGN_IAMGE_URL, "");
		String[] imageUrlArray = campaignImageUrl.split(",");
		mBannerInfo.setCampaignImageUrl(imageUrlArray);
	}

	@Override
	public void onUpdateCampaignCompleted(boolean isUpdateCampaign) { // キャンペーン更新イベント処理
		Log.i(TAG, "キャンペーン更新フラグ： " + isUpdateCampaign);
		// The flag is kept in the static BusinessUtil, so later refreshes from onRestart or the
		// back key use it. A false value only stores the flag and leaves the pager as it is.
		BusinessUtil.isUpdateCampaign = isUpdateCampaign;
		if (isUpdateCampaign) {
			refreshCampaignData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// networkCallback is only set on API 21 and later, so older devices skip the unregister.
		if (networkCallback != null) {
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
		}
		super.onDestroy();
	}

    /**
     * the call back from the get the new push
     * @param jsonObject
     */
	@Override
	public void onTaskCompleted(JSONObject jsonObject) {
		// Cancels the spinner from the refresh tile. A null parse result means nothing new to add
		// this time, so only the list of added pushes is cleared.
		progressDialog.cancel();
		jsonCollPushList = JSONParser.jsonToPushInfoList(jsonObject);

		if (jsonCollPushList == null) {
			addCollPushList.clear();
		} else {
			// 3. 1.内にあるレコードが2.内にない場合はデータベースに登録（端末にPUSH済みのListは除く）
			addCollPushList = BusinessUtil.getNewPush(famiMaSQLiteDataBaseHelper, jsonCollPushList);
			famiMaSQLiteDataBaseHelper.insertPushHistoryByList(addCollPushList);
			for (PushInfo pushInfo : addCollPushList) {
				// Each newly stored push is marked as arrived before the badge count is read
				// again, so the badge reflects the inserts.
				BusinessUtil.updateStatusForArrive(context, pushInfo);
			}
		}

		updateNewPushCount();
	}

    /**
     * the call back from userinfo fragment
     * @param str
     */
	@Override
	public void onLoginFragmentCompleted(String str) {

		BusinessUtil.popBackStack(0, context);

		// 現時点で有効piwikUserID取得
		piwikTracker.setUserId(UserRegUtil.getUserID(context) + ":" + ConfigUtil.getFmLoginEmail(context));
		showWifiWelcomeFragment();
	}

	@Override
	public void onCreateUserCompleted(boolean status) {
		Log.d(TAG, "Android6.0以降の場合（Android 6.0を含む）、DeviceIDでユーザ登録！　Statusは" + status);
		// On success, the token sent with the new user becomes the stored previous token. Master
		// sync below runs whether or not creation succeeded.
		if (status){
			//　MstAppのユーザ同期以下の流れへ
			editor.putString(FMConst.PRE_TOKEN, currentToken);
			editor.commit();
		}
		//マスタ同期
		MstAppUser m_appUser = new MstAppUser();
		// The master user is sent empty; the task reports to onCreateMstAppUserCompleted, which
		// only logs the result.
		CreateMstAppUserTask m_createMstAppUserTask = new CreateMstAppUserTask(this);
		m_createMstAppUserTask.execute(this, m_appUser);
	}

	/**
	 * get the user register status from the server
	 * @param userRegInfo
     */
	@Override
	public void onGetUserCompleted(UserRegInfo userRegInfo) {

		// A null result means the server has no user for this device, so one is registered with
		// fixed profile values: gender M, birth date 19200101, and an age equal to the current
		// year minus 1920.
		if (userRegInfo == null) {
			Log.d(TAG, "User does not exsist!");

			// ユーザが存在しない場合
			userRegInfo = new UserRegInfo();
			userRegInfo.setOsVersion("android");
			userRegInfo.setGender("M");
			userRegInfo.setBirthDate("19200101");
			userRegInfo
					.setAge(Calendar.getInstance().get(Calendar.YEAR) - 1920);

			SharedPreferences pref_token = PreferenceManager.getDefaultSharedPreferences(context);
			// The push token is read from the default preferences under "token"; an absent token
			// is sent as an empty string.
			String tokenYouGet = pref_token.getString("token", "");
			userRegInfo.setRegId(tokenYouGet);

			currentToken = tokenYouGet;
			CreateUserTask createUserTask = new CreateUserTask(this);
			createUserTask.execute(this, userRegInfo);
		} else {
			// ユーザが存在する場合
			String tokenInPref = sharedPreferences.getString(FMConst.PRE_TOKEN, "");
			SharedPreferences pref_token = PreferenceManager.getDefaultSharedPreferences(context);
			String tokenYouGet = pref_token.getString("token", "");
			currentToken = tokenYouGet;

			// Only whether each token is empty is logged, never its value.
			Log.d(TAG, "Token before : [" + (tokenInPref.isEmpty() ? "" : "****") + "]");
			Log.d(TAG, "Token after : [" + (tokenYouGet.isEmpty() ? "" : "****") + "]");

			if (!tokenInPref.equals(tokenYouGet)) {
				Log.d(TAG, "Token updating begin! ");
				UpdateTokenTask updateTokenTask = new UpdateTokenTask(this);
				updateTokenTask.execute(this, tokenYouGet);
			}
		}

	}

	
	@Override
	public void onCreateMstAppUserCompleted(boolean status) {
		Log.d(TAG, "MstAppユーザ登録！　resultは" + status);
	}

	@Override
	public void onUpdateTokenCompleted(boolean status) {
		Log.d(TAG, "Token updating end! Result : [" + status + "]");
		// A failure leaves PRE_TOKEN unchanged, so the mismatch remains and the next GetUserTask
		// check retries the update.
		if(status){
			//ショアドのトークンを現在のトークンで更新
			editor.putString(FMConst.PRE_TOKEN, currentToken);
			editor.commit();
		}

	}
}
