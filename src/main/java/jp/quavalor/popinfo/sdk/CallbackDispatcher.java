/*
 * Routes SDK events to a single callback object supplied by the app. Every notify and query method
 * except getAuthority gets that object from getCallback. On first use, getCallback reads a class
 * name from manifest metadata, resolves it, creates an instance by reflection and caches it in a
 * static field; any failure falls back to a plain PopinfoBaseCallback. Once set, the cached object
 * is reused for the life of the process.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.tracking.ListButton;

import org.json.JSONArray;

/**
 * コールバック関数を実体に委譲する。
 */
final class CallbackDispatcher {

    /**
     * 初期化開始時のコールバックを呼び出します。
     *
     * @param context   コンテキスト
     */
    static void notifyInitializationStarted(Context context) {
        PopinfoBaseCallback callback = getCallback(context);
        callback.onInitializationStarted(context);
    }

    /**
     * 初期化終了時のコールバックを呼び出します。
     *
     * @param context   コンテキスト
     */
    static void notifyInitializationEnded(Context context) {

        // The push and location settings are read when this is called, so the callback gets their
        // values as they stand when initialisation ends.
        boolean isPushEnabled = Preferences.getBoolean(context,
                "popinfo_enabled");
        boolean isLocationEnabled = Preferences.isLocationEnabled(context);
        PopinfoBaseCallback callback = getCallback(context);
        callback.onInitializationEnded(context, isPushEnabled, isLocationEnabled );
    }

    /**
     * プッシュ通知受信を受けてコールバック
     *
     * @param context 端末情報
     * @param intent  通知情報
     */
    static void notifyPushMessageReceived(Context context, Intent intent) {
        PopinfoBaseCallback callback = getCallback(context);
        callback.onReceivedPushMessage(context, intent);
    }

    /**
     * popinfo IDの取得に成功したタイミングで呼び出し
     *
     * @param context 端末情報
     * @param id      端末に新しく採番されたpopinfoID
     */
    static void notifyUserRegistered(Context context, String id) {
        PopinfoBaseCallback callback = getCallback(context);
        callback.onUserRegistered(context, id);
    }

    /**
     * 設定変更時のコールバックを呼び出します。
     *
     * @param context   コンテキスト
     * @param key       いずれかの変数名
     * @param value     Objectに入るあらゆる値
     */
    static void notifyPreferenceChanged(Context context, String key, Object value) {
        PopinfoBaseCallback callback = getCallback(context);
        callback.onPreferenceChanged(context, key, value);
    }

    /**
     * リストボタンのクリック時に呼び出す
     * @param context
     * @param buttons
     */
    static void notifyListButtonClicked(final Context context, ListButton buttons) {
        final PopinfoBaseCallback callback = getCallback(context);
        callback.onListButtonClicked(context, buttons);
    }

    static void notifyInfoResponseReceived(Context context, JSONArray array) {
        final PopinfoBaseCallback callback = getCallback(context);
        callback.onReceivedGetInfoResponse(context, array);
    }


    /**
     * メッセージ画面の表示時に呼び出す
     * @param activity
     * @param intent
     */
    static void notifyMessageViewAppeared(Activity activity, Intent intent) {
        final PopinfoBaseCallback callback = getCallback(activity);
        callback.onMessageViewAppeared(activity, intent);
    }

    /**
     * セグメント画面のURL変更時に呼び出す
     * @param activity
     * @param webView
     * @param url
     */
    static boolean shouldOverrideSegmentUrl(Activity activity, WebView webView, String url) {
        final PopinfoBaseCallback callback = getCallback(activity);
        // The callback's boolean is passed back to the caller unchanged.
        return callback.onSegmentViewUrlChanging(activity, webView, url);
    }

    /**
     * セグメント画面の表示開始時に呼び出す
     *
     * @param activity
     * @param intent
     */
    static void notifySegmentViewAppearing(Activity activity, Intent intent) {
        final PopinfoBaseCallback callback = getCallback(activity);
        callback.onSegmentViewAppearing(activity, intent);

    }

    /**
     * C2dmManager uses the returned class as the Activity that a tapped notification opens.
     */
    static Class getMessageActivityClass(Context context) {
        PopinfoBaseCallback callback = getCallback(context);
        return callback.updateMessageActivity(context);
    }

    /**
     * Supplies the authority of the SDK's message provider, shown on the sync settings screen.
     */
    static String getAuthority(Context context) {
        // Derived from the package name; for example, com.example.app gives
        // com.example.app.popinfo.
        return context.getPackageName() + ".popinfo";
    }

    //***********************************
    // 内部メソッド
    //***********************************
    private static PopinfoBaseCallback callback;

    /**
     * Builds the callback lazily on first call; later calls return the cached object without
     * reading the metadata again.
     */
    private static PopinfoBaseCallback getCallback(Context context) {
        // コールバック初期化
        if (callback == null) {
            String name = MetaDataReader.getString(context,
                   "POPINFO_CALLBACK_CLASS");
            // resolveClassName may return null, in which case no class is loaded and the default
            // callback is used.
            String fullName = PopinfoHelper.resolveClassName(context, name);

            if (fullName != null) {
                try {
                    Class<?> clazz = Class.forName(fullName);
                    // newInstance needs an accessible no-argument constructor; any exception while
                    // loading or constructing is swallowed and leads to the default.
                    Object instance = clazz.newInstance();
                    if (instance instanceof PopinfoBaseCallback) {
                        callback = (PopinfoBaseCallback) instance;
                    } else {
                        // A class that loads but is not a PopinfoBaseCallback is logged even with
                        // debug off, then replaced by the default.
                        Log.e("popinfo",
                                "Specified callback class does not extend PopinfoBaseCallback");
                    }
                } catch (Exception e) {
                    // fall through
                }
            }

            // Whatever failed above, callback is non-null from here on, so callers never check for
            // null.
            if (callback == null) {
                callback = new PopinfoBaseCallback();
            }
        }

        return callback;
    }

}
