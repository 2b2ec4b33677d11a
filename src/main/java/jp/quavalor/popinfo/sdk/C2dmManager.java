/*
 * Handles C2DM push for this app. It checks whether the registration service is installed, sends
 * register and unregister requests to it, and processes incoming push intents. handleC2dmMessage
 * runs a fixed sequence: normalise line breaks in the extras, record a receive event, stop if push
 * is disabled, handle the magic message, refresh the message list, drop duplicate message IDs and
 * update widgets. Unless the message is silent, it then shows a popup and a status bar
 * notification and tells the app callback. Availability is saved through Preferences and read back
 * under popinfo_c2dm_available.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * C2DMの各種処理を行うクラスです。
 */
final class C2dmManager {

    /**
     * Builds the same kind of REGISTER intent that registerC2dm sends and asks the package manager
     * whether any service resolves it. The answer is stored before it is returned, so each call
     * also refreshes the saved flag.
     */
    static boolean isC2dmAvailable(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        // The app extra, a broadcast PendingIntent for an empty Intent, is how the C2DM service
        // identifies the requesting package.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
                new Intent(), 0));
        intent.putExtra("sender",
                MetaDataReader.getString(context, "POPINFO_SENDER_ID"));

        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        boolean available = (services != null && services.size() > 0);
        Preferences.setC2dmAvailable(context, available);
        return available;
    }

    static void registerC2dm(Context context) {
        PopinfoHelper.scheduleAlarm(
                context, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY", -1L, -1L);

        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
                new Intent(), 0));
        intent.putExtra("sender",
                MetaDataReader.getSenderId(context));
        // startService only hands over the request; the registration result arrives later in a
        // separate intent.
        context.startService(intent);
    }

    static void unregisterC2dm(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
                new Intent(), 0));
        context.startService(intent);
    }

    static void handleC2dmMessage(Context context, Intent intent) {
        if (Popinfo.isDebugEnabled(context)) {
            Log.i("popinfo", "C2DM message received");
        }

        // 文字列の改行コードをLFに統一
        Bundle extras = intent.getExtras();
        // getExtras returns null for an intent with no extras, which would throw here.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                String fixed = ((String) value).replace("\r\n", "\n");
                // Writing back into the same intent means every later reader sees the normalised
                // text, including the copies passed to the widget service, the popup and the
                // callback.
                intent.putExtra(key, fixed);
            }
        }

        String messageId = intent.getStringExtra("id");

        // プッシュメッセージの受信イベント(_receive)を記録する。
        EventTracker.recordEvent(context, "_receive", messageId);

        // The receive event is recorded before this check, so messages that arrive while push is
        // disabled are still counted.
        if (!Preferences.getBoolean(context, "popinfo_enabled")) {
            // 受信を行わない場合は何もしない
            return;
        }

        // magic指定のメッセージの場合
        if ("TILTOWAITO".equals(intent.getStringExtra("magic"))) {
            // A message with this magic value marks C2DM unavailable, calls scheduleInfoAlarm with
            // 0 and stops, so nothing is shown.
            Preferences.setC2dmAvailable(context, false);
            PopinfoHelper.scheduleInfoAlarm(context, 0);
            return;
        }

        // The list screen is told to refresh only when C2DM is marked available; setPackage limits
        // the broadcast to receivers in this app.
        if (Preferences.getBoolean(context, "popinfo_c2dm_available")) {
            Preferences.setMessagesReceived(context, false);

            // お知らせ画面のActivityにイベントを送る
            Intent msgIntent = new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST");
            msgIntent.setPackage(context.getPackageName());
            context.sendBroadcast(msgIntent);
        }

        // 重複チェック
        final int LIMIT_LENGTH = 1024;
        // Holds tab-wrapped IDs, newest first, starting from a lone tab. For example, after IDs 7
        // and then 9 it reads tab 9 tab 7 tab, and a search for tab 7 tab finds the duplicate.
        String recentMessages = Preferences.getString(context,
                "popinfo_recent_messages", "\t");
        // A null ID is joined as the text null, so after the first message without an ID, later
        // ones are treated as duplicates.
        if (recentMessages.indexOf("\t" + messageId + "\t") >= 0) {
            // 重複している場合。
            return;
        } else {
            recentMessages = "\t" + messageId + recentMessages;
            // Cutting to the first 1024 characters drops the oldest IDs; the cut can split an ID,
            // leaving a fragment that matches nothing.
            if (recentMessages.length() > LIMIT_LENGTH) {
                // 上限は1024文字。
                recentMessages = recentMessages.substring(0, LIMIT_LENGTH);
            }
            Preferences.putString(context, "popinfo_recent_messages",
                    recentMessages);
        }

        // ウィジットの更新があれば実施
        Intent serviceIntent = new Intent(context, PopinfoService.class);
        // The widget update also runs for silent messages, because the silent check comes after
        // it.
        serviceIntent.setAction("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
        serviceIntent.putExtras(intent.getExtras());
        context.startService(serviceIntent);

        // サイレントプッシュの場合はこれ以降の処理を実施しない
        String silent = intent.getStringExtra("silent");
        // Any silent extra, even an empty one, suppresses the popup, notification, _popup event
        // and callback.
        if (silent != null) {
            return;
        }

        // ポップアップを出す場合
        if (Preferences.getBoolean(context, "popinfo_popup_enabled")) {
            Intent popupIntent = new Intent(context, PopinfoPopup.class);
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.putExtras(intent.getExtras());
            context.startActivity(popupIntent);
        }
        // The message extra is decoded by PopinfoHelper.decodeBase64String and used as both the
        // ticker and the notification body.
        String messageText = PopinfoHelper.decodeBase64String(intent.getStringExtra("message"));

        // ステータスバーに通知を表示
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification;
        // With notifications disabled, a Notification with icon 0 and no text is still built and
        // posted, carrying only the sound and vibration settings below.
        if (Preferences.getBoolean(context, "popinfo_notification_enabled")) {
            int icon = PopinfoHelper.getResourceId(
                    context, "popinfo_notification_icon", "drawable");
            // getResourceId gives 0 for a missing drawable, in which case the application's own
            // icon is used.
            if (icon == 0) {
                icon = context.getApplicationInfo().icon;
            }
            notification = new Notification(icon, messageText, System.currentTimeMillis());

            // バッジが送られていれば表示
            String badge = intent.getStringExtra("badge");
            // Badges containing any non-digit character, including a minus sign, are rejected
            // before parsing.
            if (badge != null && TextUtils.isDigitsOnly(badge)) {
                try {
                    notification.number = Integer.parseInt(badge);
                } catch (NumberFormatException e) {
                    // An empty badge or one too large for an int shows no number.
                }
            }
        } else {
            notification = new Notification(0, null, System.currentTimeMillis());
        }

        // 音を鳴らす
        if (Preferences.getBoolean(context, "popinfo_sound_enabled")) {
            int alarm = PopinfoHelper.getResourceId(
                    context, "popinfo_alarm", "raw");
            // The sound is addressed by its numeric resource ID under this package name.
            notification.sound = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + alarm);
        }

        // バイブレーション
        if (Preferences.getBoolean(context, "popinfo_vibration_enabled")) {
            int patternId = PopinfoHelper.getResourceId(
                    context, "popinfo_vibration_pattern", "array");
            // The integer array is widened to long because Notification.vibrate takes a long array
            // of alternating off and on durations in milliseconds.
            int[] pattern = context.getResources().getIntArray(patternId);
            long[] newPattern = new long[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                newPattern[i] = pattern[i];
            }
            notification.vibrate = newPattern;
        }

        // ステータスバーのイベント発行先をPopinfoServiceに
        Class messageActivityClass = CallbackDispatcher.getMessageActivityClass(context);
        Intent activityIntent = new Intent(context, messageActivityClass);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("id", messageId);
        activityIntent.putExtra("src", "_notification");

        // A tap is sent to PopinfoService with the Activity intent nested inside it, not straight
        // to the Activity.
        Intent serviceActivityIntent = new Intent(context, PopinfoService.class);
        serviceActivityIntent.setAction("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
        serviceActivityIntent.addCategory("_notification");
        serviceActivityIntent.putExtra("activity", activityIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so it carries only the latest message's ID.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, serviceActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(
                context, PopinfoHelper.getAppName(context), messageText, pendingIntent);

        // 通知をキャンセル
        notificationManager.cancelAll();

        // Because this app's notifications were all cancelled just before and ID 0 is always used,
        // at most one of its notifications is shown at a time.
        notificationManager.notify(0, notification);

        // ポップアップイベント発行
        EventTracker.recordEvent(context, "_popup", messageId);

        // The callback receives the intent with its normalised extras.
        CallbackDispatcher.notifyPushMessageReceived(context, intent);
    }
}
