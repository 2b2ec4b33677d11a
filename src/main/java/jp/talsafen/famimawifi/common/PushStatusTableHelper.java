/*
 * Records, for each notification ID, whether a push was shown in the history screen (arrive_flag)
 * and opened toward the map screen (opened_flag), together with a Wi-Fi BSSID. insert creates a
 * row holding the arrive flag and BSSID. The two update methods change one flag and stamp the
 * current time. The readers return the BSSID, whether a row exists, and the two flags. Every
 * statement selects rows by notification ID, and the readers look only at the first matching row.
 */
package jp.talsafen.famimawifi.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import jp.talsafen.famimawifi.util.BusinessUtil;

/**
 * プッシュ状態管理のテーブル構造<br/>
 * プッシュを受信して、表示されたり、開けられたりするのはプッシュのステータス状態を記録します。<br/>
 * ●表示された・・・プッシュ履歴画面が表示された時<br/>
 * ●開けられた・・・地図画面を表示分岐した時<br/>
 *
 */
public class PushStatusTableHelper {

	public static final String TABLE_PUSH_STATUS = "push_status_list";

	// データベースのID
	public static final String KEY_ID = "_id";

	// プッシュの通知ID
	public static final String KEY_NOTIFICATION_ID = "notification_id";
	// BSSID
	public static final String KEY_WIFI_BSSID = "wifi_bssid";
	// 表示されたフラグ
	public static final String KEY_ARRIVE_FLAG = "arrive_flag";
	// 開けられたフラク
	public static final String KEY_OPENED_FLAG = "opened_flag";
	// アップデート時間
	public static final String KEY_UPDATE_TIME = "update_time";

	private static String TAG = "PushStatusTableHelper";

	/**
	 * テーブル作成<br>
	 * テーブル構造は:<br>
	 * {  push_status_list(
	 * 					_id INTEGER PRIMARY KEY AUTOINCREMENT,
	 * 					notification_id VARCHAR(20) NOT NULL,
	 * 					wifi_bssid VARCHAR(20) ,
	 * 					arrive_flag char(1) NOT NULL,
	 * 					opened_flag char(1) NOT NULL DEFAULT '0',
	 * 					update_time timestamp NOT NULL
	 * 					)
	 * }
	 *
	 * @param db the DB
	 */
	protected static void tableOnCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_PUSH_STATUS)
				.append("(");
		sb.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(KEY_NOTIFICATION_ID).append(" VARCHAR(20) NOT NULL,");
		sb.append(KEY_WIFI_BSSID).append(" VARCHAR(20) ,");
		// arrive_flag has no default, so insert must supply it; opened_flag defaults to '0', so
		// new rows read as unopened.
		sb.append(KEY_ARRIVE_FLAG).append(" char(1) NOT NULL,");
		sb.append(KEY_OPENED_FLAG).append(" char(1) NOT NULL DEFAULT '0',");
		sb.append(KEY_UPDATE_TIME).append(" timestamp NOT NULL)");
		db.execSQL(sb.toString());
	}

	/**
	 * 表示フラグ(プッシュ履歴画面が表示された時) & 開けられたフラク（地図画面を表示分岐した時）
	 * 
	 * @param db
	 * @param flag
	 * @param notificationId
	 * @param wifiBssId
	 */
	protected static void insert(SQLiteDatabase db, String flag,
			String notificationId, String wifiBssId) {
		// 表示フラグ（表示された時）
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT ").append("INTO ").append(TABLE_PUSH_STATUS)
				.append("(");
		sb.append(KEY_NOTIFICATION_ID).append(",");
		// opened_flag is omitted and starts as '0'. update_time is set to the current time rather
		// than passed in.
		sb.append(KEY_ARRIVE_FLAG).append(",");
		sb.append(KEY_WIFI_BSSID).append(",");
		sb.append(KEY_UPDATE_TIME).append(")");
		sb.append(" VALUES (");
		sb.append("?,?,?,?)");
		db.execSQL(
				sb.toString(),
				new Object[] { notificationId, flag, wifiBssId,
						BusinessUtil.getLatestTime() });
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushStatus()メソッド完了");
	}

	/**
	 * 表示フラグ(プッシュ履歴画面が表示された時) & 開けられたフラク（地図画面を表示分岐した時）
	 * 
	 * @param db
	 * @param flag
	 * @param notificationId
	 */
	protected static void updateArriveFlag(SQLiteDatabase db, String flag,
			String notificationId) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(TABLE_PUSH_STATUS).append(" SET ");
		// Updates every row with this ID and inserts nothing when none exists, so insert must have
		// created the row first.
		sb.append(KEY_ARRIVE_FLAG).append("=?,");
		sb.append(KEY_UPDATE_TIME).append("=?");
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID).append("=?");
		db.execSQL(sb.toString(),
				new Object[] { flag, BusinessUtil.getLatestTime(),
						notificationId });
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushStatusByArriveFlag()メソッド完了");
	}

	/**
	 * 表示フラグ(プッシュ開けられたフラク（地図画面を表示分岐した時）
	 * 
	 * @param db
	 * @param flag
	 * @param notificationId
	 */
	protected static void updateOpenedFlag(SQLiteDatabase db, String flag,
			String notificationId) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(TABLE_PUSH_STATUS).append(" SET ");
		// Same pattern for opened_flag; isOpened treats only the string "1" as opened.
		sb.append(KEY_OPENED_FLAG).append("=?,");
		sb.append(KEY_UPDATE_TIME).append("=?");
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID).append("=?");
		db.execSQL(sb.toString(),
				new Object[] { flag, BusinessUtil.getLatestTime(),
						notificationId });
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushStatusByOpenedFlag()メソッド完了");
	}

	/**
	 * プッシュ状態テーブルにBssIdを取に行く
	 * 
	 * @param db
	 * @param notification_id
	 * @return
	 */
	protected static String getBssId(SQLiteDatabase db, String notification_id) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(KEY_WIFI_BSSID);
		sb.append(" FROM ").append(TABLE_PUSH_STATUS);
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID + "=?");
		Cursor cursor = db.rawQuery(sb.toString(),
				new String[] { notification_id });
		// Returns "" when no row matches. If a matching row holds a NULL BSSID, getString returns
		// null instead.
		String bssId = "";
		if (cursor.moveToNext()) {
			bssId = cursor.getString(0);
		}
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper getPushStatusBssId()メソッド完了");
		return bssId;
	}

	/**
	 * プッシュ通知状態は存在しているかどうか
	 * 
	 * @param db
	 * @param notification_id
	 * @return
	 */
	protected static boolean isExsit(SQLiteDatabase db, String notification_id) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(KEY_ID);
		sb.append(" FROM ").append(TABLE_PUSH_STATUS).append(" WHERE ")
				.append(KEY_NOTIFICATION_ID + "=?");
		Cursor cursor = db.rawQuery(sb.toString(),
				new String[] { notification_id });
		// True when at least one row matches, unlike PushHistoryTableHelper.isExsit, which needs
		// exactly one.
		boolean flag = cursor.moveToNext();
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper isPushStatusExsit()メソッド完了");
		return flag;
	}

	/**
	 * プッシュが到着されたかどうか問い合わせ
	 * 
	 * @param db
	 * @param notification_id
	 * @return
	 */
	protected static boolean isArrive(SQLiteDatabase db, String notification_id) {
		boolean isArrive = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(KEY_ARRIVE_FLAG);
		sb.append(" FROM ").append(TABLE_PUSH_STATUS);
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID + "=?");
		Cursor cursor = db.rawQuery(sb.toString(),
				new String[] { notification_id });
		// Only the string "1" in the first matching row counts as arrived; any other value, NULL
		// or no row gives false.
		if (cursor.moveToNext()) {
			String arriveFlag = cursor.getString(0);
			if ("1".equals(arriveFlag)) {
				isArrive = true;
			}
		}
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper isArrive()メソッド完了");
		return isArrive;
	}

	/**
	 * プッシュが開けられたどうか問い合わせ
	 * 
	 * @param db
	 * @param notification_id
	 * @return
	 */
	protected static boolean isOpened(SQLiteDatabase db, String notification_id) {
		boolean isOpened = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(KEY_OPENED_FLAG);
		sb.append(" FROM ").append(TABLE_PUSH_STATUS);
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID + "=?");
		Cursor cursor = db.rawQuery(sb.toString(),
				new String[] { notification_id });
		// Same rule as isArrive: only "1" in the first matching row gives true.
		if (cursor.moveToNext()) {
			String openedFlag = cursor.getString(0);
			if ("1".equals(openedFlag)) {
				isOpened = true;
			}
		}
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper isOpened()メソッド完了");
		return isOpened;
	}

}
