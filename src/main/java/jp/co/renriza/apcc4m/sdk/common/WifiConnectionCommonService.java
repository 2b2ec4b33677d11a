/*
 * A started service that, each time it is started while Wi-Fi is connected, passes the current
 * access point's BSSID or SSID to a GetWifiPushNotificationTask, choosing between them by the
 * APCC4M_WIFI_TYPE config value. onCreate caches the system Wi-Fi and connectivity managers, and
 * onStartCommand reads them on each start. When the service is destroyed, it sets a repeating
 * alarm that starts it again, so it keeps coming back until that alarm is cancelled.
 */
package jp.co.renriza.apcc4m.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import jp.co.renriza.apcc4m.sdk.task.GetWifiPushNotificationTask;

public class WifiConnectionCommonService extends Service implements GetWifiPushNotificationTask.GetWifiPushNotificationListener{
	private static final String TAG = "WifiConnectionService";
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private ConnectivityManager connectivityManager;
	private NetworkInfo wifiNetworkInfo;
	
	@Override
	public void onCreate() {
		super.onCreate();
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The Wi-Fi state is read on every start, as the device may have left or changed access
		// points since the service was created.
		wifiInfo = wifiManager.getConnectionInfo();
		wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetworkInfo.isConnected()) {

			// Wifi type 0 identifies the access point by BSSID, 1 by SSID
			if (ConfigUtil.readConfigIntValue(getApplicationContext(),
					ConfigConst.APCC4M_WIFI_TYPE).equals(0)) {
				// The task runs only when the ID is known, since getBSSID can return null when no
				// access point is associated.
				if (wifiInfo.getBSSID() != null) {
					new GetWifiPushNotificationTask(this).execute(
							getApplicationContext(),wifiInfo.getBSSID());
				}
			} else if (ConfigUtil.readConfigIntValue(getApplicationContext(),
					ConfigConst.APCC4M_WIFI_TYPE).equals(1)) {
				if (wifiInfo.getSSID() != null) {
					new GetWifiPushNotificationTask(this).execute(
							getApplicationContext(),wifiInfo.getSSID());
				}
			}
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"the service will be restarted") ;
		Intent intent = new Intent(this, WifiConnectionCommonService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake the device; the first fires at once and
        // then every 60000 ms (1000 × 60). Because the intent and request code 0 are the same each
        // time, a new alarm replaces the earlier one rather than adding another.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000L*60, pendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onGetWifiPushNotificationCompleted(Boolean wifiPushStatus,
			String msg, String resultJSonString) {
	}
}
