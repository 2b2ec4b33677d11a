/*
 * Shows the stored login email and offers two actions: opening a password change screen, or
 * deleting the membership. The delete path first runs a Wi-Fi and location check; on a problem it
 * shows a dialog that opens the related system settings page, otherwise it asks for confirmation,
 * shows a progress dialog and runs MemberDeleteTask. The task calls back
 * onMemberDeleteTaskCompleted with the server's JSON. That callback cancels the progress dialog,
 * branches on the result code, clears the stored login info in every coded branch, and either
 * updates the Piwik tracker's user ID or passes a warning text to the DeleteFailedListener the
 * host set.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.MemberDeleteTask;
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

/**
 * Fragment to confirm connected Family WiFi UserId
 */
public class ShowFamimaWifiUserIdFragment extends Fragment implements View.OnClickListener, MemberDeleteTask.OnMemberDeleteTaskCompletedListener {
	private View currentView;
	private TextView showEmail;
	private Button changePassButton;
	private Button deleteButton;
	/**
	 * Receives the warning text for code 1009 and for unlisted codes; it is used without a null
	 * check, so setDeleteFailedListener must be called before a delete can finish with those
	 * codes.
	 */
	private DeleteFailedListener deleteFailedListener;
	/**
	 * Created in the confirm dialog's positive handler just before MemberDeleteTask starts, and
	 * cancelled first in onMemberDeleteTaskCompleted.
	 */
	private LoadingProgressDialog progress;

	private MainActivity activity;

	private Tracker piwikTracker;

	public void setDeleteFailedListener(DeleteFailedListener deleteFailedListener) {
		this.deleteFailedListener = deleteFailedListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The casts require the host to be a MainActivity and the application to be a
		// PiwikApplication, or a ClassCastException is thrown; both are kept for the click
		// handlers and the task callback.
		activity = (MainActivity)getActivity();
		piwikTracker = ((PiwikApplication)activity.getApplication()).getTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view must be inflated before initView looks up its children, and initView must run
		// before setListener, which uses the buttons it finds.
		currentView =  inflater.inflate(R.layout.fragment_show_user_info, container, false);

		initView();
		setListener();

		return currentView;
	}

	private void setListener() {
		changePassButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	private void initView() {
		showEmail = (TextView) currentView.findViewById(R.id.show_email_text);
		// The email is read once, when the view is created, and nothing in this class refreshes it
		// later.
		showEmail.setText(ConfigUtil.getFmLoginEmail(activity));
		changePassButton = (Button) currentView.findViewById(R.id.vip_changePass_button);
		deleteButton = (Button) currentView.findViewById(R.id.vip_delete_button);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.vip_changePass_button:
				Fragment fragment = new PasswordChangeFragment();
				activity.fmFragmentUtil.addFragment(fragment);
				break;

			case R.id.vip_delete_button:
				// when Wi-Fi level is insufficient stop disconnecting process
				int level = SystemUtil.getWifiCheckResult(activity);

				// Each failing check result gets its own message and a positive button that starts
				// a settings screen and then dismisses the dialog: location source settings, this
				// app's details page for the disabled and coarse cases, or Wi-Fi settings.
				if (level == FMConst.WIFI_CHECK_LOCATION_OFF) {
					final MessageDialog2 errorDialog2 = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_036));
					errorDialog2.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);

							errorDialog2.dismiss();
						}
					});
					errorDialog2.show();

				} else if (level == FMConst.WIFI_CHECK_LOCATION_DISABLE) {
					final MessageDialog2 errorDialog2 = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_037));
					errorDialog2.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The package URI names this app, so the details screen opens on its
							// entry.
							Uri packageFamimaWifiUri = Uri.parse("package:jp.talsafen.famimawifi");
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageFamimaWifiUri);
							startActivity(intent);

							errorDialog2.dismiss();
						}
					});
					errorDialog2.show();

				} else if (level == FMConst.WIFI_CHECK_LOCATION_COARSE) {
					final MessageDialog2 errorDialog2 = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_042));
					errorDialog2.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri packageFamimaWifiUri = Uri.parse("package:jp.talsafen.famimawifi");
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageFamimaWifiUri);
							startActivity(intent);

							errorDialog2.dismiss();
						}
					});
					errorDialog2.show();

				} else if (level == FMConst.WIFI_CHECK_WIFI_OFF) {
					final MessageDialog2 errorDialog2 = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_038));
					errorDialog2.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);

							errorDialog2.dismiss();
						}
					});
					errorDialog2.show();

				} else if (level == FMConst.WIFI_CHECK_SSID_WRONG) {
					final MessageDialog2 errorDialog2 = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_039));
					errorDialog2.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);

							errorDialog2.dismiss();
						}
					});
					errorDialog2.show();

				} else if (level == FMConst.WIFI_CHECK_IP_INVALID) {
					final MessageDialog2 errorDialog2 = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_040));
					errorDialog2.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);

							errorDialog2.dismiss();
						}
					});
					errorDialog2.show();

				} else {
					// Any other check result counts as passing and leads to the confirmation
					// dialog; only its positive button starts deletion, while the negative one
					// just closes it.
					final MessageDialog dialog = new MessageDialog(activity, activity.getResources().getString(R.string.MSG_I_003));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// The progress dialog is assigned before the task runs, so the
							// completion callback can cancel it.
							progress = LoadingProgressDialog.createDialog(activity);
							progress.initStart(activity.getResources().getString(R.string.refreshing));
							// delete Family WiFi member
							new MemberDeleteTask(ShowFamimaWifiUserIdFragment.this).execute(activity);
						}
					}).setNegativeClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}).show();
				}
		}
	}

	public interface DeleteFailedListener {
		void deleteMemberFailedListener(String errorMessage);
	}

	@Override
	public void onMemberDeleteTaskCompleted(JSONObject json) {
		try {
			// Cancelled before parsing, so the spinner is gone even if a JSON lookup below throws.
			progress.cancel();
			if(json != null) {
				// Reads the code from the nested "result" object under the FMConst.JSON_CODE key;
				// a missing object or key throws JSONException, which is caught at the end without
				// showing a dialog.
				String code = json.getJSONObject("result").getString(FMConst.JSON_CODE);

				// Codes are matched as strings, so "0000" and "0" differ; only these four codes
				// have their own branches, and every other code falls to the last else.
				if("0000".equals(code)) {

					//delete Family WiFi Login ID and Password related common ID and preference
					ConfigUtil.saveFmLoginInfo(activity, null, null);
					//Tag server ID reset UserID
					piwikTracker.setUserId(UserRegUtil.getUserID(activity) + ":" + ConfigUtil.getFmLoginEmail(activity));

					// The tracker user ID above is built after saveFmLoginInfo cleared the login,
					// so it joins the common ID with whatever email ConfigUtil now returns. This
					// dialog can't be dismissed by an outside touch or by cancelling, so the user
					// must press its button, which calls BusinessUtil.popBackStack with 1.
					final MessageDialog messageDialog = new MessageDialog(activity, activity.getResources().getString(R.string.MSG_I_004));
					messageDialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							messageDialog.dismiss();
							BusinessUtil.popBackStack(1,activity);

						}
					});
					messageDialog.setCanceledOnTouchOutside(false);
					messageDialog.setCancelable(false);
					messageDialog.show();

				} else if("1009".equals(code)) {
					// Reports the warning through the host's listener instead of a local dialog,
					// then clears the stored login.
					deleteFailedListener.deleteMemberFailedListener(activity.getResources().getString(R.string.MSG_W_003));
					ConfigUtil.saveFmLoginInfo(activity, null, null);

				} else if("1000".equals(code)) {
					// When confirmed, this clears the login info, resets the tracker user ID, pops
					// the back stack once and adds a UserInfoDialogFragment.
					final MessageDialog errorDialog = new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_029));
					errorDialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							errorDialog.dismiss();

							ConfigUtil.saveFmLoginInfo(activity, null, null);
							// Tag server ID initialize UserID
							// set UserID(common ID) + email ID
							piwikTracker.setUserId(UserRegUtil.getUserID(activity) + ":" + ConfigUtil.getFmLoginEmail(activity));

							activity.fm.popBackStack();
							// Both listeners are the fragment tagged settingFragment cast to
							// SettingsFragment; a fragment of another type under that tag would
							// throw ClassCastException.
							Fragment dialogFragment = new UserInfoDialogFragment();
							((UserInfoDialogFragment) dialogFragment).
									setOnTokenAchivedListener((SettingsFragment) activity.fm.findFragmentByTag("settingFragment"));
							((UserInfoDialogFragment) dialogFragment).
									setOnLoginFragmentListener((SettingsFragment) activity.fm.findFragmentByTag("settingFragment"));
							activity.fmFragmentUtil.addFragment(dialogFragment);
						}
					});
					errorDialog.show();

				} else if("1011".equals(code)){
					// Same flow as the 1000 branch, but with a different message and without
					// resetting the tracker user ID.
					final MessageDialog errorDialog = new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_034));
					errorDialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							errorDialog.dismiss();
							ConfigUtil.saveFmLoginInfo(activity, null, null);
							activity.fm.popBackStack();
							Fragment dialogFragment = new UserInfoDialogFragment();
							((UserInfoDialogFragment) dialogFragment).
									setOnTokenAchivedListener((SettingsFragment) activity.fm.findFragmentByTag("settingFragment"));
							((UserInfoDialogFragment) dialogFragment).
									setOnLoginFragmentListener((SettingsFragment) activity.fm.findFragmentByTag("settingFragment"));
							activity.fmFragmentUtil.addFragment(dialogFragment);
						}
					});
					errorDialog.show();

				} else{
					// Fallback for any other code: reports through the listener, clears the login
					// and resets the tracker user ID.
					deleteFailedListener.deleteMemberFailedListener(activity.getResources().getString(R.string.MSG_W_017));
					//delete Family WiFi ID, password
					ConfigUtil.saveFmLoginInfo(activity, null, null);
					// set UserID(common ID) + email ID
					piwikTracker.setUserId(UserRegUtil.getUserID(activity) + ":" + ConfigUtil.getFmLoginEmail(activity));
				}

			} else {
				// when JSONObject is null
				new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_014)).show();
			}

		} catch (JSONException e) {
			// A malformed response is only logged, so the user sees no message in this case.
			e.printStackTrace();
		}
	}
}
