/*
 * Dialog fragment that changes the login password. The button first asks
 * SystemUtil.getWifiCheckResult about location and Wi-Fi state; for each of six failure codes it
 * shows a MessageDialog2 whose positive button opens the matching system settings screen, and then
 * stops. If that check passes, doInputCheck reads and validates the three fields, a
 * PasswordChangeTask is started with the old and new passwords, and a progress dialog is shown.
 * The task reports back through onPasswordchanged, which closes the progress dialog and chooses a
 * message from the result code. oldPwd and newPwd are filled in by doInputCheck and are read again
 * later when a successful change is saved.
 */
package jp.talsafen.famimawifi.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.PasswordChangeTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.MessageDialog;
import jp.talsafen.famimawifi.view.MessageDialog2;

/**
 * Implementing the task's listener interface lets PasswordChangeTask deliver its result code to
 * onPasswordchanged on this fragment.
 */
public class PasswordChangeFragment extends DialogFragment implements
		PasswordChangeTask.OnPasswordchangedListener {

	private EditText password_change_old_edit;
	private EditText password_change_new_edit;
	private EditText password_change_confirm_edit;
	private Button password_change_btn;
	/**
	 * Filled in by doInputCheck on each submit; on success onPasswordchanged saves newPwd as the
	 * stored login password.
	 */
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;
	private MainActivity activity;
	/**
	 * Created on each submit and cancelled in onPasswordchanged, so the callback relies on a
	 * submit having taken place first.
	 */
	private LoadingProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_password_revise,
				container, false);
		initView(view);
		setListener();
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestWindowFeature has to be called before the dialog gets its content; here the
		// dialog has not yet been given the fragment's view, and the call removes the title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void initView(View view) {
		password_change_old_edit = (EditText) view
				.findViewById(R.id.password_change_old_edit);
		password_change_new_edit = (EditText) view
				.findViewById(R.id.password_change_new_edit);
		password_change_confirm_edit = (EditText) view
				.findViewById(R.id.password_change_confirm_edit);
		password_change_btn = (Button) view
				.findViewById(R.id.password_change_btn);

	}

	private void setListener() {
		password_change_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The connectivity check runs before the input is validated, and only the first
				// matching code below is handled, because each branch returns.
				int messageID = SystemUtil.getWifiCheckResult(activity);

				// Location turned off: the dialog's positive button opens the system location
				// settings.
				if (messageID == FMConst.WIFI_CHECK_LOCATION_OFF) {
					final MessageDialog2 dialog = new MessageDialog2(
							activity, activity.getResources().getString(
									R.string.MSG_W_036));
					dialog.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				return;
			}else if (messageID == FMConst.WIFI_CHECK_LOCATION_DISABLE) {
			// Location disabled for this app: the positive button opens this app's details page in
			// system settings, identified by its package URI.
			final MessageDialog2 dialog = new MessageDialog2(
					activity,
					activity.getResources().getString(R.string.MSG_W_037));
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Uri uri = Uri.parse("package:jp.talsafen.famimawifi");
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}else if (messageID == FMConst.WIFI_CHECK_LOCATION_COARSE) {
			// This code leads to the same app details page as the previous branch, but shows the
			// MSG_W_042 message.
			final MessageDialog2 dialog = new MessageDialog2(
					activity,
					activity.getResources().getString(R.string.MSG_W_042));
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Uri uri = Uri.parse("package:jp.talsafen.famimawifi");
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}else if (messageID == FMConst.WIFI_CHECK_WIFI_OFF) {
			// Wi-Fi off, wrong SSID and invalid IP (this and the next two branches) all open the
			// Wi-Fi settings, each with its own message.
			final MessageDialog2 dialog = new MessageDialog2(
					activity, activity.getResources().getString(
							R.string.MSG_W_038));
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(
							Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}else if (messageID == FMConst.WIFI_CHECK_SSID_WRONG) {
			final MessageDialog2 dialog = new MessageDialog2(
					activity, activity.getResources().getString(
							R.string.MSG_W_039));
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(
							Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}else if (messageID == FMConst.WIFI_CHECK_IP_INVALID) {
			final MessageDialog2 dialog = new MessageDialog2(
					activity, activity.getResources().getString(
							R.string.MSG_W_040));
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(
							Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}

			// If validation fails, nothing is sent and no progress dialog appears.
			if (!doInputCheck()) {
				return;
				}
				PasswordChangeTask task = new PasswordChangeTask(activity,
				PasswordChangeFragment.this);
				// oldPwd and newPwd were set by doInputCheck just above. The progress dialog is
				// created after execute and is cancelled in the result callback.
				task.execute(oldPwd, newPwd);
				progressDialog = LoadingProgressDialog.createDialog(activity);
				progressDialog.initStart(activity.
				getResources().getString(R.string.refreshing));

				
			}
		});
	}

	/**
	 * Copies all three fields into members, then checks them in order: old password, new password,
	 * and confirmation against the new password. Because || short-circuits, the first check that
	 * fails stops the rest; for example, if the old password fails, the new password is never
	 * checked.
	 */
	protected boolean doInputCheck() {

		oldPwd = password_change_old_edit.getText().toString();
		newPwd = password_change_new_edit.getText().toString();
		confirmPwd = password_change_confirm_edit.getText().toString();
		if (!BusinessUtil.checkPassword(activity, oldPwd, activity
				.getResources().getString(R.string.password_change_old))
				|| !BusinessUtil.checkPassword(activity, newPwd, activity
						.getResources().getString(R.string.password_change_new))
				|| !BusinessUtil.checkConfirmPasswordForPasswordChange(
						activity, confirmPwd, newPwd)) {
			return false;
		}
		return true;
	}

	@Override
	public void onPasswordchanged(String result) {
		// Closes the progress dialog before any result message is shown, whatever the result code.
		progressDialog.cancel();
		// For "0000", a success message is shown; when the user confirms, the current email is
		// saved together with newPwd and one back-stack entry is popped.
		if ("0000".equals(result)) {
			final MessageDialog dialog2 = new MessageDialog(activity, activity
					.getResources().getString(R.string.MSG_I_006));
			dialog2.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog2.dismiss();
					ConfigUtil.saveFmLoginInfo(activity,
							ConfigUtil.getFmLoginEmail(activity), newPwd);
					BusinessUtil.popBackStack(1, activity);
				}
			});
			dialog2.show();

		} else if ("1007".equals(result)) {
			// For "1007" and "1000", only a message is shown and nothing is popped, so the form
			// stays open and the user can try again.
			final MessageDialog dialog3 = new MessageDialog(activity, activity
					.getResources().getString(R.string.MSG_W_023));
			dialog3.show();
		} else if ("1000".equals(result)) {
			final MessageDialog dialog4 = new MessageDialog(activity, activity
					.getResources().getString(R.string.MSG_W_029));
			dialog4.show();
		} else if ("1011".equals(result)) {
			// For "1011", confirming clears the saved email and password, pops one entry, and
			// opens a UserInfoDialogFragment. The fragment's two listeners are set to the fragment
			// tagged "settingFragment".
			final MessageDialog dialog = new MessageDialog(activity, activity
					.getResources().getString(R.string.MSG_W_034));
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					ConfigUtil.saveFmLoginInfo(activity, null, null);
					BusinessUtil.popBackStack(1, activity);
					UserInfoDialogFragment fragment = new UserInfoDialogFragment();
					fragment.setOnTokenAchivedListener((SettingsFragment) (activity.fm
							.findFragmentByTag("settingFragment")));
					fragment.setOnLoginFragmentListener((SettingsFragment) (activity.fm
							.findFragmentByTag("settingFragment")));
					
					activity.fmFragmentUtil.addFragment(fragment);
				}
			});
			dialog.show();
		} else {
			// Any other result, including null, falls through to the general MSG_W_024 message,
			// because the equals calls are made on the literals.
			final MessageDialog dialog2 = new MessageDialog(activity, activity
					.getResources().getString(R.string.MSG_W_024));
			dialog2.show();
		}
	}
}
