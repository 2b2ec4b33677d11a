/*
 * Creates and writes the push notification table: one row per inserted notification ID, with two
 * optional text columns and an update time. insertPushNotification adds a row from a PushInfo
 * bean, and selectCountNotificationId reports how many rows carry a given ID. Together they let a
 * caller check whether an ID was already recorded before inserting it. Both need tableOnCreate to
 * have run on the same database first.
 */
package jp.talsafen.famimawifi.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import jp.talsafen.famimawifi.bean.PushInfo;

/**
 * プッシュ通知管理のテーブル構造<br/>
 *
 */
public class PushNotificationTableHelper {

    public static final String TABLE_NAME = "push_notification_list";

    // データベースのID
    public static final String KEY_ID = "_id";

    // プッシュの通知ID
    public static final String KEY_NOTIFICATION_ID = "notification_id";

    public static final String KEY_OPTION_01 = "option_01";

    public static final String KEY_OPTION_02 = "option_02";

    // アップデート時間
    public static final String KEY_UPDATE_TIME = "update_time";

    // log
    private static String TAG = "PushNotificationTableHelper";

    /**
     * テーブル作成<br>
     * テーブル構造は:<br>
     * {  push_notification_list(
     * 					_id INTEGER PRIMARY KEY AUTOINCREMENT,
     * 					notification_id VARCHAR(20) NOT NULL,
     * 					option_01 VARCHAR(20),
     * 					option_02 VARCHAR(20),
     * 					update_time timestamp
     * 					)
     * }
     *
     * @param db the DB
     */
    protected static void tableOnCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(");
        sb.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // There is no UNIQUE constraint, so the same ID can be stored more than once;
        // selectCountNotificationId then reports the number of copies.
        sb.append(KEY_NOTIFICATION_ID).append(" VARCHAR(20) NOT NULL,");
        sb.append(KEY_OPTION_01).append(" VARCHAR(20),");
        sb.append(KEY_OPTION_02).append(" VARCHAR(20),");
        sb.append(KEY_UPDATE_TIME).append(" timestamp)");
        db.execSQL(sb.toString());
    }

    /**
     * プッシュ通知を追加する。
     *
     * @param db the DB
     * @param pushInfo プッシュ情報
     */
    protected static void insertPushNotification(SQLiteDatabase db, PushInfo pushInfo) {
        // プッシュ通知に追加
        StringBuilder sb = new StringBuilder();
        // table
        sb.append("INSERT ").append("INTO ").append(TABLE_NAME).append("(");
        // column
        sb.append(KEY_NOTIFICATION_ID).append(",");
        sb.append(KEY_OPTION_01).append(",");
        sb.append(KEY_OPTION_02).append(",");
        sb.append(KEY_UPDATE_TIME).append(")");
        // value
        sb.append(" VALUES (");
        // Four placeholders for the four listed columns, in the same order as the Object array
        // below; _id is filled by AUTOINCREMENT.
        sb.append("?,?,?,?)");
        db.execSQL(sb.toString(), new Object[]{pushInfo.getNotification_id(),
                pushInfo.getOption_01(), pushInfo.getOption_02(), pushInfo.getUpdate_time()});

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushNotification()メソッド完了");
    }

    /**
     *
     * 通知情報数
     *
     * @param db the DB
     * @param notificationId the notification_id
     * @return 合計
     */
    protected static int selectCountNotificationId(SQLiteDatabase db, String notificationId) {
        StringBuilder sb = new StringBuilder();
        // count returns a single row holding 0 when the ID has no rows. The value is read by index
        // 0, so the num alias is not used.
        sb.append("SELECT ").append("count(" + KEY_NOTIFICATION_ID + ")")
                .append(" as num FROM ").append(TABLE_NAME);
        sb.append(" WHERE ").append(KEY_NOTIFICATION_ID + "=?");
        final Cursor cursor = db.rawQuery(sb.toString(), new String[]{notificationId});
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectByNotificationId()メソッド完了");
        return count;
    }
}
