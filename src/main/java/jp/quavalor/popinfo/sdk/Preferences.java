/*
 * Reads and writes the app's default SharedPreferences through a static instance and one shared
 * Editor. Getters turn any read error, such as a value stored as another type, into a fallback,
 * and setters commit synchronously. Consent checks combine manifest flags from MetaDataReader with
 * stored agreements. Interval getters turn stored strings or string-resource defaults into
 * milliseconds.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Accessor class for preferences.
 */
final class Preferences {

    /**
     * Both are cached after first use, so the Context of the first call decides the instance.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    static SharedPreferences getPreferences(final Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    static String getString(final Context context, final String key, final String defaultValue) {
    	SharedPreferences pref = getPreferences(context);
    	try {
            return pref.getString(key, defaultValue);
    	} catch (Exception e) {
    		// Returns null, not defaultValue, when the read fails.
    		return null;
    	}
    }
    
    static String getOptionalString(final Context context, final String key) {
    	SharedPreferences pref = getPreferences(context);
    	try {
            return pref.getString(key, null);
    	} catch (Exception e) {
    		return null;
    	}
    }

    static int getInt(final Context context, final String key) {
    	SharedPreferences pref = getPreferences(context);
    	try {
            return pref.getInt(key, 0);
    	} catch (Exception e) {
    		return 0;
    	}
    }

    static boolean getBoolean(final Context context, final String key) {
    	SharedPreferences pref = getPreferences(context);
    	try {
            return pref.getBoolean(key, false);
    	} catch (Exception e) {
    		return false;
    	}
    }

    static long getLong(final Context context, final String key) {
    	SharedPreferences pref = getPreferences(context);
    	try {
            return pref.getLong(key, 0);
    	} catch (Exception e) {
    		return 0;
    	}
    }
    
    static void putString(final Context context, final String key, final String value) {
    	SharedPreferences.Editor editor = getEditor(context);
    	
        editor.putString(key, value);
        // commit writes to storage before returning.
        editor.commit();
    }

    static void putInt(final Context context, final String key, final int value) {
    	SharedPreferences.Editor editor = getEditor(context);
    	
        editor.putInt(key, value);
        editor.commit();
    }

    static void putBoolean(final Context context, final String key, final boolean value) {
    	SharedPreferences.Editor editor = getEditor(context);
    	
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    private static void putLong(final Context context, final String key, final long value) {
    	SharedPreferences.Editor editor = getEditor(context);
    	
        editor.putLong(key, value);
        editor.commit();
    }
    
    static void remove(final Context context, final String key) {
    	SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.commit();
    }

    static void setEnabled(final Context context, final boolean value) {
        putBoolean(context, "popinfo_enabled", value);
    }

    /**
     * True when some consent still needs asking: location when the manifest uses it, then
     * analytics and Wi-Fi when their manifest flags are set. With location off in the manifest, it
     * returns false before any other check.
     */
    static boolean needsAgreement(final Context context) {
        if (!MetaDataReader.usesLocation(context)) {
            return false;
        }
        try {
    		// Reads through getPreferences directly rather than the getBoolean wrapper, so a value
    		// stored as an int throws ClassCastException here instead of reading as false.
    		if (!getPreferences(context).getBoolean("popinfo_agreement_location", false)) {	// 位置情報取得
    			return true;
    		}
        } catch (ClassCastException e) {
			// int型で保存されている場合はbooleanに変換する
			boolean booleanResult = false;
        	// An int greater than 0 becomes true and anything else false, and the result is
        	// written back as a boolean so later reads succeed. For example, a stored 1 gives true
        	// and the checks go on, while a stored 0 gives false and returns true.
        	if (getPreferences(context).getAll().get( "popinfo_agreement_location") instanceof Integer) {
        		if (getInt(context, "popinfo_agreement_location") > 0) {
        			booleanResult = true;    			
        		}
			}
    		putBoolean(context, "popinfo_agreement_location", booleanResult);
    		if (!booleanResult) {
    			return true;
    		}
        }
        if (MetaDataReader.getBoolean(context,"POPINFO_USES_ANALYTICS") &&
        		!Preferences.getBoolean(context, "popinfo_agreement_analytics")) {	// 解析
        	return true;
        }
        if (MetaDataReader.getBoolean(context,"POPINFO_USES_WIFI") &&
        		!Preferences.getBoolean(context, "popinfo_agreement_wifi")) {	// WIFI
        	return true;
        }
		return false;
    }

    static boolean isLocationEnabled(final Context context) {
        if (!MetaDataReader.usesLocation(context)) {
            return false;
        }
        // The stored setting counts only when the manifest enables location; a missing setting
        // reads as false.
        return getBoolean(context, "popinfo_location_enabled");
    }
    
    // WIFI情報のデータ利用許諾を取得
    static boolean isWifiEnabled(final Context context) {
		if (!MetaDataReader.getBoolean(context,"POPINFO_USES_WIFI")) {
			return false;
		}
		return getBoolean(context, "popinfo_wifi_enabled");
    }
    
    static boolean isAnalyticsAgreed(final Context context) {
		if (!MetaDataReader.getBoolean(context, "POPINFO_USES_ANALYTICS")) {
			return false;
		}
		return getBoolean(context, "popinfo_agreement_analytics");
	}
    
    static boolean usesGpsMode(final Context context) {
        // Anything other than exactly "network", including no stored mode, means GPS mode.
        return !"network".equals(getOptionalString(context, "popinfo_location_mode"));
    }

    static int getLocationIntervalMillis(final Context context) {
    	String locationIntervalMinutes =
    			getString(context, "popinfo_location_interval", PopinfoHelper.getStringResource(context, "popinfo_location_interval_default"));
    	int intLocationIntervalMinutes = 0;
    	try {
    		 // Minutes to milliseconds: "5" gives 5 × 60 × 1000 = 300000. A null or non-numeric
    		 // string, including null from a failed read, throws NumberFormatException and falls
    		 // back to 300000.
    		 intLocationIntervalMinutes = Integer.parseInt(locationIntervalMinutes);
    	} catch (NumberFormatException e) {
    		return 300000;
    	}
        return intLocationIntervalMinutes * 60 * 1000;
    }

    static void setLocationRequestTime(final Context context, final long time) {
       putLong(context, "popinfo_location_request_time", time);
    }

    static void setLocationAlarmTime(final Context context, final long time) {
       putLong(context, "popinfo_location_alarm_time", time);
    }
    
    static int getWifiScanIntervalMillis(final Context context) {
    	String wifiScanIntervalSecondsString =
    			getString(context, "popinfo_wifi_scan_interval", PopinfoHelper.getStringResource(context, "popinfo_wifi_scan_interval_default"));
    	int wifiScanIntervalSecondsInt = 0;
    	try {
    		 // Seconds to milliseconds: "30" gives 30000, which is also the fallback.
    		 wifiScanIntervalSecondsInt = Integer.parseInt(wifiScanIntervalSecondsString);
    	} catch (NumberFormatException e) {
    		return 30000;
    	}
        return wifiScanIntervalSecondsInt * 1000;
    }

    static void setWifiScanAlarmTime(final Context context, final long time) {
       putLong(context, "popinfo_wifi_scan_alarm_time", time);
    }
    
    static long getWifiListIntervalMillis(final Context context) {
    	String wifiListIntervalSecondsString =
    			getString(context, "popinfo_wifi_list_interval", PopinfoHelper.getStringResource(context, "popinfo_wifi_list_interval_default"));
    	int wifiListIntervalSecondsInt = 0;
    	try {
    		 // Seconds to milliseconds; the fallback of 1800000 is 30 minutes.
    		 wifiListIntervalSecondsInt = Integer.parseInt(wifiListIntervalSecondsString);
    	} catch (NumberFormatException e) {
    		return 1800000L;
    	}
        return wifiListIntervalSecondsInt * 1000;
    }

    static void setWifiListAlarmTime(final Context context, final long time) {
       putLong(context, "popinfo_wifi_list_alarm_time", time);
    }
    
    static long getGetInfoIntervalMillis(final Context context) {
    	String getinfoIntervalMinutesString = 
    			getString(context, "popinfo_getinfo_interval", PopinfoHelper.getStringResource(context, "popinfo_getinfo_interval_default"));
    	int getinfoIntervalMinutesInt = 0;
    	try {
    		 // Minutes to milliseconds like the location interval, falling back to 300000.
    		 getinfoIntervalMinutesInt = Integer.parseInt(getinfoIntervalMinutesString);
    	} catch (NumberFormatException e) {
    		return 300000L;
    	}
        return getinfoIntervalMinutesInt * 60 * 1000;
    }

    static void setGetInfoAlarmTime(final Context context, final long time) {
       putLong(context, "popinfo_getinfo_alarm_time", time);
    }
    
    static int getMessagesNum(final Context context) {
    	String messagesNumString = getString(context, "popinfo_messages_num", 
    			PopinfoHelper.getStringResource(context,"popinfo_messages_num_default"));
    	int messagesNumInt;
        try {
        	// A plain count rather than a time; it falls back to 100.
        	messagesNumInt = Integer.parseInt(messagesNumString);
        } catch (NumberFormatException e) {
        	messagesNumInt = 100;
        }
        return messagesNumInt;
    }

    static void setC2dmAvailable(final Context context, final boolean value) {
        putBoolean(context, "popinfo_c2dm_available", value);
    }

    static void setId(final Context context, final String id) {
        putString(context, "popinfo_id", id);
    }

    static void setRegistrationId(final Context context, final String registrationId) {
        putString(context, "popinfo_registration_id", registrationId);
    }

    static void setServerRegisteredId(final Context context, final String registrationId) {
        putString(context, "popinfo_server_registered_id", registrationId);
    }

    static void setMessagesReceived(Context context, boolean isMessagesReceived) {
		putBoolean(context, "popinfo_messages_received", isMessagesReceived);
	}
    
    /**
     * Push counts as opted out until popinfo_agreement_push is true, so a missing key means opted
     * out. An int value is converted to a boolean and written back, the same way as the location
     * agreement.
     */
    static boolean isPushOptedOut(final Context context) {
		try {
			return !getPreferences(context).getBoolean("popinfo_agreement_push", false);
		} catch (ClassCastException e) {
			boolean booleanResult = false;
			// int型で保存されている場合は0より大きければ同意済み
        	if (getPreferences(context).getAll().get( "popinfo_agreement_push") instanceof Integer) {
        		if (getInt(context, "popinfo_agreement_push") > 0) {
        			booleanResult = true;
        		}
        	}
			putBoolean(context, "popinfo_agreement_push", booleanResult);
			return !booleanResult;
		}
    }

    /**
     * Registration needs a stored popinfo_id and a server-registered id. When
     * popinfo_c2dm_available is true, that id must also equal the current registration id, so a
     * changed registration id reads as not registered.
     */
    static boolean isRegistered(final Context context) {
        if (getOptionalString(context, "popinfo_id") == null) {
            return false;
        } 
        String mServerRegisteredId = getOptionalString(context, "popinfo_server_registered_id"); 
        if (getBoolean(context, "popinfo_c2dm_available")) {
            return mServerRegisteredId != null && mServerRegisteredId.equals(getOptionalString(context, "popinfo_registration_id"));
        } else {
            return mServerRegisteredId != null;
        }
    }
    
    /**
     * One Editor is reused by every setter, and each setter commits right after its put.
     */
    private static SharedPreferences.Editor getEditor(final Context context) {
        if (editor == null) {
            editor = getPreferences(context).edit();
        }
        return editor;
    }
}
