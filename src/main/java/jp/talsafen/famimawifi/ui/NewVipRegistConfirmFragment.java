/*
 * Confirmation step of member registration: shows the email, password and sex collected on the
 * previous screen and, on the button tap, checks the Wi-Fi and location state before sending the
 * data. When SystemUtil.getWifiCheckResult reports a problem, a dialog offers the matching system
 * settings screen instead of registering. Otherwise MemberInterimRegistTask runs behind a
 * non-cancelable progress dialog, and onRegistTaskCompleted maps the server's result code either
 * to a saved login plus the success listener or to an error dialog.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.FamimaWifiVip;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.MemberInterimRegistTask;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.MessageDialog;
import jp.talsafen.famimawifi.view.MessageDialog2;

import org.json.JSONException;
import org.json.JSONObject;

public class NewVipRegistConfirmFragment extends Fragment implements MemberInterimRegistTask.OnRegistTaskCompletedListener {
	private TextView regist_confirm_email;
	private TextView regist_confirm_password;
	private TextView regist_confirm_sex;
	private Button vip_regist_button;
	private FamimaWifiVip mFamimaWifiVip;
	private FragmentActivity activity;
	/**
	 * Called without a null test on a "0000" result, so it must be set before registration
	 * succeeds.
	 */
	private OnRegistSuccessedListener listener;
	/**
	 * Created only when registration starts and cancelled in onRegistTaskCompleted.
	 */
	private LoadingProgressDialog progressDialog;

	public void setOnRegistSuccessedListener(OnRegistSuccessedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_new_vip_regist_confirm, container, false);
		initView(v);
		setListener();
		return v;
	}

	private void initView(View v) {
		Bundle bundle = getArguments();
		// Arguments must hold a FamimaWifiVip under "mFamimaWifiVip", as NewVipRegistFragment puts
		// it; the password is displayed as plain text for the user to check.
		mFamimaWifiVip = (FamimaWifiVip) bundle.getSerializable("mFamimaWifiVip");
		regist_confirm_email = (TextView) v.findViewById(R.id.regist_confirm_email);
		regist_confirm_email.setText(mFamimaWifiVip.getEmail());
		regist_confirm_password = (TextView) v.findViewById(R.id.regist_confirm_password);
		regist_confirm_password.setText(mFamimaWifiVip.getPassword());
		regist_confirm_sex = (TextView) v.findViewById(R.id.regist_confirm_sex);
		// Only SEX_MAN_VALUE shows the male label; any other value shows the female one.
		regist_confirm_sex.setText(mFamimaWifiVip.getSex() == FMConst.SEX_MAN_VALUE ? R.string.sex_man : R.string.sex_woman);
		vip_regist_button = (Button) v.findViewById(R.id.vip_regist_button);
	}

	private void setListener() {
		vip_regist_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each negative code from getWifiCheckResult gets a dialog that opens a settings screen:
				// -1 location, -2 and -6 app details, -3 to -5 Wi-Fi. Any other value proceeds to
				// registration.
				int code = SystemUtil.getWifiCheckResult(activity);

				if (code == FMConst.WIFI_CHECK_LOCATION_OFF) {
					final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_036));

					dialog.setPositiveClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();

				} else if (code == FMConst.WIFI_CHECK_LOCATION_DISABLE) {
					final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_037));

					dialog.setPositiveClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens this app's details page in system settings, with the package
							// name written literally rather than read from the context.
							Uri uri = Uri.parse("package:" + "jp.talsafen.famimawifi");
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();

				} else if (code == FMConst.WIFI_CHECK_LOCATION_COARSE) {
					final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_042));

					dialog.setPositiveClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse("package:" + "jp.talsafen.famimawifi");
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();

				} else if (code == FMConst.WIFI_CHECK_WIFI_OFF) {
					// Wi-Fi off, wrong SSID and invalid IP all open the Wi-Fi settings and differ
					// only in their message.
					final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_038));

					dialog.setPositiveClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();

				} else if (code == FMConst.WIFI_CHECK_SSID_WRONG) {
					final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_039));

					dialog.setPositiveClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();

				} else if (code == FMConst.WIFI_CHECK_IP_INVALID) {
					final MessageDialog2 dialog = new MessageDialog2(activity, activity.getResources().getString(R.string.MSG_W_040));

					dialog.setPositiveClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();

				} else {
					// The task receives the bean and calls back into this fragment; the progress
					// dialog is created right after it starts and stays until that callback
					// cancels it.
					new MemberInterimRegistTask(NewVipRegistConfirmFragment.this).execute(mFamimaWifiVip);
					progressDialog = LoadingProgressDialog.createDialog(activity);
					progressDialog.setCancelable(false);
					progressDialog.initStart(activity.getResources().getString(R.string.refreshing));
				}
			}
		});
	}

	@Override
	public void onRegistTaskCompleted(JSONObject result) {
		// Closed first, so every outcome, including a JSON error, leaves the screen usable.
		progressDialog.cancel();
		try {
			if (result != null) {
				// Expects a nested "result" object; if it or the code key is missing, a
				// JSONException is thrown and only printed, so no dialog appears.
				String updResultCode = result.getJSONObject("result").getString(FMConst.JSON_CODE);
				// "0000" is success: email and password are stored as login info before the
				// listener is told. Example: "1004" shows MSG_W_027, "9001" shows MSG_W_028, any
				// other code such as "5000" shows MSG_W_014.
				if ("0000".equals(updResultCode)) {
					ConfigUtil.saveFmLoginInfo(activity, mFamimaWifiVip.getEmail(), mFamimaWifiVip.getPassword());
					listener.onRegistSuccessed(updResultCode);
				} else if ("1004".equals(updResultCode)) {
					new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_027)).show();
				} else if ("9001".equals(updResultCode)) {
					new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_028)).show();
				} else {
					new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_014)).show();
				}
			} else {
				// A null result gets the same generic MSG_W_014 message as an unknown code.
				new MessageDialog(activity, activity.getResources().getString(R.string.MSG_W_014)).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the success code; NewVipRegistFragment passes its own listener through to this
	 * fragment.
	 */
	public interface OnRegistSuccessedListener {
		void onRegistSuccessed(String code);
	}
}
