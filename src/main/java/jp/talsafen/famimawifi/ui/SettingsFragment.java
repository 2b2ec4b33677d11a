/*
 * Runs the settings screen: it inflates the settings layout, makes itself the click handler for
 * five rows, and opens a sub-screen through the activity's fmFragmentUtil for each row except the
 * Wi-Fi row. The Wi-Fi row first checks the device state with SystemUtil and shows a dialog
 * leading to the matching system settings page when a check fails. When the checks pass, it
 * fetches an access point key in a task behind a progress dialog. It then calls checkUser, which
 * chooses between login prompts, re-login and the user ID screen. The fragment also receives
 * callbacks from UserInfoDialogFragment and ShowFamimaWifiUserIdFragment, shows result dialogs and
 * pops the back stack.
 */
package jp.talsafen.famimawifi.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.GetAccessPointKeyTask;
import jp.talsafen.famimawifi.ui.ShowFamimaWifiUserIdFragment.DeleteFailedListener;
import jp.talsafen.famimawifi.ui.UserInfoDialogFragment.OnLoginFragmentListener;
import jp.talsafen.famimawifi.ui.UserInfoDialogFragment.OnTokenAchivedListener;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.MessageDialog;
import jp.talsafen.famimawifi.view.MessageDialog2;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

/**
 * Implements the row and dialog click handler plus the three callback interfaces, so child dialogs
 * and screens report back to this instance.
 */
public class SettingsFragment extends Fragment implements OnClickListener,
						OnTokenAchivedListener,
						DeleteFailedListener,
						OnLoginFragmentListener {
	private MainActivity activity;
	private View currentView;
	/**
	 * Static, so it is shared by every instance; it is created on a Wi-Fi tap and cancelled in the
	 * key task's callback.
	 */
	private static LoadingProgressDialog progressDialog;
	FragmentManager manager;
	/**
	 * Static and assigned in onCreateView; onClick and onLoginFragmentCompleted use it, so they
	 * rely on the view having been created first.
	 */
	static Tracker piwikTracker;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fails with ClassCastException if the host is not a MainActivity; it is set here because
		// onCreateView and every handler use it.
		activity = (MainActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		currentView = inflater.inflate(R.layout.fragment_settings, container,false);
		manager = activity.getSupportFragmentManager();

		// Get tracker.
		piwikTracker = ((PiwikApplication)activity.getApplication()).getTracker();
		// USER_ID set.
		piwikTracker.setUserId(UserRegUtil.getUserID(activity)+":"+ConfigUtil.getFmLoginEmail(activity));

		// Must run after currentView is assigned, because setListener looks the rows up inside it.
		setListener();
		return currentView;
	}

	/**
	 * Each id must exist in fragment_settings; otherwise findViewById returns null and the
	 * setOnClickListener call throws.
	 */
	private final void setListener() {
		currentView.findViewById(R.id.wifi_layout).setOnClickListener(this);
		currentView.findViewById(R.id.rule_layout).setOnClickListener(this);
		currentView.findViewById(R.id.notification_setting_layout).setOnClickListener(this);
		currentView.findViewById(R.id.feedback_layout).setOnClickListener(this);
		currentView.findViewById(R.id.privacy_policy_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// A view id not listed below matches no case, so the click does nothing.
		switch (view.getId()) {
		case R.id.wifi_layout:

			// Set screen title.
			piwikTracker.setScreenTitle("Android_Screen");

			// The event is logged before the device checks, so a tap counts even when a check then
			// blocks it.
			piwikTracker.trackEvent("設定画面", "click", "設定画面 - Famima_Wi-Fi利用者情報設定", null);

			// Negative values mean Wi-Fi use is blocked by a device setting or permission
			int flag = SystemUtil.getWifiCheckResult(activity);
			// Each failing check shows a MessageDialog2 whose positive button opens a system
			// settings screen and dismisses the dialog; the return skips the key fetch.
			if (flag == FMConst.WIFI_CHECK_LOCATION_OFF) {
				final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_036));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			} else if (flag == FMConst.WIFI_CHECK_LOCATION_DISABLE) {
				final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_037));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The "package:" URI targets this app's own details page in system
						// settings.
						Uri packageURI = Uri.parse("package:"+"jp.talsafen.famimawifi");
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			} else if(flag == FMConst.WIFI_CHECK_LOCATION_COARSE){
				// Uses the same app-details target as the previous case, with message MSG_W_042.
				final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_042));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri packageURI = Uri.parse("package:"+"jp.talsafen.famimawifi");
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			} else if(flag == FMConst.WIFI_CHECK_WIFI_OFF){
				// This case and the next two send the user to the Wi-Fi settings screen, each with
				// its own message.
				final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_038));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			} else if(flag == FMConst.WIFI_CHECK_SSID_WRONG){
				final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_039));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			} else if(flag == FMConst.WIFI_CHECK_IP_INVALID){
				final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_040));
				dialog.setPositiveClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			} else {
				new GetAccessPointKeyTask(new GetAccessPointKeyTask.OnGetAccessPointKeyTaskCompletedListener(){
					@Override
					public void onGetAccessPointKeyTaskCompleted(String result) {
						// The result is used only while a fragment tagged "settingFragment" is
						// still registered in activity.fm. If that fragment is gone, the progress
						// dialog is left alone.
						if(activity.fm.findFragmentByTag("settingFragment")!=null){
							progressDialog.cancel();
							if(null != result){
								// The key is stored in the static field before checkUser runs. A
								// null result shows MSG_W_004 instead, and the user check is
								// skipped.
								FMConst.ACESSPOINTKEY = result;
								checkUser();
							} else {
								new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_004)).show();
							}
						}
					}
				}).execute();
				// This dialog is created right after execute() and cannot be cancelled, so only
				// the callback's cancel() closes it.
				progressDialog = LoadingProgressDialog.createDialog(activity);
				progressDialog.setCancelable(false);
				progressDialog.initStart(this.getResources().getString(R.string.refreshing));
			}
			break;
		case R.id.rule_layout:
			AvailableRulesFragment availableRulesFragment = new AvailableRulesFragment();
			// The rules, feedback and privacy rows push a screen without tracking. Only the Wi-Fi
			// and notification rows log events.
			activity.fmFragmentUtil.addFragment(availableRulesFragment);
			break;
		case R.id.notification_setting_layout:

			// Set screen title.
			piwikTracker.setScreenTitle("Android_Screen");

			piwikTracker.trackEvent("設定画面", "click", "設定画面 - お知らせ（プッシュ）受信設定", null);

			NotificationSettingFragment notificationSettingFragment = new NotificationSettingFragment();
			activity.fmFragmentUtil.addFragment(notificationSettingFragment);
			break;
		case R.id.feedback_layout:
			FeedBackFragment feedbackFragment = new FeedBackFragment();
			activity.fmFragmentUtil.addFragment(feedbackFragment);
			break;
		case R.id.privacy_policy_layout:
			PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
			activity.fmFragmentUtil.addFragment(privacyPolicyFragment);
			break;
		}
	}

	/**
	 * A null password is treated the same as an empty one, and so is the email. No password and no
	 * email shows MSG_I_000 and then the login dialog. No password but a stored email opens the
	 * login dialog directly. A password with an overdue login shows MSG_W_003 and then the login
	 * dialog. Otherwise the user ID screen opens, with this fragment as its delete-failure
	 * listener.
	 */
	private final void checkUser() {
		String email = ConfigUtil.getFmLoginEmail(activity);
		String password = ConfigUtil.getFmLoginPassword(activity);
		if(password == null || "".equals(password)) {
			if (email == null || "".equals(email)) {
				showMessageHasLoginDialog();
			} else {
				showUserInfoDialog();
			}
		} else if (checkIsOverdue()) {
			showMessageDialog();
		} else {
			ShowFamimaWifiUserIdFragment showFamimaWifiUserIdFragment = new ShowFamimaWifiUserIdFragment();
			showFamimaWifiUserIdFragment.setDeleteFailedListener(this);
			activity.fmFragmentUtil.addFragment(showFamimaWifiUserIdFragment);
		}
	}

	/**
	 * Only user type "1" can be overdue; all other types return false. The test is strictly
	 * greater than: with a login at 1,000 ms and now at 6,000 ms, the 5,000 ms gap is overdue only
	 * when FMConst.FAKE_OVERDUE is below 5,000.
	 */
	private final boolean checkIsOverdue() {
		if("1".equals(ConfigUtil.getFmUserType(activity))){
			long loginTime = ConfigUtil.getFmLoginTime(activity);
			long nowTime = System.currentTimeMillis();
			return nowTime - loginTime > FMConst.FAKE_OVERDUE ;
		}else{
			return false;
		}
	}

	private final void showMessageDialog(){
	    final MessageDialog dialog = new MessageDialog(activity, getResources().getString(R.string.MSG_W_003));
	    dialog.setPositiveClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Dismisses before opening the login dialog, so the two never stack.
				dialog.dismiss();
				showUserInfoDialog();
			}
	    });
	    dialog.show();
	}

	private final void showUserInfoDialog() {
		UserInfoDialogFragment uInfoDialog = new UserInfoDialogFragment();
        // Both listeners are set so that the token result and the login result come back to this
        // fragment.
        uInfoDialog.setOnTokenAchivedListener(this);
        uInfoDialog.setOnLoginFragmentListener(this);
		activity.fmFragmentUtil.addFragment(uInfoDialog);
	}

	private final void showMessageHasLoginDialog(){
		final MessageDialog dialog = new MessageDialog(activity,getResources().getString(R.string.MSG_I_000));
		dialog.setPositiveClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				showUserInfoDialog();
			}
		});
		dialog.show();
	}

	/**
	 * The token argument is not read. The custom layout is set after show() because an AlertDialog
	 * installs its own content when it is first shown, which would replace a layout set earlier.
	 */
	@SuppressWarnings("deprecation")
    @Override
	public void onTokenAchived(String token) {
		final AlertDialog dialog01002 = new AlertDialog.Builder(activity).create();
		if (!activity.isFinishing()) {
			 	dialog01002.show();
			 	dialog01002.setCancelable(false);
				Window window = dialog01002.getWindow();
				window.setContentView(R.layout.fragment_msg_010_02);
				Button RegistBtn = (Button) window.findViewById(R.id.use_wifi_agree);
				RegistBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog01002.dismiss();

						// Agreeing closes the dialog and pops one back stack entry.
						BusinessUtil.popBackStack(1,activity);
					}
				});

		}
	}

	@Override
	public void deleteMemberFailedListener(String message) {
		// Takes the failure message as given and blocks both back and outside-touch dismissal, so
		// only the button closes the dialog.
		final MessageDialog mDialog = new MessageDialog(activity, message);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// One back stack entry is popped, then a fresh login dialog is wired to this
				// fragment, the same way showUserInfoDialog does it.
				BusinessUtil.popBackStack(1,activity);
				UserInfoDialogFragment uInfoDialog = new UserInfoDialogFragment();
				uInfoDialog.setOnTokenAchivedListener(SettingsFragment.this);
		        uInfoDialog.setOnLoginFragmentListener(SettingsFragment.this);
				activity.fmFragmentUtil.addFragment(uInfoDialog);
			}
		});
		mDialog.show();
	}

	/**
	 * The result is not read. The tracker user ID is rebuilt as the user ID, a colon and the login
	 * email, because login may have stored a new email. For example, "u1" and "a@b" give "u1:a@b",
	 * and an empty email gives "u1:". Confirming MSG_I_008 then pops one back stack entry.
	 */
	@Override
	public void onLoginFragmentCompleted(String result) {
		// USER_ID set.
		piwikTracker.setUserId(UserRegUtil.getUserID(activity)+":"+ConfigUtil.getFmLoginEmail(activity));

		final MessageDialog mDialog = new MessageDialog(activity, activity.getResources().getString(R.string.MSG_I_008));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				BusinessUtil.popBackStack(1,activity);
			}
		});
		mDialog.show();
	}
}
