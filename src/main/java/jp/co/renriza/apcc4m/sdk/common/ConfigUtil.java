package jp.co.renriza.apcc4m.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 
 * Configuration Common Util
 *
 */
public class ConfigUtil {

	/**
	 * Android SDK Version
	 * 
	 * @return Return SDK Version
	 * */
	@SuppressLint("NewApi")
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {

		}
		return version;
	}

	/**
	 * get Version of App
	 * 
	 * @param context
	 *            the Context
	 * @return Return Version of App
	 * */

	public static String getAppVersionName(Context context) {
		// Returns "" rather than null when the version name is missing or the lookup fails.
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionName = info.versionName;
			if (versionName != null && versionName.length() > 0) {
				return versionName;
			} else {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * get name of App
	 * @param context
	 *            the Context
	 * @return Return none-full Name of App
	 * */

	public static String getAppName(Context context) {
		String AppName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			AppName = info.applicationInfo.loadLabel(manager).toString();
			if (AppName != null && AppName.length() > 0) {
				// Keeps only the text after the last dot, e.g. a label "a.b.Name" becomes "Name".
				// A label without dots is returned unchanged.
				if (AppName.contains(".")) {
					String[] appName = AppName.split("[.]");
					AppName = appName[appName.length - 1];
				} else {
					return AppName;
				}
				return AppName;
			} else {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return AppName;
	}

	/**
	 * get MacAddress of Device
	 * 
	 * @param context
	 *            the Context
	 * @return Return the MacAddress of Device
	 * */

	public static String getDeviceId(Context context) {
		// Returns null when there is no WifiManager or no connection info. Otherwise it returns
		// whatever getMacAddress reports.
		WifiManager wifiman = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = null;
		if (wifiman == null) {
			wifiInf = null;
		} else {
			wifiInf = wifiman.getConnectionInfo();
		}
		String macAddress = null;
		if (wifiInf != null) {
			macAddress = wifiInf.getMacAddress();
		}
		Log.d(ConfigConst.APCC_SDK_TAG, "DeviceId : "
				+ macAddress);
		return macAddress;
	}

	/**
	 * get DeviceId of Android-6 and above
	 * 
	 * @param context
	 *            the Context
	 * @return Return the DeviceId of Device
	 * */

	public static String getDeviceIdAfter6(Context context) {
		String android_version_name = android.os.Build.VERSION.RELEASE;
		// Uses only the major number of RELEASE, e.g. "8.1.0" gives 8. A first segment that is not
		// digits throws NumberFormatException, which is not caught here.
		int android_version = Integer
				.parseInt((android_version_name.split("\\."))[0]);
		if (android_version < 6) {
			return ConfigUtil.getDeviceId(context);
		} else {
			// The id is RELEASE, then a 17-digit timestamp, then a 10-digit random number. For
			// release "9" that is 1 + 17 + 10 = 28 characters. Each call returns a new value, so a
			// caller needing a stable id must store it.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");
			Random rd = new Random();
			// nextDouble() * 10^10 lies in [0, 10^10), and %010d zero-pads it to exactly 10
			// digits, e.g. 42 becomes "0000000042".
			String rand_num = String
					.format("%010d", (long) (rd.nextDouble() * 10000000000L));
			StringBuilder sb = new StringBuilder();
			sb.append(android.os.Build.VERSION.RELEASE);
			sb.append(dateFormat.format(new Date()));
			sb.append(rand_num);
			Log.d(ConfigConst.APCC_SDK_TAG, "DeviceId : "
					+ sb.toString());
			return sb.toString();
		}

	}

	/**
	 * Name of Activity
	 * @param context
	 *            the Context
	 * @return Return name of Activity
	 * */

	public static String getActivityName(Context context) {
		String className = "";
		try {
			// The last dot segment of the class name. A nested or anonymous class keeps its "$"
			// part, e.g. "Main$1".
			className = context.getClass().getName();
			String[] classNames = className.split("[.]");
			className = classNames[classNames.length - 1];
		} catch (Exception e) {
			Log.e(ConfigConst.APCC_SDK_TAG,
					Log.getStackTraceString(e));
		}
		return className;
	}

	/**
	 * get Version code of App
	 * @param context
	 *            the Context
	 * @return Return Version code of App
	 * */

	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Turns the checked lookup failure into an unchecked exception, so callers get no
			// sentinel value.
			throw new RuntimeException("Coult not get package name: " + e);
		}
	}

	/**
	 * read meta-data String value for Key
	 * @param ctx
	 *            the Context
	 * @param key
	 *            meta-data key
	 * @return Return value for Key
	 * */

	public static Object readConfigStrValue(Context ctx, String key) {
		// Declared as Object but holds a String; callers cast. The result is null only when the
		// package lookup fails or the key is absent.
		String ret = null;
		try {
			Bundle metaData = getMetaData(ctx);
			ret = metaData.getString(key);
		} catch (NameNotFoundException e) {
			Log.e(ConfigConst.APCC_SDK_TAG,
					Log.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * read meta-data Long value for Key
	 * @param ctx
	 *            the Context
	 * @param key
	 *            meta-data key
	 * @return Return value for Key
	 * */

	public static Long readConfigLongValue(Context ctx, String key) {
		Long ret = null;
		try {
			Bundle metaData = getMetaData(ctx);
			// Bundle.getLong returns 0 for an absent or non-long key. So a missing key gives 0,
			// not null; null means only that the package lookup failed.
			ret = metaData.getLong(key);
		} catch (NameNotFoundException e) {
			Log.e(ConfigConst.APCC_SDK_TAG,
					Log.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * read meta-data Integer value for Key
	 * @param ctx
	 *            the Context
	 * @param key
	 *            meta-data key
	 * @return Return value for Key
	 * */

	public static Integer readConfigIntValue(Context ctx, String key) {
		Integer ret = null;
		try {
			Bundle metaData = getMetaData(ctx);
			// As with getLong, an absent key yields 0 rather than null.
			ret = metaData.getInt(key);
		} catch (NameNotFoundException e) {
			Log.e(ConfigConst.APCC_SDK_TAG,
					Log.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * read Sender ID from meta-data (the part after ":")
	 * @param ctx
	 *            the Context
	 * @return Return Sender ID, or empty on failure
	 * */

	public static String getSenderID(Context ctx) {
		String ret = "";
		try {
			Bundle metaData = getMetaData(ctx);
			String data = metaData.getString(ConfigConst.APCC4M_SENDER_ID);
			// Expects "prefix:value", e.g. "id:12345" gives "12345". Without a colon, the index
			// error is caught and "" is returned.
			String[] senderID = data.split(":");
			ret = senderID[1].trim();
		} catch (Exception e) {
			Log.e(ConfigConst.APCC_SDK_TAG,
					Log.getStackTraceString(e));
		}
		return ret;
	}

	private static Bundle getMetaData(Context ctx) throws NameNotFoundException {
		ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
				ctx.getPackageName(), PackageManager.GET_META_DATA);
		Bundle metaData = ai.metaData;
		// An app that declares no meta-data has none; an empty bundle reads as every key absent.
		return metaData != null ? metaData : new Bundle();
	}

	/**
	 * get format Time
	 * 
	 * @param context
	 *            the Context
	 * @param stamp
	 *            Time stamp
	 * @return Return format Time
	 * */

	public static String getFormatTimestamp(Context context, String stamp) {
		String languageCode = (String) readConfigStrValue(context,
				ConfigConst.APCC4M_LANGUAGE_CODE);
		String timeFormat = (String) readConfigStrValue(context,
				ConfigConst.APCC4M_TIME_FORMAT);
		// stamp must be decimal milliseconds since the epoch. Parse errors are not caught. The
		// locale and pattern both come from meta-data.
		Date date = new Date(Long.parseLong(stamp));
		Locale locale = new Locale(languageCode);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat,
				locale);

		String time = simpleDateFormat.format(date);

		return time;
	}

	/**
	 * Get Url
	 * 
	 * @param params
	 *            params
	 * 
	 * @return the params concatenated
	 */

	public static String getUrl(String... params) {
		// Plain concatenation with no separators or encoding, e.g. ("feedbacks", "/pictures/",
		// "7") gives "feedbacks/pictures/7".
		StringBuilder uri = new StringBuilder();
		for (int p = 0; p < params.length; p++) {
			uri.append(params[p]);
		}
		return uri.toString();
	}

	/**
	 * Determine if the application is with user register
	 * 
	 * @param context
	 *            The Context of the application
	 * 
	 * @return true:with user register , false:without user register
	 */
	public static boolean isUserAppWithRegistration(Context context) {
		Integer withRegFlg = ConfigUtil.readConfigIntValue(context,
				"APCC4M_WITH_REG_FLG");
		// Only a meta-data value of 1 counts as registration. An absent key reads as 0, which
		// gives false.
		return withRegFlg == 1 ? true : false;
	}
}
