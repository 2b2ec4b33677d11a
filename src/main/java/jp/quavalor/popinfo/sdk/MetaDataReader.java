/*
 * Reads the application's manifest meta-data once and caches the Bundle statically for every later
 * call. Missing meta-data or a failed package lookup gives an empty Bundle, so absent keys read as
 * false or null.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * This class reads meta-data from AndroidManifest.xml.
 *
 */
final class MetaDataReader {

    private static Bundle metaData;

    static String getSenderId(final Context context) {
        Bundle bundle = loadMetaData(context);

        if (!bundle.containsKey("POPINFO_SENDER_ID")) {
            Log.e("popinfo", "Meta-data POPINFO_SENDER_ID is not defined");
            return null;
        } else {
        	String senderId = bundle.getString("POPINFO_SENDER_ID");
            if (senderId != null) {
	            // A value of "project:12345" returns "12345" after stripping 8 characters, and a
	            // "c2dm:" prefix strips 5. Any other value, or null, logs an error and returns
	            // null.
	            if(senderId.startsWith("project:")) {
	            	return senderId.substring(8);
	            } 
	            if (senderId.startsWith("c2dm:")) {
	            	return senderId.substring(5);
	            }
            }
            Log.e("popinfo", "Meta-data POPINFO_SENDER_ID must start with \"project:\"");
            return null;
        }
    }
    
    static boolean usesLocation(final Context context) {
        Bundle bundle = loadMetaData(context);
        // An explicit POPINFO_USES_LOCATION wins; otherwise location is on unless
        // POPINFO_DISABLE_LOCATION is true.
        if (bundle.containsKey("POPINFO_USES_LOCATION")) {
            return bundle.getBoolean("POPINFO_USES_LOCATION");
        } else {
            return !bundle.getBoolean("POPINFO_DISABLE_LOCATION");
        }
    }
    
    static boolean getBoolean(final Context context, final String key) {
        Bundle bundle = loadMetaData(context);
        return bundle.getBoolean(key);
    }
    
    static String getString(final Context context, final String key) {
        Bundle bundle = loadMetaData(context);
        return bundle.getString(key);
    }

    private static Bundle loadMetaData(final Context context) {
        try {
            // The empty Bundle from a failed lookup is cached too, so the lookup is not repeated.
            if (metaData == null) {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (app.metaData == null) {
                    metaData = new Bundle();
                } else {
                    metaData = app.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
            metaData = new Bundle();
        }
        return metaData;
    }
}
