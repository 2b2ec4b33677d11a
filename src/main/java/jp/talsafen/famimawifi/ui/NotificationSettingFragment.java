/*
 * Notification settings screen with two switches whose states are stored as booleans in the
 * FMConst.USER shared preferences, and whose changes are reported as Piwik tracker events.
 * onCreate sets up the tracker with a user id. onCreateView binds the views and preferences,
 * restores both switches, and only then attaches the listeners. The Wi-Fi push switch only stores
 * its value. The general switch also unregisters or re-registers for GCM through SystemUtil before
 * storing its value.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class NotificationSettingFragment extends Fragment {
	Tracker piwikTracker;
	private MainActivity activity;
	private Switch wifi_push_switch;
	private Switch general_notification_switch;
	private SharedPreferences sp;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the hosting activity to be a MainActivity; its base context is kept
		// for the util calls below.
		activity = (MainActivity) getActivity();
		context = activity.getBaseContext();
		piwikTracker = ((PiwikApplication) activity.getApplication()).getTracker();
		piwikTracker.setUserId(UserRegUtil.getUserID(context) + ":" + ConfigUtil.getFmLoginEmail(context));
		piwikTracker.setScreenTitle("Android_Screen");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
		initView(view);
		setInitWifiPushSwitch();
		setInitNotificationSwitch();
		// Listeners are attached after the initial setChecked calls, so restoring the stored state
		// does not save, track or change GCM registration.
		setListener();
		return view;
	}

	private void initView(View view) {
		wifi_push_switch = (Switch) view.findViewById(R.id.wifi_push_switch);
		general_notification_switch = (Switch) view
				.findViewById(R.id.general_notification_switch);
		// sp is assigned here and read by both setInit methods, so initView has to run before
		// them.
		sp = activity.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE);
	}

	private void setInitWifiPushSwitch() {
		// A missing key defaults to true, so on first launch both switches appear on.
		if (sp.getBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, true)) {
			wifi_push_switch.setChecked(true);
		} else {
			wifi_push_switch.setChecked(false);
		}
	}

	private void setInitNotificationSwitch() {
		if (sp.getBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, true)) {
			general_notification_switch.setChecked(true);
		} else {
			general_notification_switch.setChecked(false);
		}
	}

	private void setListener() {
		wifi_push_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(FMConst.SETTINGS_WIFI_NOTIFICATION, isChecked);
				piwikTracker.setScreenTitle("Android_Screen");
				if (!isChecked) {
					piwikTracker.trackEvent("お知らせ（プッシュ）設定",
							"click",
							"お知らせ（プッシュ）設定画面 - Famima_Wi-Fiプッシュ受信設定OFF", null);
				} else {
					piwikTracker.trackEvent("お知らせ（プッシュ）設定",
							"click",
							"お知らせ（プッシュ）設定画面 - Famima_Wi-Fiプッシュ受信設定ON", null);
				}
				// apply writes the preference asynchronously, after the tracking event has been
				// sent.
				editor.apply();
			}
		});

		general_notification_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				piwikTracker.setScreenTitle("Android_Screen");
				if (!isChecked) {
					Log.i("general_switch", "一般的なスイッチは切れています。");
					piwikTracker.trackEvent("お知らせ（プッシュ）設定",
							"click",
							"お知らせ（プッシュ）設定画面 - お知らせ（プッシュ）受信設定OFF", null);
					// Turning the switch off unregisters from push through SystemUtil.
					SystemUtil.unRegister(context);
				} else {
					Log.i("general_switch", "一般的なスイッチはオンです。");
					piwikTracker.trackEvent("お知らせ（プッシュ）設定",
							"click",
							"お知らせ（プッシュ）設定画面 - お知らせ（プッシュ）受信設定ON", null);
					// Turning the switch on registers with GCM again through SystemUtil.
					SystemUtil.doGcmRegist(context);
				}
				// The flag is stored on both paths, after the registration call has been made.
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(FMConst.SETTINGS_GENERAL_NOTIFICATION, isChecked);
				editor.apply();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title view is looked up in this fragment's own view, which exists by onStart, and is
		// set each time the fragment starts.
		TextView textView = (TextView) getView().findViewById(R.id.titleView);
		textView.setText(R.string.text_push_title);
	}
}
