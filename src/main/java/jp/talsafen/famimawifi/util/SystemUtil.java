/*
 * Static helpers that check device and network state: connectivity, the location service and
 * permissions, Wi-Fi power, the connected network's SSID and IPv4 address. They also read screen
 * metrics and the version name and handle GCM token registration. The location, Wi-Fi, SSID and IP
 * checks each test one condition. When it fails, they insert an ErrorInfo with an error code
 * through FamiMaSQLiteDataBaseHelper before returning false. getWifiCheckResult runs the same
 * tests in a fixed order without recording errors and returns the FMConst code of the first one
 * that fails. doGcmRegist and unRegister share the "token" entry in the default SharedPreferences:
 * an empty value makes doGcmRegist start registration, and unRegister resets it to empty.
 */
package jp.talsafen.famimawifi.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.List;

import jp.talsafen.famimawifi.RegistrationIntentService;
import jp.talsafen.famimawifi.bean.ErrorInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.WifiAdmin;

/**
 * Description:システム管理のUtil
 */

public class SystemUtil {
    private static String TAG = "doGcmRegist";
    public static boolean hasDialog;

    //ネッウワークのチェック
    public static boolean checkNet(Context ctx) {
        // Stays false unless every step succeeds; any exception from the system service is printed
        // and also yields false.
        boolean result = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo info = conn.getActiveNetworkInfo();
                // Requires an active network that reports both isConnected and the CONNECTED
                // state; no active network (null) means offline.
                if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks for only the most recent running task and compares the package of its top activity with
     * FMConst.packageName; an empty task list returns false.
     */
    public static boolean isTopApplication(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if (taskInfo.size() > 0 && FMConst.packageName.equals(taskInfo.get(0).topActivity.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts RegistrationIntentService only when Google Play services are available and the stored
     * "token" preference is empty or absent (default ""), so a device that already holds a token
     * is not registered again.
     */
    public static void doGcmRegist(Context context) {
        if (checkPlayServices(context)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String registrationId = preferences.getString("token", "");
            if (registrationId.equals("")) {
                context.startService(new Intent(context, RegistrationIntentService.class));
            }
        }
    }

    /**
     * Before Android 8 (O) this returns true without checking. From O on it fails only when both
     * the GPS and network providers are off, and then records error E0001.
     */
    public static boolean isLocServiceEnable(Context ctx) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps && !network) {
                result = false;
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setErrorNumber("E0001");
                FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(ctx).
                        insertErrorInfo(errorInfo);
            }
        }
        return result;
    }

    /**
     * Before Android 8 this returns true. From O on it fails only when neither coarse nor fine
     * location is granted, recording E0002; either one alone passes.
     */
    public static boolean hasLocationPermission(Context ctx) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setErrorNumber("E0002");
                FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(ctx).
                        insertErrorInfo(errorInfo);
            }
        }
        return result;
    }

    //API 31 以降、ACCESS_COARSE_LOCATIONの権限がOKで、ACCESS_FINE_LOCATIONの権限がNGの場合、正確の位置精度を取れません。

    public static boolean hasAccurateLocation(Context ctx) {
        // Only on Android 12 (S) and later does this fail, when coarse is granted but fine is not,
        // recording E0002 as hasLocationPermission does. Having neither permission returns true
        // here, because the coarse condition is not met.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setErrorNumber("E0002");
                FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(ctx).
                        insertErrorInfo(errorInfo);
            }
        }
        return result;
    }

    public static boolean isWifiEnabled(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(ctx.WIFI_SERVICE);
        // Records E0003 when Wi-Fi is switched off, then returns the Wi-Fi enabled state.
        if (!wm.isWifiEnabled()) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setErrorNumber("E0003");
            FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(ctx).
                    insertErrorInfo(errorInfo);
        }
        return wm.isWifiEnabled();
    }

    /**
     * Passes at once when the SSID from WifiAdmin contains FMConst.FAMIMA_WIFI_SSID. Otherwise it
     * looks for the saved configuration whose networkId equals the current connection's networkId
     * and tests that SSID instead. When none matches, the WifiAdmin SSID stays in use, the check
     * fails and E0004 is recorded.
     */
    public static boolean checkWifi(Context ctx) {
        WifiAdmin wifiAdmin = new WifiAdmin(ctx);
        String ssid = wifiAdmin.getSSID();
        if (ssid.contains(FMConst.FAMIMA_WIFI_SSID)) {
            return true;
        }
        boolean contains = false;
        if (ssid == null || !ssid.contains(FMConst.FAMIMA_WIFI_SSID)) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(ctx.WIFI_SERVICE);
            int netId = wifiManager.getConnectionInfo().getNetworkId();
            List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configList) {
                if (config.networkId == netId) {
                    ssid = config.SSID;
                    break;
                }
            }
        }
        // The test uses contains rather than equals, so an SSID stored in a configuration with
        // surrounding double quotes still matches the constant.
        if (ssid != null && ssid.contains(FMConst.FAMIMA_WIFI_SSID)) {
            contains = true;
        }
        if (!contains) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setErrorNumber("E0004");
            FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(ctx).
                    insertErrorInfo(errorInfo);
        }
        return contains;
    }

    public static boolean isIpValid(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        final int firstOctet = wifiInfo.getIpAddress() & 0xff;
        if (firstOctet != 0x0a) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setErrorNumber("E0005");
            // The failure record also carries the BSSID of the current access point.
            errorInfo.setErrorBssid(wifiInfo.getBSSID());
            FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(ctx).
                    insertErrorInfo(errorInfo);
        }
        return firstOctet == 0x0a;
    }

    /**
     * Runs the checks in priority order and returns at the first failure, so only one cause is
     * reported. For example, with location on and permitted but Wi-Fi off, the result is
     * WIFI_CHECK_WIFI_OFF and the SSID and IP are never examined. Nothing is written to the error
     * table here.
     */
    public static int getWifiCheckResult(Context ctx) {
        //1.Android 8 以降 位置情報サービス有効チェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps && !network) {
                return FMConst.WIFI_CHECK_LOCATION_OFF;
            }
        }
        //2.Android 8 権限許否チェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return FMConst.WIFI_CHECK_LOCATION_DISABLE;
            }
        }
        // Reached only when at least one location permission is granted, so on S and later coarse
        // without fine yields WIFI_CHECK_LOCATION_COARSE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return FMConst.WIFI_CHECK_LOCATION_COARSE;
            }
        }
        //3.WIFI有効チェック
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(ctx.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            return FMConst.WIFI_CHECK_WIFI_OFF;
        }
        //3.1 WIFI Ssid　チェック
        //3.1.1 WifiAdminのSSID
        WifiAdmin wifiAdmin = new WifiAdmin(ctx);
        String ssid = wifiAdmin.getSSID();
        boolean isWifiSsid = false;
        // SSID resolution follows checkWifi: the WifiAdmin SSID first, then the SSID of the saved
        // configuration matching the current networkId.
        if (ssid.contains(FMConst.FAMIMA_WIFI_SSID)) {
            isWifiSsid = true;
        } else {
            //3.1.2 getConfiguredNetworks()のSSID取得
            if (ssid == null || !ssid.contains(FMConst.FAMIMA_WIFI_SSID)) {
                int netId = wm.getConnectionInfo().getNetworkId();
                List<WifiConfiguration> configList = wm.getConfiguredNetworks();
                for (WifiConfiguration config : configList) {
                    if (config.networkId == netId) {
                        ssid = config.SSID;
                        break;
                    }
                }
            }
            if (ssid != null && ssid.contains(FMConst.FAMIMA_WIFI_SSID)) {
                isWifiSsid = true;
            }
        }
        if (!isWifiSsid) {
            return FMConst.WIFI_CHECK_SSID_WRONG;
        }
        //4.IP取得チェック
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // Takes the first octet from the low byte as isIpValid does; only 10 leads on to
        // WIFI_CHECK_OK.
        final int firstOctet = wifiInfo.getIpAddress() & 0xff;
        if (firstOctet != 0x0a) {
            return FMConst.WIFI_CHECK_IP_INVALID;
        }
        return FMConst.WIFI_CHECK_OK;
    }

    /**
     * Returns widthPixels from the default display's metrics.
     */
    public static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        return width;
    }

    /**
     * Returns the display density scale factor, the multiplier from dp to pixels; for example, 2.0
     * makes 16dp into 32px.
     */
    public static float getDensity(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        float density = outMetrics.density;
        return density;
    }

    /**
     * Returns the versionName of this app's own package, or an empty string if the lookup throws
     * NameNotFoundException.
     */
    public static String getVersion(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. On any other result with an Activity
     * context, it shows the Play services error dialog (request code 9000) when the user can fix
     * the problem, or finishes the Activity when they cannot. A non-Activity context just gets
     * false with no UI.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (context instanceof Activity) {
                if (api.isUserResolvableError(result)) {
                    Dialog dialog = api.getErrorDialog((Activity) context, result, 9000);
                    dialog.show();
                } else {
                    ((Activity) context).finish();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Deletes the GCM token on a new background HandlerThread, which quits when done, because
     * deleteToken does network I/O. It then clears the stored token so doGcmRegist registers again. On IOException the
     * stored token is kept.
     */
    public static void unRegister(final Context context) {
        final HandlerThread handlerThread = new HandlerThread("unRegister");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    instanceID.deleteToken(ConfigUtil.getSenderID(context.getApplicationContext()), "GCM");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    sharedPreferences.edit().putString("token", "").apply();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after the try block whether or not deleteToken threw, so the thread's
                // looper always stops once the task ends.
                handlerThread.quit();
            }
        });
    }
}
