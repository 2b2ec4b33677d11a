/*
 * Gathers the static helpers the SDK shares: resource and package lookups, activity launching,
 * alarm scheduling, device-token hashing, HTTP client setup, message storage and icon caching.
 * Every scheduling method here goes through scheduleAlarm, which cancels and re-registers one
 * PopinfoService PendingIntent per action on the elapsed-realtime clock; the per-kind wrappers add
 * intervals and record the trigger time through Preferences. Icons go through loadIcon, which
 * shows a placeholder and starts an IconLoadTask that calls downloadIconToCache off the UI thread
 * and then calls loadIcon again, both keyed on sanitizeFileName of the URL. fetchAndStoreMessages
 * pulls the message list from ApiClient and inserts messages not yet seen into the message
 * provider.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Popinfoの内部機能が使用するヘルパークラスです。
 */
final class PopinfoHelper {

    /**
     * 指定したリソース名、タイプに対応するリソースIDを返します。
     */
    static int getResourceId(Context context, String resourceName, String type) {
        // getIdentifier searches only the app's own package and returns 0 when no such resource
        // exists; loadIcon relies on that 0 to fall back to the app icon.
        return context.getResources().getIdentifier(
                resourceName, type, context.getPackageName());
    }
    
    /**
     * 指定したContextに設定されているアプリ名(ラベル)を返します。
     */
    static String getAppName(Context context) {
        return (String) context.getPackageManager().
            getApplicationLabel(context.getApplicationInfo());
    }
    
    /**
     * 文字列リソースの取得
     */
    static String getStringResource(Context context, String resource) {
        return context.getString(getResourceId(context, resource, "string"));
    }
    
    /**
     * 文字列リソースの取得
     */
    static String getFormattedStringResource(Context context,
            String resource, Object... args) {
        return context.getString(getResourceId(context, resource, "string"),
                args);
    }
    
    /**
     * Base64形式の文字列をデコードします。
     * @param string Base64形式の文字列
     * @return デコードして得られた文字列。
     * 指定した文字列がnullの場合、デコード処理が失敗した場合はnull。
     */
    static String decodeBase64String(String string) {
        if (null == string) {
            return null;
        }
        try {
            // The decoded bytes become a String in the platform default charset, and an
            // IOException from the codec gives null, the same result as a null input.
            return new String(Base64Codec.decode(string));
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Popinfo用メインアクティビティ(MainActivity)を起動します。
     */
    static void launchMainActivity(Activity activity) {
        // The meta-data value selects the target: "auto" reopens the app's launcher entry, and any
        // other value is treated as a class name for resolveClassName.
        String mainClassName = MetaDataReader.getString(
                activity, "POPINFO_MAIN_ACTIVITY_CLASS");
        
        // "auto"が指定されている場合はランチャー用のActivityを起動する
        if ("auto".equals(mainClassName)) {
            // タスクのルートのActivityの場合のみランチャー用のActivityを起動
            if (activity.isTaskRoot() == true) {
                PackageManager pm = activity.getPackageManager();
                Intent mainIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
                if (null != mainIntent) {
                    activity.startActivity(mainIntent);
                }
            }
            // In the "auto" case the calling activity is finished whether or not a launcher intent
            // was started, so an activity that is not the task root simply closes back to what
            // lies below it.
            activity.finish();
            return;
        }
        
        String mainClassNameResolved = resolveClassName(activity, mainClassName);
        // When no candidate class loads, the method returns without finishing the activity, so the
        // user stays on the current screen.
        if (null == mainClassNameResolved) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, mainClassNameResolved);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing instance of the
        // main activity in the task, instead of piling a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
    
    /**
     * 位置情報取得アラームを登録します。
     */
    static void scheduleLocationAlarm(Context context, long triger) {
        // The interval comes from Preferences, so the alarm repeats. The trigger is read on the
        // elapsed-realtime clock, because scheduleAlarm uses ELAPSED_REALTIME_WAKEUP.
        scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM", triger,
                Preferences.getLocationIntervalMillis(context));
        // A negative trigger only cancels the alarm in scheduleAlarm, and the stored alarm time is
        // then left unchanged.
        if (triger >= 0) {
            Preferences.setLocationAlarmTime(context, triger);
        }
    }
    
    /**
     * 指定したImageViewにアイコンを表示します。
     * 指定したURLのアイコンがまだダウンロードされていない場合は読み込み中アイコンを表示し、
     * バックグランドでアイコンをダウンロードします。
     */
    static void loadIcon(Context context, ImageView iconImageView,
            String iconUrl) {
        // アイコンのURLはnullまたは""が指定されることがある。
        // nullのときはデフォルトのアイコンを表示。""のときは"NO ICON"アイコンを表示。
        if (null == iconUrl) {
            int resId;
            resId = getResourceId(context, "popinfo_default_icon", "drawable");
            // getResourceId returns 0 when the app defines no popinfo_default_icon drawable, so
            // the application's own icon is used instead.
            if (0 == resId) {
                resId = context.getApplicationInfo().icon;
            }
            iconImageView.setImageResource(resId);
            return;
        } else if ("".equals(iconUrl)) {
            iconImageView.setImageResource(
                getResourceId(context, "popinfo_no_icon", "drawable"));
            return;
        }

        // The cache file name is the sanitized URL, the same name downloadIconToCache writes, so
        // both methods agree on where each icon lives.
        File file = context.getFileStreamPath(sanitizeFileName(iconUrl));
        if (file.exists()) {
            // すでに存在する場合は設定して終了
            iconImageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            return;
        }

        // The loading icon stays until IconLoadTask finishes. Its onPostExecute calls back into
        // loadIcon, which then finds the cached file and shows it.
        iconImageView.setImageResource(
            getResourceId(context, "popinfo_loading_icon", "drawable"));
        
        IconLoadTask worker = new IconLoadTask(context, iconUrl,
                iconImageView);
        // Each call that misses the cache starts its own task. downloadIconToCache is synchronized
        // and checks for the file first, so a second task for the same URL returns true without
        // downloading again.
        worker.execute();
    }
    
    /**
     * 指定した時刻に、指定したアクションによるPopinfoServiceの起動するアラームを登録します。
     * 時刻には0未満の値を指定できます。この場合はアラームは登録されません。
     */
    static void scheduleOneShotAlarm(Context context,
            String serviceAction, long triggerTime) {
        // An interval of -1 makes scheduleAlarm use a single set call instead of setRepeating.
        scheduleAlarm(context, serviceAction, triggerTime, -1);
    }
    
    /**
     * 指定した間隔、時刻に、指定したアクションによりPopinfoServiceを起動するアラームを登録します。
     * 時刻または間隔には0未満の値を指定できます。
     * 間隔のみ0未満の場合は一回だけ、
     * 時刻が0未満の場合はアラームは登録されません。
     */
    static void scheduleAlarm(Context context,
            String serviceAction, long firstTriggerTime, long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        PendingIntent alarmSender;
        Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(serviceAction);
        // The PendingIntent is keyed by the service component and the action, with request code 0.
        // Each action therefore has one alarm slot, and a new call for the same action replaces
        // the old alarm.
        alarmSender = PendingIntent.getService(context, 0, intent, 0);
        // Cancelling first means every call clears any earlier alarm for this action, and a
        // negative firstTriggerTime leaves it cancelled.
        alarmManager.cancel(alarmSender);
        
        // 時刻0未満の場合はタイマーセットしない
        if (firstTriggerTime >= 0) {
            // 間隔0未満の場合は一回実行のみ
            if (intervalMillis >= 0) {
                // ELAPSED_REALTIME_WAKEUP reads firstTriggerTime against
                // SystemClock.elapsedRealtime(), the base scheduleDailyAlarm uses. An interval of
                // exactly 0 still goes to setRepeating.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        firstTriggerTime, intervalMillis, alarmSender);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        firstTriggerTime, alarmSender);
            }
        }
    }
    
    /**
     * 指定したContextに設定されているバージョン名を返します。
     */
    static String getVersionName(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields this fixed text, which createHttpClient then places in the
            // User-Agent.
            return "UnknownVersion";
        }
    }
    
    /**
     * 指定したクラス名に対して完全修飾なクラス名を返します。
     * 指定したクラス名がパッケージ名ありでもなしでもロード可能な場合にクラスの完全修飾名を返します。
     * エラーが生じた場合はnullを返します。
     */
    static String resolveClassName(Context context, String name) {
        if (null == name) {
            return null;
        }
        // Candidates are tried in order: package, dot and name for a short name; package plus name
        // for a name that starts with a dot; then the name as given. For package com.example.app
        // and name ".ui.Main", the first candidate com.example.app..ui.Main fails and the second,
        // com.example.app.ui.Main, is returned.
        String[] resolveSequence = {
            context.getPackageName() + "." + name,
            context.getPackageName() + name,
            name
        };
        
        for (int i = 0; i < resolveSequence.length; i++) {
            try {
                // Class.forName serves only as an existence test and also runs the class's static
                // initializer when it loads; a candidate that throws ClassNotFoundException is
                // skipped.
                Class.forName(resolveSequence[i]);
                return resolveSequence[i];
            } catch (ClassNotFoundException e) {
                // Do Nothing
            }
        }
        Log.e("popinfo", "Specified class name is not found: " + name);
        // 見つからなかった場合はnull
        return null;
    }
    
    /**
     * ある端末を一意識別するデバイストークンを作成します。
     * 
     * @param context アプリケーションで使用可能な有効なコンテキスト
     * @param popinfoId Popinfo受信IDを表す文字列
     * @param assumedSentAt 送信された時間を仮定するタイムスタンプ
     * @return デバイストークンの文字列
     */
    static String buildDeviceToken(Context context, String popinfoId,
            long assumedSentAt) {
        final ContentResolver cr = context.getContentResolver();
        String androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        // The token joins the receive ID, the assumed send time as decimal digits and the device's
        // ANDROID_ID, so the same ID and time on another device give a different token. The result
        // is the 40-character hex string from sha384Hex, or null when SHA-384 is unavailable.
        String tokenSource = popinfoId +
                String.valueOf(assumedSentAt) +
                androidId;
        String sha384 = sha384Hex(tokenSource);
        return sha384;
    }
    
    /**
     * 指定した文字列にソルトを付加し、SHA-384ハッシュの一部を16進数表記で返します。
     */
    static String sha384Hex(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-384");
            String tokenSourceWithSalt = string + "SALT_PLACEHOLDER";
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on devices whose defaults differ.
            byte[] hashedData = digest.digest(tokenSourceWithSalt.getBytes());
            
            // 11〜30バイト目の20バイトを使用する。
            StringBuilder sb = new StringBuilder();
            // SHA-384 yields 48 bytes, and indexes 10 through 29 (20 bytes) are taken. %02x writes
            // each byte as two lowercase hex digits, with -1 becoming ff, so the result is always
            // 40 characters.
            final int start = 10;
            final int end = 30;
            for (int i = start; i < end; i++) {
                String formatted = String.format("%02x", hashedData[i]);
                sb.append(formatted);
            }
            
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-384が利用できない場合はnullを返す
        }
        return null;
    }
    
    /**
     * 情報取得アラームを登録します。
     */
    static void scheduleInfoAlarm(Context context, long triger) {
        scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM", triger,
                Preferences.getGetInfoIntervalMillis(context));
        if (triger >= 0) {
            Preferences.setGetInfoAlarmTime(context, triger);
        }
    }

    /**
     * プライベートなファイル保存に使用可能なように、ファイル名に使用できない文字を置き換えた文字列を返します。
     */
    static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[:/]", "_");
    }
    
    /**
     * Popinfo用のHttpClientを生成します。
     */
    static HttpClient createHttpClient(Context context) {
        String applicationPackageName = context.getPackageName();
        // The package name is cut to 32 characters before the User-Agent is built. The User-Agent
        // then reads like com.example.app/<app version> (popinfo SDK Android <SDK version>).
        if (applicationPackageName.length() > 32) {
            applicationPackageName = applicationPackageName.substring(0, 32);
        }
        final String userAgent = String.format("%s/%s (popinfo SDK Android %s)",
                applicationPackageName, getVersionName(context), Popinfo.getVersionName());
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.useragent", userAgent);
        // The connect and socket read timeouts are both 20000 ms, and the socket buffer is 8192
        // bytes.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        
        return new DefaultHttpClient(params);
    }

    /**
     * Wi-Fiスキャンアラームを登録します。
     */
    static void scheduleWifiScanAlarm(Context context, long triger) {
        scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_ALARM", triger,
                      Preferences.getWifiScanIntervalMillis(context));
        if (triger >= 0) {
            Preferences.setWifiScanAlarmTime(context, triger);
        }
    }
    
    /**
     * 指定したServiceActionを実行するインテントでPopinfoServiceを開始します。
     */
    static void sendServiceAction(Context context, String serviceAction) {
        Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(serviceAction);
        // startService delivers the action to PopinfoService and starts the service if needed;
        // IconLoadTask uses this to request a widget update.
        context.startService(intent);
    }

    /**
     * サーバーからポップインフォのメッセージを取得し、データベースに登録します。
     * 取得に失敗した場合はnullを返します。
     */
    static JSONArray fetchAndStoreMessages(Context context) {
        try {
            // A null list is returned as is, without touching the database or the received flag.
            // Any exception while fetching, parsing or storing makes the method return null, even
            // if some rows were already inserted.
            JSONArray infoArray = ApiClient.getInfoList(context);
            if (null != infoArray) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                // The cast assumes the locale's date format object is a SimpleDateFormat, whose
                // pattern is then replaced. Server times are read as Tokyo time and stored as
                // epoch milliseconds in the sent column.
                final SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
                format.applyPattern("yyyy/MM/dd HH:mm:ss");
                format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
                
                // The array is walked from its last element to its first. One ContentValues object
                // is reused for every row, which is why it is cleared at the end of each pass.
                for (int i = infoArray.length() - 1; i >= 0; i--) {
                    JSONObject info = infoArray.getJSONObject(i);
                    // getString throws for a missing required key, which aborts the whole fetch;
                    // url and category use optString and become empty strings when absent.
                    values.put("_id", info.getString("id"));
                    values.put("type", info.getString("type"));
                    values.put("test", info.getString("test"));
                    values.put("shop", info.getString("shop"));
                    values.put("icon", info.getString("icon"));
                    values.put("title", info.getString("title"));
                    values.put("content_type", info.getString("content-type"));
                    values.put("content", info.getString("content"));
                    values.put("url", info.optString("url"));
                    values.put("sent", format.parse(info.getString("time")).getTime());
                    values.put("category", info.optString("category"));

                    // レコードが存在しない場合のみ未読として登録
                    String where = BaseColumns._ID + " = ?";
                    String[] whereArgs = { info.getString("id") };
                    Cursor cursor = context.getContentResolver().query(
                            Popinfo.MessageColumns.buildMessagesUri(context), null, where, whereArgs, null);
                    // Only IDs not yet in the provider are inserted, marked unread. An existing
                    // message keeps its stored fields and read state, since no update is issued.
                    if (! cursor.moveToFirst()) {
                        values.put("read", 0);
                        contentResolver.insert(Popinfo.MessageColumns.
                                buildMessagesUri(context), values);
                    }
                    cursor.close();

                    values.clear();
                }

                // Old messages are pruned after the inserts, and the received flag is set only
                // when a list came back.
                PopinfoMessageProvider.deleteOldMessages(context);

                Preferences.setMessagesReceived(context, true);
            }
            return infoArray;
        } catch (Exception e) {
            return null;
        }
        
    }

    /**
     * Wi-Fi情報送信アラームを登録します。
     */
    static void scheduleWifiListAlarm(Context context, long triger) {
        scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.WIFI_LIST_ALARM", triger,
                      Preferences.getWifiListIntervalMillis(context));
        if (triger >= 0) {
            Preferences.setWifiListAlarmTime(context, triger);
        }
    }

    /**
     * 指定したURLからアイコンをキャッシュにローカルファイルとしてダウンロード・保存します。
     */
    static synchronized boolean downloadIconToCache(Context context,
            String iconUrl) {

        // URLからローカルのファイルを取得
        // ただし、ファイル名に使えない"/"などの文字は
        // "_"に置き換えられる
        File file = context.getFileStreamPath(PopinfoHelper.
                sanitizeFileName(iconUrl));

        // ファイルが存在する場合は処理をしない(重複でのDLを回避)
        if (file.exists()) {
            // An existing file counts as success without its contents being checked, so repeated
            // or concurrent requests for the same URL skip the download. The method is
            // synchronized on the class, so only one download runs at a time.
            return true;
        }

        boolean result = false;

        InputStream input = null;
        OutputStream output = null;
        // アイコンをダウンロードしてキャッシュファイルに保存
        try {
            // Any failure while opening or copying makes the result false and deletes what was
            // written, so no partial icon passes the exists check. Both streams are still closed
            // in the finally block.
            input = (InputStream) new URL(iconUrl).getContent();
            output = context.openFileOutput(
                    PopinfoHelper.sanitizeFileName(iconUrl),
                    Context.MODE_PRIVATE);
            // The body is copied in 4096-byte chunks until read returns -1, and result becomes
            // true only after the whole stream is written.
            final byte[] buffer = new byte[4096];
            while (true) {
                final int readCount = input.read(buffer);
                if (-1 == readCount) {
                    break;
                }
                output.write(buffer, 0, readCount);
            }
            result = true;
        } catch (Exception e) {
            result = false;
            file.delete();
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Do Nothing
                }
            }

            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Do Nothing
                }
            }
        }
        return result;
    }

    /**
     * 毎日の定期イベント用アラームを設定
     */
    static void scheduleDailyAlarm(Context context) {
        // now is on the elapsed-realtime clock that scheduleAlarm uses, while the day arithmetic
        // below uses wall-clock Tokyo time; only a duration is ever added to now to join the two.
        final long now = SystemClock.elapsedRealtime();
        try {
            Calendar calen = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            int year = calen.get(Calendar.YEAR);
            int month = calen.get(Calendar.MONTH) + 1;
            int day = calen.get(Calendar.DATE);

            // The date is rebuilt from Tokyo calendar fields and parsed in Tokyo time to get the
            // epoch millisecond of today's Tokyo midnight. currentTime is then the milliseconds
            // elapsed since that midnight.
            final String todayText = String.format("%s/%s/%s", year, month, day);
            
            //時間無しの日付のみ
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            final long midnight = format.parse(todayText).getTime();
            
            final Date dateNow = new Date();
            //現在時間-本日日付のUNIXタイムでの差=現在の時間
            final long currentTime = dateNow.getTime() - midnight;
            long triger;
            
            String adId = Preferences.getOptionalString(context,
                    "popinfo_id");
            // Without a stored popinfo_id, the offset into the day is random in [0, 86400000) ms,
            // seeded with the current time.
            if (null == adId) {
                // IDなし（退避用）
                triger = (long) (new Random(System.currentTimeMillis()).
                        nextFloat() * (3600 * 24 * 1000));
            } else {
                // 7桁分切り出し
                final int endOfAdId = adId.length();
                // The last 7 hex digits, 0 to 0xFFFFFFF, are scaled linearly onto one day in
                // milliseconds. For an ID ending in 8000000 (134217728), 134217728 * 86400000 /
                // 268435455 gives 43200000, so the alarm falls at about 12:00 Tokyo time, and the
                // product stays well inside long range. An ID of 7 characters or fewer gives
                // offset 0, which is midnight.
                final int beginOfAdId = adId.length() - 7;
                if (adId.length() > 7) {
                    // 16進7桁の値を1日(ミリ秒)の範囲に換算
                    triger = Long.parseLong(adId.substring(beginOfAdId, endOfAdId),
                            16) * 3600 * 24 * 1000 / 0xFFFFFFF;
                } else {
                    triger = 0;
                }
            }

            long timeUntilAlarm;
            // If today's offset is still ahead, the wait is the offset minus currentTime. With an
            // offset of 12:00 and a currentTime of 09:00, the alarm fires 3 hours after now.
            if (triger > currentTime) {
                // 今日の現在時刻を過ぎていない予定時刻を設定
                timeUntilAlarm = triger - currentTime;
                triger = now + timeUntilAlarm;
            } else {
                // 過ぎている場合は次の日の同じ時刻を設定
                calen.add(Calendar.DATE, 1);
                year = calen.get(Calendar.YEAR);
                month = calen.get(Calendar.MONTH) + 1;
                day = calen.get(Calendar.DATE);
                final String nextDayText = String.format("%s/%s/%s", year, month, day);
                //今日の日時との差を算出
                timeUntilAlarm = format.parse(nextDayText).getTime() - dateNow.getTime();
                //今日の現在時刻からtrigerで算出された分を足す
                timeUntilAlarm += triger;
                triger = now + timeUntilAlarm;
            }

            // The daily repeat interval is 86400000 ms, built step by step in a long.
            long interval = 3600;
            interval *= 24; // 24時間
            interval *= 1000; // ミリ秒に
            scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.DAILY_ALARM",
                    triger, interval);
            String.format("triger=%f分後 interval=%d",
                    timeUntilAlarm / 1000 / 60.0f, interval / 1000 / 60 / 60);
        } catch (ParseException e) {
            // A parse failure only prints the stack trace, so in that case no daily alarm is set
            // or cancelled.
            e.printStackTrace();
        }
    }
}
