/*
 * Groups static helpers shared across the app. One helper opens or closes an error screen when the
 * network state changes. The push helpers drop pushes already seen, show new ones as a dialog or a
 * status-bar notification, and start background threads to send arrive and open reports. The email
 * and password checks show a message dialog and return false on the first failure. State is held
 * in public static flags and in one static database helper, which each push method reassigns from
 * the given context. Date helpers convert between the yyyy/MM/dd HH:mm:ss pattern in the default
 * locale and epoch time.
 */
package jp.talsafen.famimawifi.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.insights.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.SendArriveThread;
import jp.talsafen.famimawifi.common.SendOpenThread;
import jp.talsafen.famimawifi.ui.BaseActivity;
import jp.talsafen.famimawifi.ui.NotificationDialogActivity;
import jp.talsafen.famimawifi.ui.PushDetailActivity;
import jp.talsafen.famimawifi.ui.UnableConnectionActivity;
import jp.talsafen.famimawifi.view.MessageDialog;

public class BusinessUtil {

    private static String TAG = "BusinessUtil";
    /**
     * True while the no-connection screen is taken to be open; checkNetWorkIsPageShow flips it so
     * that screen is started or finished once per change of network state, not on every call.
     */
    public static boolean unableConPageShowFlag = false;
    /**
     * Reassigned on every call of the push methods below, so it holds the helper built from the
     * latest context passed in.
     */
    private static FamiMaSQLiteDataBaseHelper famiMaSQLiteDataBaseHelper;
    public static boolean isLogin = false;
    public static boolean isUpdateCampaign = false;
    public static boolean isUpdateVersion = false;
    /**
     * Read by FmFragmentUtil.showWelcomeFragment, which skips adding the welcome screen while this
     * is true.
     */
    public static boolean isWelcomeShowFlag = false;

    /*
    *画面エラーをチェックロジック
    * */
    public static void checkNetWorkIsPageShow(Context context) {
        // Acts only when the app is in the foreground; otherwise nothing is started or finished
        // and the flag keeps its value.
        if (SystemUtil.isTopApplication(context)) {
            Log.i(TAG, "アプリがフロントの実行状態");
            boolean checkNet = SystemUtil.checkNet(context);
            if (checkNet && unableConPageShowFlag) {
                Log.i(TAG, "電波状況が良いため、エラーページを表示しない");
                unableConPageShowFlag = false;
                // The flag being true is taken to mean the error activity is up and has set its
                // static instance, which is finished here.
                UnableConnectionActivity.instance.finish();
            } else if (!checkNet && !unableConPageShowFlag) {
                Log.i(TAG, "電波状況が悪いため、エラーページを表示する");
                unableConPageShowFlag = true;
                // NEW_TASK lets the start work from a context that is not an activity.
                Intent in = new Intent(context, UnableConnectionActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
            }
        }
    }

    /**
     * Copies the stream into the file in 5120-byte chunks. The finally block closes the given
     * input stream and the file streams even when a read or write throws, so the caller cannot
     * reuse the input stream afterwards.
     */
    public static void copyFile(InputStream in, File dst) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in);
        FileOutputStream out = new FileOutputStream(dst);
        BufferedOutputStream bout = new BufferedOutputStream(out);
        byte[] buf = new byte[1024 * 5];
        int len;
        try {
            while ((len = bin.read(buf)) != -1) {
                bout.write(buf, 0, len);
            }
            bout.flush();
        } finally {
            bin.close();
            bout.close();
            out.close();
            in.close();
        }
    }

    /**
     * Uses the same pattern as unix2Timestamp, so its output can be read back by timestamp2Unix.
     */
    public static String getLatestTime() {
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        java.util.Date date = new java.util.Date(System.currentTimeMillis());
        String latestTime = sFormat.format(date);
        return latestTime;
    }

    /**
     * Returns, in input order, the pushes whose notification id has no history row in the
     * database; an empty input gives an empty list, and the input list is not changed.
     */
    public static List<PushInfo> getNewPush(FamiMaSQLiteDataBaseHelper famiMaSQLiteDataBaseHelper, List<PushInfo> list) {
        List<PushInfo> arrayList = new ArrayList<PushInfo>();
        PushInfo p = new PushInfo();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            p = list.get(i);
            if (!famiMaSQLiteDataBaseHelper.isPushHistoryExsit(p.getNotification_id())) {
                arrayList.add(p);
            }
        }

        return arrayList;
    }

    /**
     * プッシュのメッセージをスタータスバーに
     *
     * @param context
     * @param pushMessage
     */
    public static void generateNotification(Context context, PushInfo pushMessage) {
        // The counter is raised on every call, before the branch. It serves as both the
        // PendingIntent request code and the notification id, so each status-bar notification and
        // its intent stay separate instead of replacing the previous one.
        FMConst.NOTIFICATION_INDEX++;
        Log.i(TAG,"プッシュのインデックス: "+FMConst.NOTIFICATION_INDEX);
        // When a dialog is already up, the push goes to the status bar; otherwise it opens as a
        // dialog activity and sets the flag, so pushes arriving while the flag stays true become
        // notifications.
        if (SystemUtil.hasDialog) {
            final NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(pushMessage.getPush_popup());
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setAutoCancel(true);
            Intent in = new Intent(context, PushDetailActivity.class);
            in.putExtra(FMConst.IN_PUSH_INFO, pushMessage);
            // FLAG_CANCEL_CURRENT drops any earlier intent with the same request code, so the
            // extras carry this push's data.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    FMConst.NOTIFICATION_INDEX,
                    in,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(FMConst.NOTIFICATION_INDEX, builder.build());
        } else {
            Intent in = new Intent(context, NotificationDialogActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With NEW_TASK, MULTIPLE_TASK lets the dialog start in its own task from a
            // non-activity context, and EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
            in.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            in.putExtra(FMConst.IN_PUSH_INFO,pushMessage);
            context.startActivity(in);
            SystemUtil.hasDialog = true;
        }
    }

    /**
     * プッシュの「既読」をステータスに送り　
     * pushの確認結果をDBに保存する
     *
     * @param pushMessage
     */
    public static void updateStatusForOpen(Context context, PushInfo pushMessage) {
        // Writes the NOT_ARRIVE status row for this id first, then starts the open-report thread
        // only when the database does not yet mark the push opened; that thread runs on after this
        // method returns.
        famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);
        String status = FMConst.NOT_ARRIVE;
        String notificaton_id = pushMessage.getNotification_id();
        //ステータンストのアップデート
        famiMaSQLiteDataBaseHelper.insertPushStatus(status, notificaton_id, null);
        if (!famiMaSQLiteDataBaseHelper.isOpened(pushMessage.getNotification_id())) {
            new Thread(new SendOpenThread(context, pushMessage)).start();
        }
    }

    /**
     * プッシュの「到着」する
     * PUSHの到着を送る
     *
     * @param context
     * @param pushMessage
     */
    public static void updateStatusForArrive(Context context, PushInfo pushMessage) {
        // Same steps as updateStatusForOpen, but the check is isArrive and the thread started is
        // the arrive report.
        famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);
        String status = FMConst.NOT_ARRIVE;
        String notificaton_id = pushMessage.getNotification_id();
        //ステータンストのアップデート
        famiMaSQLiteDataBaseHelper.insertPushStatus(status, notificaton_id, null);
        if (!famiMaSQLiteDataBaseHelper.isArrive(notificaton_id)) {
            new Thread(new SendArriveThread(context, pushMessage)).start();
        }
    }

    /**
     * unix時間をタイムスタンプに変換
     *
     * @param unix
     */
    public static String unix2Timestamp(String unix) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        //10桁のunix対応
        Long results_unix_long = Long.parseLong((unix).substring(0, 10)) * 1000;
        String timestamp_now = format.format(new java.util.Date(results_unix_long));
        return timestamp_now;
    }

    /**
     * Parses the shared pattern back to epoch milliseconds; on a ParseException it prints the
     * trace and returns 0, so 0 also stands for a string that did not parse.
     */
    public static long timestamp2Unix(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        long  unix = 0;
        try {
            unix = format.parse(timestamp).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return unix;
    }

    /**
     * メールアドレスのチェック
     */
    public static boolean checkEmail(Context context,String email) {
        // Checks run in order: empty, ServerUtil.isUseDoubleBytes, then
        // ServerUtil.checkEmailAddress; only the first failing check shows its message.
        if(StringUtil.isNullOrEmpty(email)) {
            new MessageDialog(context,context.getResources().getString(R.string.MSG_W_005)).show();
            return false;
        }else if(ServerUtil.isUseDoubleBytes(email)) {
            new MessageDialog(context,context.getResources().getString(R.string.MSG_I_011)).show();
            return false;
        }else if(!ServerUtil.checkEmailAddress(email)) {
            new MessageDialog(context,context.getResources().getString(R.string.MSG_W_009)).show();
            return false;
        }
        return true;
    }

    /**
     * Pops until the back stack count reaches target; for example, 5 entries and target 2 pop
     * three times, and a target at or above the count pops nothing. The count is lowered locally
     * because FragmentManager.popBackStack is asynchronous, so re-reading the count in the loop
     * would not yet show the pops. The context must be a BaseActivity or the cast throws.
     */
    public static void popBackStack(int target,Context context) {
        BaseActivity baseActivity = (BaseActivity) context;
        int curPops = baseActivity.fm.getBackStackEntryCount();
        while(curPops > target) {
            baseActivity.fm.popBackStack();
            curPops--;
        }
    }

    /**
     * パスワードをチェック
     */
    public static boolean checkPassword(Context context , String password ,String printTitle) {
        // The title is put in front of each message so one check can serve several password
        // fields. A password passes only with 6 to 12 characters, all ASCII letters or digits:
        // abc123 passes, while abc12 and abc_123 fail.
        if(StringUtil.isNullOrEmpty(password)) {
            new MessageDialog(context,printTitle + context.getResources().getString(R.string.check_password_necessary)).show();
            return false;
        }else if(password.length() < 6 || password.length() > 12) {
            new MessageDialog(context,printTitle + context.getResources().getString(R.string.check_password_format)).show();
            return false;
        }else if(!alpCheck(password)) {
            new MessageDialog(context,printTitle + context.getResources().getString(R.string.check_password_format)).show();
            return false;
        }
        return true;
    }

    /**
     * 一致するチェック
     */
    public static boolean checkConfirmEmail(Context context, String email,String confirmEmail) {
        // The comparison is exact and case-sensitive, and a null email throws instead of failing
        // the check.
        if(!email.equals(confirmEmail)) {
            new MessageDialog(context,context.getResources().getString(R.string.MSG_W_010)).show();
            return false;
        }
        return true;
    }

    /**
     * 一致するチェック
     */
    public static boolean checkConfirmPasswordForPasswordChange(Context context, String password,String confirmPassword) {
        // Exact, case-sensitive comparison; a null password throws instead of failing the check.
        if(!password.equals(confirmPassword)) {
            new MessageDialog(context,context.getResources().getString(R.string.MSG_W_022)).show();
            return false;
        }
        return true;
    }

    //傳入參數是否都是字母或數位
    public static boolean alpCheck(String text){

        // Accepts only ASCII A-Z, a-z and 0-9, so full-width or accented characters fail; an empty
        // string returns true because the loop never runs.
        for(int i=0;i<text.length();i++){
            char c = text.charAt(i);
            if ((c<='Z' && c>='A') || (c<='z' && c>='a') || (c<='9' && c>='0')) {
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized on the class, as insertPushNotification is, so these two database calls never
     * run at the same time; returns true only when no row exists for this id.
     */
    public static synchronized boolean isShowNotification(Context context, String notificationID){
        famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);
        if(famiMaSQLiteDataBaseHelper.selectPushNotificationCount(notificationID) > 0){
            return false;
        }else{
            return true;
        }
    }

    public synchronized static void insertPushNotification(Context context, PushInfo pushMessage){
        famiMaSQLiteDataBaseHelper = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);
        famiMaSQLiteDataBaseHelper.insertPushNotification(pushMessage);
    }

    /**
     * Weights the first three dot-separated parts by 100, 10 and 1, so 2.1.5 gives 215. Fewer than
     * three parts throws ArrayIndexOutOfBoundsException, and any further parts are ignored.
     */
    public static int getVersionNum(String version) {
        String[] strNum = version.split("\\.");
        int versionNum = 0;
        versionNum = Integer.valueOf(strNum[0]) * 100
                + Integer.valueOf(strNum[1]) * 10
                + Integer.valueOf(strNum[2]);

        return versionNum;
    }

}
