/*
 * Routes broadcasts to the SDK's background work. Sync and push-message actions are forwarded to
 * PopinfoService, boot resets stored alarm times and reschedules alarms, and Wi-Fi scan results
 * are passed on as a service action. Any other action is ignored.
 */
package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

public final class PopinfoReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE") || intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")
				|| intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			// The same intent, with its action and extras, is redirected to the service.
			intent.setClass(context, PopinfoService.class);
			context.startService(intent);
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Stored alarm and location request times are reset to 0 before the alarms are set
			// again.
			Preferences.setLocationAlarmTime(context, 0L);
			Preferences.setLocationRequestTime(context, 0L);
			Preferences.setGetInfoAlarmTime(context, 0L);
			Preferences.setWifiListAlarmTime(context, 0L);
			
			PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.DAILY_ALARM");
			PopinfoHelper.scheduleDailyAlarm(context);
			
			// Fires once, one minute after boot, on the elapsed-realtime clock.
			PopinfoHelper.scheduleOneShotAlarm(
					context, "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK", SystemClock.elapsedRealtime() + (60 * 1000));
		} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_RESULT");
		}
	}
}
