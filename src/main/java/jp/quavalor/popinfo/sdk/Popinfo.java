/*
 * Static entry points that the host app calls to start, query and steer a push-message client on
 * Android. Most state lives in shared preferences reached through Preferences: app version,
 * agreement flags, registration and enabled flags, and alarm times. Start-up runs markActive or
 * checkStatus, which records an "_active" event and then calls initializeAndCheckVersion. That
 * method resets state after an app upgrade, may show dialogs, and gates scheduleAlarms, which arms
 * or cancels the background alarms. Message reads go through a content provider whose URI
 * MessageColumns builds; server work goes to ApiClient or to service intents sent by
 * PopinfoHelper.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

import jp.quavalor.popinfo.sdk.tracking.Message2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Popinfo {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private Popinfo() {
    }

    /**
     * Reads the POPINFO_DEBUG flag through MetaDataReader. setSegments uses it to decide whether
     * to log a JSON failure.
     */
    static boolean isDebugEnabled(final Context context) {
        return MetaDataReader.getBoolean(context, "POPINFO_DEBUG");
    }

    /**
     * The event is recorded before the readiness check, so "_active" is logged even when the user
     * has opted out. After a version change scheduleAlarms runs twice: once inside
     * initializeAndCheckVersion and once here.
     */
    static void markActive(final Context context) {
        EventTracker.recordEvent(context, "_active", null);
        if (initializeAndCheckVersion(context)) {
            scheduleAlarms(context);
        }
    }

    /**
     * On the first run the stored name is absent, so equals returns false and the reset branch
     * runs. For example, with stored "1.0" and installed "1.1" the registration id is cleared,
     * alarms are rescheduled and "1.1" is saved. The next call then skips the branch.
     */
    static boolean initializeAndCheckVersion(final Context context) {
        final String oldVersionName = Preferences.getOptionalString(context,
                "popinfo_app_version_name");
        final String newVersionName = PopinfoHelper.getVersionName(context);

        if (!newVersionName.equals(oldVersionName)) {
            // The legacy "popinfo_initialized" key is turned into push and location agreements of
            // 1, then removed. This happens once only, because the key is gone afterwards.
            if (Preferences.getPreferences(context).contains("popinfo_initialized")) {
                Preferences.putInt(context, "popinfo_agreement_push", 1);
                Preferences.putInt(context, "popinfo_agreement_location", 1);
                Preferences.remove(context, "popinfo_initialized");
            }
            Preferences.setRegistrationId(context, null);
            scheduleAlarms(context);
            // The new version name is stored only after scheduleAlarms has run with the cleared
            // registration id.
            Preferences.putString(context, "popinfo_app_version_name", newVersionName);
        }

        // Ready means the user has not opted out of push and no agreement is still pending. Both
        // markActive and updateListData act only on this value.
        final boolean isReady = !Preferences.isPushOptedOut(context) && !Preferences.needsAgreement(context);
        if (!isReady) {
            // With readAgain false, setDefaultValues writes only keys from the popinfo_prefs XML
            // resource that have no stored value yet.
            PreferenceManager.setDefaultValues(context, PopinfoHelper.getResourceId(context, "popinfo_prefs", "xml"), false);
            // Dialog 0 is shown only for an Activity context on a thread with a Looper. Services
            // and background threads get no dialog, only the defaults above.
            if (context instanceof Activity && Looper.myLooper() != null) {
                DialogFactory.createDialog((Activity) context, 0);
            }
        }

        // This check is independent of isReady. Dialog 3 appears when the manifest flag is set,
        // segments have not been initialized and the device is registered.
        if (MetaDataReader.getBoolean(context, "POPINFO_SHOW_SEGMENT_SETTINGS") && !Preferences.getBoolean(context, "popinfo_segment_initialized") && Preferences.isRegistered(context)) {
            if (context instanceof Activity && Looper.myLooper() != null) {
                DialogFactory.createDialog((Activity) context, 3);
            }
        }

        return isReady;
    }

    /**
     * Whether or not debug is on, the method ends in markActive, so it can serve as the app's
     * start-up call.
     */
    public static void checkStatus(final Context context) {
        if (MetaDataReader.getBoolean(context, "POPINFO_DEBUG")) {
            // Status lines are built but not output.
            new StringBuilder("APP_VERSION_NAME=").append(Preferences.getString(context, "popinfo_app_version_name", ""));
            new StringBuilder("INIT_PUSH_FINISHED=").append(Preferences.getBoolean(context, "popinfo_agreement_push"));
            new StringBuilder("INIT_LOCATION_FINISHED=").append(Preferences.getBoolean(context, "popinfo_agreement_location"));
            new StringBuilder("INIT_WIFI_FINISHED=").append(Preferences.getBoolean(context, "popinfo_agreement_wifi"));
            new StringBuilder("INIT_ANALYTICS_FINISHED=").append(Preferences.getBoolean(context, "popinfo_agreement_analytics"));
            new StringBuilder("SEGMENT_INITIALIZED=").append(Preferences.getBoolean(context, "popinfo_segment_initialized"));
            new StringBuilder("C2DM_RETRY_INTERVAL=").append(Preferences.getInt(context, "popinfo_c2dm_retry_interval"));
            new StringBuilder("RECENT_MESSAGES=").append(Preferences.getString(context, "popinfo_recent_messages", ""));
            new StringBuilder("LAST_MESSAGE_TIME=").append(Preferences.getString(context, "popinfo_last_message_time", ""));
            new StringBuilder("LAST_LOCATION=").append(Preferences.getString(context, "popinfo_last_location", ""));
            new StringBuilder("LOCATION_MODE=").append(Preferences.getString(context, "popinfo_location_mode", ""));
            new StringBuilder("POPUP_ENABLED=").append(Preferences.getBoolean(context, "popinfo_popup_enabled"));
            new StringBuilder("SOUND_ENABLED=").append(Preferences.getBoolean(context, "popinfo_sound_enabled"));
            new StringBuilder("VIBRATION_ENABLED=").append(Preferences.getBoolean(context, "popinfo_vibration_enabled"));
            new StringBuilder("NOTIFICATION_ENABLED=").append(Preferences.getBoolean(context, "popinfo_notification_enabled"));
            new StringBuilder("LOCATION_HINT_ENABLED=").append(Preferences.getBoolean(context, "popinfo_location_hint_enabled"));
            new StringBuilder("WIDGET=").append(Preferences.getOptionalString(context, "popinfo_widget"));
            new StringBuilder("EVT_APP_VERSION=").append(Preferences.getInt(context, "popinfo_evt_app_version"));
            new StringBuilder("getPopinfoId()=").append(Preferences.getOptionalString(context, "popinfo_id"));
            new StringBuilder("getLocalRegistrationId()=").append(Preferences.getOptionalString(context, "popinfo_registration_id"));
            new StringBuilder("getServerRegistrationId()=").append(Preferences.getOptionalString(context, "popinfo_server_registered_id"));
            new StringBuilder("getMessagesNumber()=").append(Preferences.getMessagesNum(context));
            new StringBuilder("getGetinfoInterval()=").append(Preferences.getGetInfoIntervalMillis(context));
            new StringBuilder("getGetinfoAlarmTime()=").append(Preferences.getLong(context, "popinfo_getinfo_alarm_time"));
            new StringBuilder("isLocationEnabled()=").append(Preferences.isLocationEnabled(context));
            new StringBuilder("isGpsEnabled()=").append(Preferences.usesGpsMode(context));
            new StringBuilder("getLocationInterval()=").append(Preferences.getLocationIntervalMillis(context));
            new StringBuilder("getLocationAlarmTime()=").append(Preferences.getLong(context, "popinfo_location_alarm_time"));
            new StringBuilder("getLocationRequestTime()=").append(Preferences.getLong(context, "popinfo_location_request_time"));
            new StringBuilder("isMessagesReceived()=").append(Preferences.getBoolean(context, "popinfo_messages_received"));
            new StringBuilder("isAnalyticsEnabled()=").append(Preferences.isAnalyticsAgreed(context));
            new StringBuilder("isWifiEnabled()=").append(Preferences.isWifiEnabled(context));
            new StringBuilder("SystemClock.elapsedRealtime=").append(Long.toString(SystemClock.elapsedRealtime()));
        }

        // This runs outside the debug block, so checkStatus always records activity and refreshes
        // alarms.
        markActive(context);
    }

    /**
     * There are three outcomes. When disabled, all four alarm kinds get -1. When enabled but
     * unregistered, REGISTER is sent. When enabled and registered, each alarm is armed from its
     * stored time or given -1, depending on its own flag.
     */
    static void scheduleAlarms(final Context context) {
        if (Preferences.getBoolean(context, "popinfo_enabled")) {
            if (Preferences.isRegistered(context)) {
                // The info alarm is scheduled only while popinfo_c2dm_available is false. When
                // that flag is true the alarm is neither armed nor passed -1 here.
                if (!Preferences.getBoolean(context, "popinfo_c2dm_available")) {
                    PopinfoHelper.scheduleInfoAlarm(context, Preferences.getLong(context, "popinfo_getinfo_alarm_time"));
                }

                // Location and Wi-Fi alarms get the same -1 as the disabled branch when their
                // feature is off.
                if (Preferences.isLocationEnabled(context)) {
                    PopinfoHelper.scheduleLocationAlarm(context, Preferences.getLong(context, "popinfo_location_alarm_time"));
                } else {
                    PopinfoHelper.scheduleLocationAlarm(context, -1);
                }

                if (Preferences.isWifiEnabled(context)) {
                    PopinfoHelper.scheduleWifiListAlarm(context, Preferences.getLong(context, "popinfo_wifi_list_alarm_time"));
                    PopinfoHelper.scheduleWifiScanAlarm(context, Preferences.getLong(context, "popinfo_wifi_scan_alarm_time"));
                } else {
                    PopinfoHelper.scheduleWifiListAlarm(context, -1);
                    PopinfoHelper.scheduleWifiScanAlarm(context, -1);
                }

                // With analytics agreed, the installed versionCode is compared with the one saved
                // at the last "_update" event. For example, saved 5 and installed 6 stores 6,
                // records the event and fires DAILY_ALARM at once. The next call sees 6 == 6 and
                // only schedules the daily alarm.
                if (Preferences.isAnalyticsAgreed(context)) {
                    final int savedVersionCode = Preferences.getInt(context, "popinfo_evt_app_version");
                    int curVersionCode;
                    String appVerName = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                        curVersionCode = packageInfo.versionCode;
                        appVerName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException ex) {
                        // If the package lookup fails, the code uses version 1 and appVerName
                        // stays empty. A saved value other than 1 then still triggers the update
                        // event.
                        curVersionCode = 1;
                    }

                    if (curVersionCode != savedVersionCode) {
                        Preferences.putInt(context, "popinfo_evt_app_version", curVersionCode);
                        // Build.VERSION.SDK_INT is an int but formats under %s as its decimal
                        // text. POPINFO_VER is getVersionCode, currently 222.
                        final String params = String.format("APP_VER=%d,APP_VER_NAME=%s,MANIFACTURER=%s,MODEL=%s,OS_VER=%s,OS_SDK_VER=%s,POPINFO_VER=%s", curVersionCode, appVerName, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, getVersionCode());
                        EventTracker.recordEvent(context, "_update", params);
                        PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.DAILY_ALARM");
                    } else {
                        PopinfoHelper.scheduleDailyAlarm(context);
                    }
                } else {
                    PopinfoHelper.scheduleDailyAlarm(context);
                }
            } else {
                // Registration is asynchronous, so the remaining setup cannot run in this call.
                PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.REGISTER");
                if (context instanceof Activity && Looper.myLooper() != null) {
                    // Poll every second for up to ten seconds until registration completes.
                    final long deadline = System.currentTimeMillis() + 10000L;
                    // new Handler() binds to the current thread's Looper, which the Looper check
                    // above guarantees. Without one the constructor throws.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once registered, initializeAndCheckVersion reruns, which can show
                            // the segment dialog and, through markActive-style callers, arm
                            // alarms. Polling then stops. After about ten one-second tries it ends
                            // silently.
                            if (Preferences.isRegistered(context)) {
                                initializeAndCheckVersion(context);
                            } else if (System.currentTimeMillis() < deadline) {
                                new Handler().postDelayed(this, 1000L);
                            }
                        }
                    }, 1000L);
                }
            }
        } else {
            PopinfoHelper.scheduleInfoAlarm(context, -1);
            PopinfoHelper.scheduleLocationAlarm(context, -1);
            PopinfoHelper.scheduleWifiListAlarm(context, -1);
            PopinfoHelper.scheduleWifiScanAlarm(context, -1);
        }
    }

    /**
     * A null context returns 0 without touching the provider. A null cursor also yields 0.
     */
    static int getUnreadCount(final Context context) {
        if (context == null) {
            return 0;
        }

        final Cursor cursor = context.getContentResolver().query(
                MessageColumns.buildMessagesUri(context),
                null,
                MessageColumns.READ + "=" + 0,
                null, null
        );

        int unreadCount = 0;
        if (cursor != null) {
            unreadCount = cursor.getCount();
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * A null category means no selection, so messages of every category are returned.
     */
    public static ArrayList getListData(final Context context) {
        return getListData(context, null);
    }

    public static ArrayList getListData(final Context context, final String category) {
        final ArrayList list = new ArrayList();

        // The limit rides inside the sort-order string. With getMessagesNum 20 it reads "sent DESC
        // LIMIT 20": the newest 20 messages.
        final String order = String.format("%s DESC LIMIT %d", MessageColumns.SENT, Preferences.getMessagesNum(context));
        ContentResolver contentResolver;
        Uri uri;
        String selection;
        if (category == null) {
            contentResolver = context.getContentResolver();
            uri = MessageColumns.buildMessagesUri(context);
            selection = null;
        } else {
            // sqlEscapeString wraps the value in single quotes and doubles inner quotes. For
            // example, news gives category='news' and O'Neil gives 'O''Neil'.
            final String quoted = DatabaseUtils.sqlEscapeString(category);
            selection = MessageColumns.CATEGORY + "=" + quoted;
            contentResolver = context.getContentResolver();
            uri = MessageColumns.buildMessagesUri(context);
        }

        final Cursor cursor = contentResolver.query(uri, null, selection, null, order);
        // The loop runs getCount times from the first row and advances after each copy. An empty
        // result leaves the list empty.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); ++i) {
                final Message2 message = new Message2();
                message.id = cursor.getString(cursor.getColumnIndex(MessageColumns._ID));
                message.icon = cursor.getString(cursor.getColumnIndex(MessageColumns.ICON));
                message.shop = cursor.getString(cursor.getColumnIndex(MessageColumns.SHOP));
                message.title = cursor.getString(cursor.getColumnIndex(MessageColumns.TITLE));
                message.sent = cursor.getLong(cursor.getColumnIndex(MessageColumns.SENT));
                message.contentType = cursor.getString(cursor.getColumnIndex(MessageColumns.CONTENT_TYPE));
                message.content = cursor.getString(cursor.getColumnIndex(MessageColumns.CONTENT));
                message.url = cursor.getString(cursor.getColumnIndex(MessageColumns.URL));
                message.category = cursor.getString(cursor.getColumnIndex(MessageColumns.CATEGORY));
                // The read flag is copied as a string, not as a number or boolean.
                message.read = cursor.getString(cursor.getColumnIndex(MessageColumns.READ));
                list.add(message);
                cursor.moveToNext();
            }
        }

        // The cursor is closed after all rows are copied, so the returned Message2 objects do not
        // depend on it.
        cursor.close();
        return list;
    }

    /**
     * Returns whatever Preferences.getOptionalString gives for "popinfo_id", including its result
     * when the id is not stored.
     */
    public static String getPopinfoId(final Context context) {
        return Preferences.getOptionalString(context, "popinfo_id");
    }

    /**
     * getSegments and getSegmentsAll differ only in the argument passed to
     * ApiClient.getSegmentList: 1 versus 0.
     */
    public static ArrayList getSegments(Context context) {
        return ApiClient.getSegmentList(context, 1);
    }

    public static ArrayList getSegmentsAll(Context context) {
        return ApiClient.getSegmentList(context, 0);
    }

    public static void getStatus(Context context) {
        ApiClient.getTokenStatus(context);
    }

    /**
     * The callback is not called at all when the context or callback is null, or when the client
     * is disabled or unregistered. Otherwise it gets exactly one count.
     */
    public static void getUnreadMessagesCounts(final Context context, final Marker callback) {
        if (context == null || callback == null) {
            return;
        }

        if (!Preferences.getBoolean(context, "popinfo_enabled")
                || !Preferences.isRegistered(context)) {
            return;
        }

        // Until messages have been received once, a background fetch runs first. onPostExecute
        // then reports the count on the main thread. Otherwise the callback runs synchronously on
        // the caller's thread.
        if (!Preferences.getBoolean(context, "popinfo_messages_received")) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // The Boolean result is ignored by onPostExecute, which reads the unread count
                    // even when the fetch returned null.
                    return PopinfoHelper.fetchAndStoreMessages(context) != null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    callback.onUnreadMessagesCount(getUnreadCount(context));
                }
            }.execute(new Void[]{null});
        } else {
            callback.onUnreadMessagesCount(getUnreadCount(context));
        }
    }

    public static int getVersionCode() {
        // This value is reported as POPINFO_VER in the "_update" event.
        return 222;
    }

    public static String getVersionName() {
        // This formats to "2.2.2".
        return String.format("%d.%d.%d", 2, 2, 2);
    }

    public static void goToMainActivity(Activity activity) {
        PopinfoHelper.launchMainActivity(activity);
    }

    public static void registerPopinfo(Context context) {
        // This is the same REGISTER action that scheduleAlarms sends when the device is not yet
        // registered.
        PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.REGISTER");
    }

    public static void registerToGcm(Context context) {
        C2dmManager.registerC2dm(context);
    }

    public static void setEnabled(Context context) {
        // This entry point only ever sets the enabled flag to true.
        Preferences.setEnabled(context, true);
    }

    /**
     * Returns false when disabled, unregistered or on a JSON error; otherwise it returns
     * ApiClient.updateUser's result.
     */
    public static boolean setSegments(final Context context, final String id, final String[] segmentIds) {
        if (!Preferences.getBoolean(context, "popinfo_enabled")) {
            return false;
        }

        if (!Preferences.isRegistered(context)) {
            return false;
        }

        try {
            JSONObject data = new JSONObject();
            // The body sent is {id: [segmentIds]}. For example, id "g1" with {"a","b"} gives
            // {"g1":["a","b"]}, and null segmentIds gives {"g1":[]}.
            if (segmentIds != null) {
                JSONArray array = new JSONArray();
                for (String segId : segmentIds) {
                    array.put(segId);
                }
                data.put(id, array);
            } else {
                data.put(id, new JSONArray());
            }
            return ApiClient.updateUser(context, "segmentlist", data);
        } catch (JSONException ex) {
            if (isDebugEnabled(context)) {
                Log.e("popinfo", "", ex);
                new StringBuilder(String.valueOf(ex.getClass().getSimpleName())).append(": ").append(ex.getMessage()).toString();
            }
            return false;
        }
    }

    public static void setUserCallback(Context context) {
        CallbackDispatcher.notifyInitializationStarted(context);
    }

    public static void showMessageView(final Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        final Intent intent = new Intent(context, PopinfoMessageView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The numeric id is sent as a string, matching the string ids that the list methods pass.
        // src carries the caller's simple class name.
        intent.putExtra("id", String.valueOf(id));
        intent.putExtra("src", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    /**
     * Unlike the id variant, this opens the activity class supplied by CallbackDispatcher, sets no
     * CLEAR_TOP flag and cancels no notifications. src is "_list".
     */
    public static void showMessageView(final Context context, Message2 message) {
        final Class messageActivity = CallbackDispatcher.getMessageActivityClass(context);
        final Intent intent = new Intent(context, messageActivity);
        intent.putExtra("id", message.id);
        intent.putExtra("src", "_list");
        intent.putExtra("category", message.category);
        intent.putExtra("category_all", false);
        context.startActivity(intent);
    }

    public static void showMessageViewWithAllCategory(final Context context, Message2 message) {
        final Class messageActivity = CallbackDispatcher.getMessageActivityClass(context);
        final Intent intent = new Intent(context, messageActivity);
        intent.putExtra("id", message.id);
        intent.putExtra("src", "_list");
        intent.putExtra("category", message.category);
        // category_all true is the only difference from showMessageView(Context, Message2), which
        // passes false.
        intent.putExtra("category_all", true);
        context.startActivity(intent);
    }

    /**
     * Returns false without launching when unregistered; true means the web view activity was
     * started.
     */
    public static boolean showSegmentSettings(Context context) {
        if (!Preferences.isRegistered(context)) {
            return false;
        }
        context.startActivity(new Intent(context, PopinfoWebView.class));
        return true;
    }

    public static void unregisterFromGcm(Context context) {
        C2dmManager.unregisterC2dm(context);
    }

    public static void unregisterPopinfo(Context context) {
        PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.UNREGISTER");
    }

    /**
     * Nothing happens unless initializeAndCheckVersion reports ready. An unregistered device goes
     * through scheduleAlarms, which sends REGISTER. A registered, enabled device that has never
     * received messages gets a GET_INFO request.
     */
    public static void updateListData(final Context context) {
        if (initializeAndCheckVersion(context)) {
            if (Preferences.isRegistered(context)) {
                if (Preferences.getBoolean(context, "popinfo_enabled") && !Preferences.getBoolean(context, "popinfo_messages_received")) {
                    PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO");
                }
            } else {
                scheduleAlarms(context);
            }
        }
    }

    /**
     * These are the column names of the messages provider, plus _ID inherited from BaseColumns.
     */
    static final class MessageColumns implements BaseColumns {
        static final String CATEGORY = "category";
        static final String CONTENT = "content";
        static final String CONTENT_TYPE = "content_type";
        static final String ICON = "icon";
        static final String READ = "read";
        static final String SENT = "sent";
        static final String SHOP = "shop";
        static final String TITLE = "title";
        static final String URL = "url";

        private MessageColumns() {
        }

        static Uri buildMessagesUri(Context context) {
            return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
        }
    }
}
