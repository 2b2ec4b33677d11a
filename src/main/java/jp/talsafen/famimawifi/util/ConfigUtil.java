/*
 * Reads values from the application's manifest meta-data. It also stores the user's login mail,
 * password, token, user type, login time and a remaining-times count in the private fmUser
 * preferences file. The meta-data readers share getMetaData and return null or an empty string
 * when the package lookup fails. All preference methods use that one file name, so a value written
 * by a saver is what the matching getter returns. Getters fall back to an empty string or 0 for
 * keys never saved.
 */
package jp.talsafen.famimawifi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class ConfigUtil {

    /**
     * Configファイルのリードロジック
     */
    public static Integer readConfigIntValue(Context context, String key) {
        // Bundle.getInt returns 0 for an absent key, so null comes back only when the package
        // lookup fails, and 0 may mean either a stored 0 or no entry.
        Object value = null;
        try {
            Bundle bundle = getMetaData(context);
            value = bundle.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FM", Log.getStackTraceString(e));
            return null;
        }
        return (Integer) value;
    }

    /**
     * Configファイルのリードロジック
     *
     * @param key
     */
    public static Object readConfigStrValue(Context context, String key) {
        // Gives null both for an absent key and for a failed lookup; the result is typed Object,
        // so callers must cast it.
        Object value = null;
        try {
            Bundle bundle = getMetaData(context);
            value = bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FM", Log.getStackTraceString(e));
            return null;
        }
        return value;
    }

    /**
     * Configファイルのリードロジック
     *
     * @param context
     */
    public static String getSenderID(Context context) {
        String sender_id = "";
        try {
            Bundle bundle = getMetaData(context);
            String id = bundle.getString("FM_SENDER_ID");
            // Keeps the trimmed text between the first and second colon: "key: 12345" gives
            // "12345" and "a:b:c" gives "b". A missing key or a value with no colon throws inside
            // the try, and any exception leads to an empty string.
            sender_id = id.split(":")[1].trim();
        } catch (Exception e) {
            Log.e("FM", Log.getStackTraceString(e));
            return "";
        }
        return sender_id;
    }

    /**
     * ユーザーのメール情報を取得
     */
    public static String getFmLoginEmail(Context context) {
        // An unsaved key returns the empty default, the same result as the else branch.
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("fmLoginMail", "");
        } else {
            return "";
        }
    }

    /**
     * ユーザーのトークン情報を取得
     *
     * @return FmLoginToken
     */
    public static String getFmLoginToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("fmLoginToken", "");
        } else {
            return "";
        }
    }

    /**
     * ユーザーのパスワード情報を取得
     */
    public static String getFmLoginPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("fmLoginPassword", "");
        } else {
            return "";
        }
    }

    /**
     * ユーザーの状態を取得
     *
     * @return usertype
     */
    public static String getFmUserType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("fmUserType", "");
        } else {
            return "";
        }
    }

    /**
     * ユーザーの状態を保存
     */
    public static void saveFmUserType(Context context,String usertype) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        // commit writes synchronously before returning; its boolean result is not checked, so a
        // failed write goes unnoticed here.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fmUserType",usertype);
        editor.commit();
    }

    /**
     * ユーザーのログインの時間を取得
     *
     * @return long
     */
    public static long getFmLoginTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // 0 stands for no saved login time.
            return sharedPreferences.getLong("fmLoginTime", 0);
        } else {
            return 0;
        }
    }

    /**
     * ユーザーのログインの時間を保存
     */
    public static void saveFmLoginTime(Context context ,long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("fmLoginTime",time);
        editor.commit();
    }

    /**
     * メールアドレスとパスワードを保存する
     * @param context
     * @param email
     * @param password
     */
    public static void saveFmLoginInfo(Context context ,String email,String password) {
        // Both keys go into one commit, so they are saved together; saveFmPassword updates only
        // the password key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fmLoginMail",email);
        editor.putString("fmLoginPassword",password);
        editor.commit();
    }

    /**
     * パスワードを保存する
     * @param context
     * @param password
     */
    public static void saveFmPassword(Context context ,String password) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fmLoginPassword",password);
        editor.commit();
    }

    /**
     * ログイントークンを保存する
     * @param context
     * @param fmLoginToken
     */
    public static void saveFmLoginToken(Context context ,String fmLoginToken) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fmLoginToken",fmLoginToken);
        editor.commit();
    }

    public static void saveWifiRemainTimes(Context context,int wifiRemainTimes) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("wifiRemainTimes",wifiRemainTimes);
        editor.commit();
    }

    public static int getWifiRemainTimes(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fmUser", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            // 0 when no count has been saved.
            return sharedPreferences.getInt("wifiRemainTimes",0);
        }else {
            return 0;
        }
    }

    /**
     * Looks up this app's own ApplicationInfo with GET_META_DATA so that metaData is filled in;
     * the checked NameNotFoundException is left for each caller to handle.
     */
    private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData;
    }
}
