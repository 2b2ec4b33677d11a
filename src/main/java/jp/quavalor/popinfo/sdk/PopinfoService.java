/*
 * Runs the SDK's background work on the IntentService worker thread and dispatches on the intent's
 * action string. The work covers message fetching, location reporting, widget refresh, server
 * registration and removal, toasts, location sync between apps, Wi-Fi scanning and list download,
 * event upload, and C2DM registration replies. Every intent is handled while one shared static
 * partial wake lock is held; the lock is created lazily under LOCK and released in a finally
 * block. State passes between runs through Preferences flags and alarm times rather than fields,
 * and most branches reschedule their own alarm through PopinfoHelper, passing -1 when the feature
 * is off. Location requests outlive the call on their own HandlerThread, whose looper the
 * callbacks quit, and Wi-Fi list entries are written to the SQLite store in one transaction.
 */
package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import jp.quavalor.popinfo.sdk.tracking.InfoRecord;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the static wake lock, the class holds no state between intents; IntentService queues
 * incoming intents and passes them one at a time to onHandleIntent on a single worker thread.
 */
public final class PopinfoService extends IntentService {

    /**
     * The class object serves as the monitor, so creating and releasing the static wake lock are
     * serialized across every instance of the service.
     */
    private static final Object LOCK = PopinfoService.class;

    /**
     * Partial wake lock that keeps the CPU running while one intent is handled; it is created
     * once, then acquired at the start and released at the end of each onHandleIntent call.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * The name given to the superclass labels the IntentService worker thread.
     */
    public PopinfoService() {
        super("popinfo");
    }


    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by startService
        // calls and PendingIntents.
        return null;
    }


    /**
     * Each branch matches one action string; several start further actions of this same service,
     * such as REGISTER, LOCATION_ALARM or START_ACTIVITY, which are then queued as separate
     * intents.
     */
    @Override
    protected final void onHandleIntent(final Intent intent) {
        // The null check sits under the lock, so two concurrent first calls cannot each create a
        // wake lock.
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PopinfoService");
            }
        }

        // The acquire here pairs with the release in the outer finally, so the early returns
        // inside the branches below still give the lock back.
        sWakeLock.acquire();
        try {
            if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK")) {
                // If the feature is enabled but no registration ID is stored, isC2dmAvailable is
                // called first; its return value is not used, and the availability flag is read
                // from Preferences just after.
                if (Preferences.getBoolean(this, "popinfo_enabled")
                        && Preferences.getOptionalString(this, "popinfo_registration_id") == null) {
                    C2dmManager.isC2dmAvailable(this);
                }

                // Messages are pulled here only when push is available; without push,
                // handleGetInfoAlarm does the polling instead, because its condition is the
                // opposite flag.
                if (Preferences.getBoolean(this, "popinfo_c2dm_available")
                        && Preferences.getBoolean(this, "popinfo_enabled")
                        && Preferences.isRegistered(this)) {
                    PopinfoHelper.fetchAndStoreMessages(this);
                }

                // Recorded whatever happened above, including when nothing was fetched.
                Popinfo.markActive(this);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.CHECK\uff3fGCM_TOKEN")) {
                // No preconditions are checked here, unlike DAILY_ALARM, which calls the same
                // method only once registered.
                ApiClient.getTokenStatus(this);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY")) {
                // The widget click PendingIntent built below lands here, carrying the target
                // activity Intent in the "activity" extra; anything that is not an Intent is
                // ignored.
                Parcelable activityParcelable = intent.getParcelableExtra("activity");
                if (activityParcelable != null && activityParcelable instanceof Intent) {
                    Intent activityIntent = (Intent) activityParcelable;
                    // FLAG_ACTIVITY_NEW_TASK is added because startActivity is called from a
                    // service context, which has no task to put the activity in.
                    activityIntent.setFlags(activityIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(activityIntent);
                }
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM")) {
                // When location is off or the user is not registered, -1 goes to
                // scheduleLocationAlarm in place of a trigger time, and the branch ends without
                // requesting a location.
                if (!Preferences.getBoolean(this, "popinfo_enabled") || !Preferences.isRegistered(this)
                        || !Preferences.isLocationEnabled(this)) {
                    PopinfoHelper.scheduleLocationAlarm(this, -1);
                    return;
                }

                // elapsedRealtime counts from boot and ignores wall clock changes; with now 500000
                // and a stored request time of 470000, the 30000 ms gap is under 60000, so this
                // run is dropped.
                long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
                long lastLocationRequestTimeMillis = Preferences.getLong(this, "popinfo_location_request_time");
                if (elapsedRealtimeMillis - lastLocationRequestTimeMillis < 60 * 1000) {
                    // 1分以内の再リクエストは破棄
                    return;
                }
                // The time is stored before the request is made, so another alarm within the next
                // minute is dropped even while this request is still pending.
                Preferences.setLocationRequestTime(this, elapsedRealtimeMillis);

                // "synchronize" is true only for runs started by the SYNCHRONIZE branch; such runs
                // are one-shot and skip the broadcast below, so two apps cannot keep triggering
                // each other.
                final boolean fromSynchronize = intent.getBooleanExtra("synchronize", false);
                // The callbacks run on the HandlerThread started below; both paths end in a
                // finally that quits that thread's looper and releases the requester's wake lock.
                final LocationRequester request = LocationRequester.create(this, new LocationCallback() {

                    @Override
                    public void onReceiveLocation(LocationRequester request, Location location, boolean isFinalResults) {
                        // Intermediate fixes are ignored; only the final result is compared, sent
                        // and scheduled from.
                        if (!isFinalResults) {
                            return;
                        }

                        try {
                            // The "lat,lng" text serves as both the change test and the stored
                            // value, so any difference in either double counts as movement.
                            String latlng = location.getLatitude() + "," + location.getLongitude();
                            String lastLatlng = Preferences.getOptionalString(PopinfoService.this,
                                    "popinfo_last_location");

                            // 前回から移動していない場合、位置情報は送らない
                            if (latlng.equals(lastLatlng)) {
                                // With an unchanged position nothing is sent, and the alarm moves
                                // only later: now 1000000, interval 300000 and stored alarm
                                // 1200000 give 1300000 > 1200000, so it is reset to 1300000.
                                long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
                                long interval = Preferences.getLocationIntervalMillis(PopinfoService.this);
                                long locationAlarmTimeMillis = Preferences.getLong(PopinfoService.this,
                                        "popinfo_location_alarm_time");
                                if (elapsedRealtimeMillis + interval > locationAlarmTimeMillis) {
                                    PopinfoHelper.scheduleLocationAlarm(PopinfoService.this, elapsedRealtimeMillis
                                            + interval);
                                }
                                return;
                            }

                            // The result is read two ways below: zero or more means the location
                            // was accepted, and the value times 1000 is a delay in milliseconds.
                            long status = ApiClient.sendLocation(PopinfoService.this, location);

                            // 結果が0以上の場合は、位置情報を保存します。
                            if (status >= 0) {
                                // Only a location the server accepted becomes the comparison
                                // value, so after a failed send the same position is sent again
                                // next time.
                                Preferences.putString(PopinfoService.this, "popinfo_last_location", latlng);
                            }

                            // 次回位置を取ってくるアラームを設定
                            long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
                            // The delay is the larger of status seconds and the configured
                            // interval: status 600 with interval 300000 gives max(600000, 300000)
                            // = 600000 ms; a negative status gives a negative product, so the
                            // interval wins.
                            long httpRequestDelay = status * 1000L;
                            long requestDelay = Math.max(httpRequestDelay,
                                    Preferences.getLocationIntervalMillis(PopinfoService.this));
                            PopinfoHelper.scheduleLocationAlarm(PopinfoService.this, elapsedRealtimeMillis
                                    + requestDelay);

                            // Tells other apps on the device that a fresh fix exists; the time and
                            // hash fields let receivers check freshness and origin in the
                            // SYNCHRONIZE branch.
                            if (!fromSynchronize) {
                                Intent broadcastIntent = new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
                                broadcastIntent.putExtra("package", getPackageName());
                                broadcastIntent.putExtra("time", elapsedRealtimeMillis);
                                broadcastIntent.putExtra(
                                        "hash",
                                        PopinfoHelper.buildDeviceToken(PopinfoService.this, getPackageName(),
                                                elapsedRealtimeMillis));
                                broadcastIntent.putExtra("location_received", true);
                                sendBroadcast(broadcastIntent);
                            }
                        } finally {
                            // Quitting the looper ends the HandlerThread created for this request,
                            // so each request uses one thread.
                            Looper.myLooper().quit();
                            LocationRequester.releaseWakeLock();
                        }
                    }

                    @Override
                    public void onTimeout(LocationRequester request) {
                        try {
                            // "popinfo_location_alarm_time" holds the next alarm time; if it still
                            // lies in the future, another alarm is already pending, and nothing is
                            // rescheduled or broadcast.
                            long retryIntervalTime = Preferences.getLong(PopinfoService.this,
                                    "popinfo_location_alarm_time");
                            long elapsedRealtimeMillis = SystemClock.elapsedRealtime();

                            // もし次回のアラームが先にセットされていたらそっちを優先
                            if (retryIntervalTime < elapsedRealtimeMillis) {
                                long interval = Preferences.getLocationIntervalMillis(PopinfoService.this);
                                PopinfoHelper.scheduleLocationAlarm(PopinfoService.this, elapsedRealtimeMillis + interval);

                                Intent broadcastIntent = new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
                                broadcastIntent.putExtra("package", getPackageName());
                                broadcastIntent.putExtra("time", elapsedRealtimeMillis);
                                broadcastIntent.putExtra(
                                        "hash",
                                        PopinfoHelper.buildDeviceToken(PopinfoService.this, getPackageName(),
                                                elapsedRealtimeMillis));
                                // Receivers react to location_timeout by scheduling their own
                                // alarm with a random delay, spreading out the retries of several
                                // apps.
                                broadcastIntent.putExtra("location_timeout", true);
                                sendBroadcast(broadcastIntent);
                            }
                        } finally {
                            Looper.myLooper().quit();
                            LocationRequester.releaseWakeLock();
                        }
                    }
                });

                // When no requester could be created, no thread is started, and the alarm gets -1
                // just as when location is disabled.
                if (request == null) {
                    // リクエストを作成できなかった場合
                    PopinfoHelper.scheduleLocationAlarm(this, -1);
                    return;
                }

                // The max age is set to one location interval minus 15000 ms; a 300000 ms interval
                // gives 285000.
                request.setMaxAgeMillis(Preferences.getLocationIntervalMillis(this) - 15000);
                request.setUseGps(Preferences.usesGpsMode(this));
                // Runs started by a synchronize broadcast are one-shot.
                request.setOneShot(fromSynchronize);
                // This wake lock outlives the method: onHandleIntent returns and releases
                // sWakeLock while the request is still pending, and the callbacks or the failure
                // path below release it.
                request.acquireWakeLock();

                // The request is issued from a thread with its own Looper, which keeps running
                // after onHandleIntent returns until a callback or the failure path quits it.
                HandlerThread handlerThread = new HandlerThread("popinfo");
                handlerThread.start();

                Handler handler = new Handler(handlerThread.getLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // If the request could not start, the cleanup the callbacks would do
                        // happens here: next alarm one interval ahead, looper quit, wake lock
                        // released.
                        boolean isRequested = request.request();
                        if (!isRequested) {
                            long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
                            long interval = Preferences.getLocationIntervalMillis(PopinfoService.this);
                            PopinfoHelper.scheduleLocationAlarm(PopinfoService.this, elapsedRealtimeMillis + interval);

                            Looper.myLooper().quit();
                            LocationRequester.releaseWakeLock();
                        }
                    }
                });
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.GET_INFO")) {
                // Fetches only until "popinfo_messages_received" is set, then hands the fetched
                // array to the dispatcher's callback.
                if (Preferences.getBoolean(this, "popinfo_enabled") && Preferences.isRegistered(this)
                        && !Preferences.getBoolean(this, "popinfo_messages_received")) {
                    JSONArray messages = PopinfoHelper.fetchAndStoreMessages(this);
                    CallbackDispatcher.notifyInfoResponseReceived(this, messages);
                }
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM")) {
                // Polling happens only when push is unavailable; see handleGetInfoAlarm.
                handleGetInfoAlarm();
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET")) {
                String messageId;
                String messageImage;
                String messageText;

                // Without an "id" extra, the widget is redrawn from the last stored message; with
                // one, the new message also replaces the stored record.
                String messageIdExtra = intent.getStringExtra("id");
                if (messageIdExtra == null) {
                    // 保存済みのウィジェットデータを使う
                    String messageData = Preferences.getOptionalString(this, "popinfo_widget");
                    if (messageData == null) {
                        return;
                    }

                    // TabをセパレータとしてID、アイコン、テキストを取り出す
                    String[] dataSegments = messageData.split("\t");
                    messageId = dataSegments[0];
                    messageImage = dataSegments[1].equals("null") ? null : dataSegments[1];
                    messageText = dataSegments[2];
                } else {
                    messageId = messageIdExtra;
                    messageImage = intent.getStringExtra("icon");
                    String message = intent.getStringExtra("message");
                    // The "message" extra arrives Base64 encoded and is stored already decoded, so
                    // the stored record needs no decoding when it is read back.
                    messageText = PopinfoHelper.decodeBase64String(message);
                    Preferences.putString(this, "popinfo_widget", messageId + "\t" + messageImage + "\t"
                            + messageText);
                }

                // ウィジェット用のRemoteViewsを作成
                ComponentName widget = new ComponentName(this, PopinfoWidget.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                int[] appWidgetIds = manager.getAppWidgetIds(widget);

                // No widget is placed, so there is nothing to draw; a new message was still saved
                // above for later redraws.
                if (appWidgetIds.length == 0) {
                    // ウィジェットを設置していない場合は何もしない
                    return;
                }

                // The layout and view IDs are looked up by name at run time instead of through
                // compiled R constants.
                RemoteViews widgetView = new RemoteViews(getPackageName(),
                        PopinfoHelper.getResourceId(this, "popinfo_widget", "layout"));

                // アイコンを表示
                int iconId = PopinfoHelper.getResourceId(this, "icon", "id");
                // Three cases: no icon given, download succeeded (the file is read back from
                // app-private storage under the sanitized name), or download failed.
                if (messageImage == null || messageImage.equals("")) {
                    // アイコンが空の場合用のアイコン
                    int noIconId = PopinfoHelper.getResourceId(this, "popinfo_no_icon", "drawable");
                    widgetView.setImageViewResource(iconId, noIconId);
                } else if (PopinfoHelper.downloadIconToCache(this, messageImage)) {
                    // アイコンが取って来れた場合
                    Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(
                            PopinfoHelper.sanitizeFileName(messageImage)).getPath());
                    widgetView.setImageViewBitmap(iconId, bitmap);
                } else {
                    // アイコンがセットできなかった場合
                    int errorIconId = PopinfoHelper.getResourceId(this, "popinfo_error_icon", "drawable");
                    widgetView.setImageViewResource(iconId, errorIconId);
                }

                // テキストを表示
                widgetView.setTextViewText(PopinfoHelper.getResourceId(this, "message", "id"), messageText);

                // メッセージ表示アクティビティに遷移するイベントを設定
                Class<?> messageActivity = CallbackDispatcher.getMessageActivityClass(this);
                Intent messageIntent = new Intent(this, messageActivity);
                messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                messageIntent.putExtra("id", messageId);
                // "src" is set to "_widget" so the opened activity receives the widget as the
                // origin.
                messageIntent.putExtra("src", "_widget");

                // The click goes through this service's START_ACTIVITY branch, which adds
                // FLAG_ACTIVITY_NEW_TASK before launching, instead of opening the activity
                // directly.
                Intent widgetActivityIntent = new Intent(this, PopinfoService.class);
                widgetActivityIntent.setAction("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
                widgetActivityIntent.addCategory("_widget");
                widgetActivityIntent.putExtra("activity", messageIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its
                // extras, so the widget opens the message shown last.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, widgetActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                int backgroundId = PopinfoHelper.getResourceId(this, "background", "id");
                widgetView.setOnClickPendingIntent(backgroundId, pendingIntent);

                // ウィジェットを更新
                manager.updateAppWidget(widget, widgetView);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.REGISTER")) {
                // Nothing to do if already registered or if no sender ID is configured.
                if (Preferences.isRegistered(this) || MetaDataReader.getSenderId(this) == null) {
                    return;
                }

                String registrationId;

                // With push available, the push registration ID is the device key; without it, a
                // new random UUID is used, generated again on each attempt.
                if (C2dmManager.isC2dmAvailable(this)) {
                    // C2DMのRegistration IDがまだ取得されていない場合は、リトライ間隔を初期化してC2DMを登録し直します。
                    registrationId = Preferences.getOptionalString(this, "popinfo_registration_id");
                    if (registrationId == null) {
                        // リトライ間隔を初期化(1分)
                        Preferences.putInt(this, "popinfo_c2dm_retry_interval", 60 * 1000);
                        C2dmManager.registerC2dm(this);
                        return;
                    }
                } else {
                    registrationId = UUID.randomUUID().toString();
                }

                // サーバへの登録に失敗したかどうかのフラグ
                boolean registrationFailed = false;

                // Three paths: no user ID and no earlier server registration creates a user; no
                // user ID but an earlier registration ID migrates it to the new key; an existing
                // user ID is restored with the current key.
                if (Preferences.getOptionalString(this, "popinfo_id") == null) {
                    String serverRegisteredId = Preferences.getOptionalString(this,
                            "popinfo_server_registered_id");

                    if (serverRegisteredId == null) {
                        String userId = ApiClient.registerUser(this, registrationId);

                        if (userId != null) {
                            Preferences.setId(this, userId);
                            Preferences.setServerRegisteredId(this, registrationId);

                            CallbackDispatcher.notifyUserRegistered(this, userId);
                            // Alarms are scheduled only on first registration, not after a migrate
                            // or a restore.
                            Popinfo.scheduleAlarms(this);
                        } else {
                            registrationFailed = true;
                        }
                    } else {
                        String userId = ApiClient.migrateUser(this, serverRegisteredId, registrationId);

                        if (userId == null) {
                            registrationFailed = true;
                        } else {
                            Preferences.setId(this, userId);
                            Preferences.setServerRegisteredId(this, registrationId);
                        }
                    }
                } else {
                    if (!ApiClient.restoreUser(this, registrationId)) {
                        registrationFailed = true;
                    } else {
                        Preferences.setServerRegisteredId(this, registrationId);
                    }
                }

                // 登録エラーだったらアラーム設定(5分後)
                if (registrationFailed) {
                    // Any of the three failures retries the whole REGISTER action as a one-shot
                    // alarm 300000 ms (5 minutes) later.
                    PopinfoHelper.scheduleOneShotAlarm(this, "jp.quavalor.popinfo.sdk.intent.REGISTER",
                            SystemClock.elapsedRealtime() + (5 * 60) * 1000);
                }
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.UNREGISTER")) {
                // Local IDs are cleared only after the server confirms the deletion; if the call
                // fails they stay, and the user counts as still registered.
                if (!Preferences.isRegistered(this) || !ApiClient.deleteUser(this)) {
                    return;
                }
                Preferences.setId(this, null);
                Preferences.setServerRegisteredId(this, null);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.TOAST")) {
                // A Toast has to be shown from a thread with a looper, so it is posted to the main
                // looper rather than shown on the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        String message = intent.getStringExtra("message");
                        Toast.makeText(PopinfoService.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE")) {
                if (Preferences.getBoolean(this, "popinfo_enabled") && Preferences.isRegistered(this)
                        && Preferences.isLocationEnabled(this) == true) {
                    // Broadcasts sent by this same package are ignored, so an app never reacts to
                    // its own SYNCHRONIZE.
                    String packageName = intent.getStringExtra("package");
                    if (TextUtils.equals(packageName, getPackageName())) {
                        return;
                    }

                    long elapsedRealtimeMillis;
                    long time = intent.getLongExtra("time", -1);
                    // elapsedRealtimeMillis is assigned inside the condition only when time is
                    // non-negative; a time of 100000 seen at 106000 is 6000 ms old, over 5000, and
                    // is dropped.
                    if (time < 0
                            || (elapsedRealtimeMillis = SystemClock.elapsedRealtime()) - time > 5000) {
                        return;
                    }

                    // The hash is computed again from the sender's package and time; a broadcast
                    // whose hash differs is rejected.
                    String deviceToken = PopinfoHelper.buildDeviceToken(this, packageName, time);
                    if (!deviceToken.equals(intent.getStringExtra("hash"))) {
                        return;
                    }

                    // A fix in another app triggers one immediate one-shot location run here,
                    // which does not broadcast again.
                    if (intent.getBooleanExtra("location_received", false) == true) {
                        // 今回だけ位置を取ってくる
                        Intent locationAlarmIntent = new Intent(this, PopinfoService.class);
                        locationAlarmIntent.setAction("jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
                        locationAlarmIntent.putExtra("synchronize", true);
                        startService(locationAlarmIntent);
                    }

                    if (intent.getBooleanExtra("location_timeout", false)) {
                        // 1秒〜5秒のランダムな遅延を加える
                        long delay = (int) (Math.random() * 4000) + 1000;
                        // Counted from the time captured during the freshness check, not from a
                        // new clock read.
                        long requestTime = elapsedRealtimeMillis + Preferences.getLocationIntervalMillis(this) + delay;
                        PopinfoHelper.scheduleLocationAlarm(this, requestTime);
                    }
                }
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_ALARM")) {
                if (!Preferences.getBoolean(this, "popinfo_enabled") || !Preferences.isRegistered(this)
                        || !Preferences.isWifiEnabled(this)) {
                    // Wi-Fi off, disabled or unregistered: the scan alarm gets -1 and no scan
                    // starts.
                    PopinfoHelper.scheduleWifiScanAlarm(this, -1);
                    return;
                }

                WifiScanReporter instance = WifiScanReporter.getInstance(this);
                // A scan is started only when the reporter is not locked and Wi-Fi is on; the
                // Wi-Fi lock is held just around startScan.
                if (!instance.isLocked() && instance.isWifiEnabled()) {
                    instance.acquireWifiLock();
                    instance.startScan();
                    instance.releaseWifiLock();
                }
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.WIFI_LIST_ALARM")) {
                handleWifiListAlarm();
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_RESULT")) {
                WifiScanReporter.getInstance(this).processScanResults();
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.DAILY_ALARM")) {
                // DAILY_ALARM needs the enabled flag; token status also needs registration, and
                // event upload also needs analytics consent.
                if (!Preferences.getBoolean(this, "popinfo_enabled")) {
                    return;
                }

                if (Preferences.isRegistered(this)) {
                    // GCMトークンステータスを確認
                    ApiClient.getTokenStatus(this);
                }

                if (!Preferences.isAnalyticsAgreed(this)) {
                    return;
                }

                EventTracker.sendTrackedEvents(this);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SEND_TRACKED_EVENT_RETRY")) {
                // Unlike DAILY_ALARM, only analytics consent is checked here, not the enabled
                // flag.
                if (!Preferences.isAnalyticsAgreed(this)) {
                    return;
                }

                EventTracker.sendTrackedEvents(this);
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                // Handle Registration Response
                String registrationId = intent.getStringExtra("registration_id");
                // Only one of the three extras is acted on, checked in order: registration_id,
                // then unregistered, then error.
                String unregistered = intent.getStringExtra("unregistered");
                String error = intent.getStringExtra("error");

                if (registrationId != null) {
                    if (Popinfo.isDebugEnabled(this)) {
                        Log.i("popinfo", "C2DM registered: " + registrationId);
                    }

                    // Registration IDを保存
                    Preferences.setRegistrationId(this, registrationId);

                    // ポップインAPIに登録
                    if (Preferences.getBoolean(this, "popinfo_enabled")) {
                        // Server registration is started through this service's REGISTER action
                        // only while the feature is enabled; otherwise only the ID is stored.
                        PopinfoHelper.sendServiceAction(this, "jp.quavalor.popinfo.sdk.intent.REGISTER");
                    }
                } else if (unregistered != null) {
                    if (Popinfo.isDebugEnabled(this)) {
                        Log.i("popinfo", "C2DM unregistered");
                    }

                    // C2DMを登録し直します。
                    C2dmManager.registerC2dm(this);
                } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    if (Popinfo.isDebugEnabled(this)) {
                        Log.e("popinfo", "C2DM recoverable error: " + error);
                    }

                    int retryInterval = Preferences.getInt(this, "popinfo_c2dm_retry_interval");
                    retryInterval = retryInterval / 2 + (int) (Math.random() * retryInterval);
                    PopinfoHelper.scheduleOneShotAlarm(this, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY",
                            SystemClock.elapsedRealtime() + retryInterval);

                    // 次回のインターバル(24時間上限)
                    Preferences.putInt(this, "popinfo_c2dm_retry_interval",
                            Math.min(retryInterval * 2, 86400000));
                } else {
                    if (Popinfo.isDebugEnabled(this)) {
                        Log.e("popinfo", "GCM error: " + error);
                    }
                }
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                // handleGetInfoAlarm passes polled messages to the same handleC2dmMessage method.
                C2dmManager.handleC2dmMessage(this, intent);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.C2DM_RETRY")) {
                // C2DMを登録し直します。
                C2dmManager.registerC2dm(this);
            }
        } finally {
            // Released in finally, so every branch, including early returns and exceptions, gives
            // the wake lock back.
            synchronized (LOCK) {
                if (sWakeLock != null) {
                    sWakeLock.release();
                }
            }
        }
    }


    /**
     * Polling fallback used only when push is unavailable: it fetches messages, picks one, and
     * passes it to handleC2dmMessage with the same "id", "icon" and Base64 "message" extras that
     * the widget branch reads. scheduleInfoAlarm is always reached: one interval ahead when
     * polling applies, -1 otherwise.
     */
    private void handleGetInfoAlarm() {
        long nextIntervalTime = -1;

        if (Preferences.getBoolean(this, "popinfo_enabled") && Preferences.isRegistered(this)
                && !Preferences.getBoolean(this, "popinfo_c2dm_available")) {

            try {
                JSONArray messagesObject = PopinfoHelper.fetchAndStoreMessages(this);
                if (messagesObject != null && messagesObject.length() > 0) {
                    JSONObject messageObject = null;
                    String latestTime = null;

                    // A message of type "gps" wins outright and ends the loop; otherwise the one
                    // with the greatest "time" string by lexicographic comparison is kept.
                    for (int i = 0; i < messagesObject.length(); i++) {
                        JSONObject _messageObject = messagesObject.getJSONObject(i);
                        // 通知するのは最新のメッセージのみ
                        // ただしgpsタイプのメッセージがあればそれを優先して通知する

                        String type = _messageObject.getString("type");
                        if (type.equals("gps")) {
                            messageObject = _messageObject;
                            break;
                        }

                        String time = _messageObject.getString("time");
                        // The null test on messageObject short-circuits, so the first message is
                        // taken before latestTime is ever compared.
                        if (messageObject == null || time.compareTo(latestTime) > 0) {
                            messageObject = _messageObject;
                            latestTime = time;
                        }
                    }

                    Intent _intent = new Intent();
                    _intent.putExtra("id", messageObject.getString("id"));
                    _intent.putExtra("icon", messageObject.getString("icon"));
                    // The text is turned back into Base64 here because the message handler
                    // receives it encoded; getBytes uses the platform default charset.
                    _intent.putExtra("message", Base64Codec.encode(messageObject.getString("message").getBytes()));
                    C2dmManager.handleC2dmMessage(this, _intent);
                }
            } catch (Exception e) {
                // Fetch and parse errors are only logged in debug mode and otherwise swallowed.
                if (Popinfo.isDebugEnabled(this)) {
                    Log.e("popinfo", "", e);
                    String errMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
            }

            // Set even after a caught exception, so polling continues one interval later.
            nextIntervalTime = SystemClock.elapsedRealtime() + Preferences.getGetInfoIntervalMillis(this);
        }

        PopinfoHelper.scheduleInfoAlarm(this, nextIntervalTime);
    }


    /**
     * Downloads the Wi-Fi target list and replaces the stored SSID and period tables with it in
     * one transaction, then clears old reporter data.
     */
    private void handleWifiListAlarm() {
        if (!Preferences.getBoolean(this, "popinfo_enabled") || !Preferences.isRegistered(this)
                || !Preferences.isWifiEnabled(this)) {
            PopinfoHelper.scheduleWifiListAlarm(this, -1);
            return;
        }

        // 次回の処理時間
        long startTime = SystemClock.elapsedRealtime() + Preferences.getWifiListIntervalMillis(this);
        Preferences.setWifiListAlarmTime(this, startTime);

        SQLiteDatabase db = null;

        try {
            db = PopinfoSqlStore.openDatabase(this);

            JSONArray responseObject = ApiClient.getWifiList(this);
            if (responseObject == null) {
                // A null response leaves the stored lists as they were; the finally block still
                // closes the database.
                return;
            }

            String dbgMsg = "[WIFI_DBG] onWifiListAlarm(1) " + responseObject.toString();

            boolean err = false;
            db.beginTransaction();
            // Emptied inside the transaction, so a failed entry rolls back to the stored lists.
            PopinfoSqlStore.delSsidList(db);
            PopinfoSqlStore.delPeriodList(db);
            for (int i = 0; i < responseObject.length(); i++) {
                // One InfoRecord per entry; addSsids and addPeriods reuse its ssid and period
                // fields for every row they write.
                InfoRecord record = new InfoRecord();
                JSONObject infoObject;

                try {
                    infoObject = responseObject.getJSONObject(i);
                    record.id = infoObject.getString("info_id");
                } catch (Exception e) {
                    dbgMsg = "[WIFI_ERR] onWifiListAlarm(2) " + e.getMessage();
                    err = true;
                    break;
                }

                // Both helpers return true on error, and the first error stops the loop before the
                // transaction is marked successful.
                err = addSsids(db, record, infoObject);
                if (err) {
                    break;
                }

                err = addPeriods(db, record, infoObject);
                if (err) {
                    break;
                }
            }

            if (!err) { // エラー発生が無ければ、コミット
                db.setTransactionSuccessful();
            }
            // endTransaction commits only if setTransactionSuccessful ran; otherwise every change
            // since beginTransaction is rolled back.
            db.endTransaction();

            // 古い情報を整理する
            WifiScanReporter.getInstance(this).clearOldInfo();
        } catch(Exception e) {
            String errMsg = "[WIFI_ERR] onWifiListAlarm(3) " + e.getMessage();
        } finally {
            // db stays null if openDatabase threw, so there is nothing to close in that case.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }


    /**
     * Writes one SSID row per element of "ssids" and returns true on error. A missing array, an
     * unreadable element, or an element with neither bssid nor essid returns true at once, while a
     * failed insert sets the flag and the rest are still tried.
     */
    private static boolean addSsids(SQLiteDatabase db, InfoRecord record, JSONObject infoObject) {
        boolean err = false;
        JSONArray ssidAry;
        try {
            record.id = infoObject.getString("info_id");
            ssidAry = infoObject.getJSONArray("ssids");
        } catch(Exception e) {
            String errMsg = "[WIFI_ERR] addSsids(1) " + e.getMessage();
            return true;
        }

        for (int i = 0; i < ssidAry.length(); i++) {
            JSONObject ssidObj;
            try {
                ssidObj = ssidAry.getJSONObject(i);
            } catch(Exception e) {
                String errMsg = "[WIFI_ERR] addSsids(2) " + e.getMessage();
                return true;
            }
            // With a null fallback, an absent key yields null; an absent level becomes 0.
            record.ssid.bssid = ssidObj.optString("bssid", null);
            record.ssid.essid= ssidObj.optString("essid", null);
            record.ssid.level = ssidObj.optInt("level", 0);
            if (record.ssid.bssid == null && record.ssid.essid == null) {
                return true;
            }

            if (!PopinfoSqlStore.addSsidList(db, record)) {
                err = true;
            }
        }

        return err;
    }


    /**
     * Parses each start/end pair and writes one period row per pair; a missing key or unparsable
     * date jumps to the catch, ending the loop, and true is returned.
     */
    private boolean addPeriods(SQLiteDatabase db, InfoRecord record, JSONObject infoObject) {
        boolean err = false;
        try {
            JSONArray periodAry = infoObject.getJSONArray("periods");
            for (int i = 0; i < periodAry.length(); i++) {
                JSONObject periodObj = periodAry.getJSONObject(i);
                String startStr = periodObj.getString("start");
                String endStr = periodObj.getString("end");
                // applyPattern replaces the locale date format with a fixed pattern, so parsing
                // does not depend on the device locale; times are read in the formatter's default
                // time zone.
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateFormat(this);
                formatter.applyPattern("yyyy/MM/dd HH:mm:ss");
                Date start = formatter.parse(startStr);
                Date end = formatter.parse(endStr);

                // Stored as epoch milliseconds from Date.getTime.
                record.period.start = start.getTime();
                record.period.end = end.getTime();
                if (record.period.start == null || record.period.end == null) {
                    err = true;
                    break;
                }

                PopinfoSqlStore.addPeriodList(db, record);
            }
        } catch(Exception e) {
            err = true;
            String errMsg = "[WIFI_ERR] addPeriods(1) " + e.getMessage();
        }

        return err;
    }
}
