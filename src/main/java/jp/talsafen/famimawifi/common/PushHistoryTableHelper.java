/*
 * Builds and runs the SQL for the push history table, which holds one row per received push,
 * matched by notification ID. Callers pass an open SQLiteDatabase and PushInfo beans. insert and
 * update write bean fields, the two flag updaters change one flag plus update_time, and the
 * selects read rows back into beans, count them, test existence or list rows past a retention
 * limit. Every statement is built from the shared column constants, so renaming one changes the
 * schema and all queries together. tableOnCreate must have run before any other method touches the
 * table.
 */
package jp.talsafen.famimawifi.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.util.BusinessUtil;

/**
 * プッシュ履歴管理のテーブル構造<br>
 * プッシュ情報を更新・取得する時に使われます。<br/>
 */
public class PushHistoryTableHelper {

	public static final String TABLE_PUSH_HISTORY = "push_history_list";

	public static final String KEY_ID = "_id";

	// プッシュの通知IDt
	public static final String KEY_NOTIFICATION_ID = "notification_id";
	// プッシュ付加情報コードによりアイコンのコード
	public static final String KEY_PUSH_CONTENT_TYPE = "push_content_type";

	// プッシュポップアップ情報
	public static final String KEY_PUSH_POPUP = "push_popup";

	// プッシュのタイトル
	public static final String KEY_PUSH_TITLE = "push_title";
	// プッシュ
	public static final String KEY_PUSH_COMMON = "push_common";

	// ユニーク情報
	public static final String KEY_PUSH_UNIQUE = "push_unique";

	// 利用開始日時
	public static final String KEY_COUPON_START_DATE = "coupon_start_date";

	// 利用終了日時
	public static final String KEY_COUPON_END_DATE = "coupon_end_date";

	// 表象画像のURL
	public static final String KEY_IMAGE_URL = "image_url";

	// 表示可否条件
	public static final String KEY_VALID_FLAG = "valid_flag";

	// 保存可否フラグ
	public static final String KEY_ATTENTION_FLAG = "attention_flag";

	// 既読フラグ
	public static final String KEY_READ_FLAG = "read_flag";

	// プッシュ時間
	public static final String KEY_PUSH_TIME = "push_time";

	// アップデート時間
	public static final String KEY_UPDATE_TIME = "update_time";

	private static String TAG = "PushHistoryTableHelper";

	/**
	 * テーブル作成<br>
	 * テーブル構造は:<br>
	 * 
	 * <pre>
	 * push_history_list(
	 * _id INTEGER PRIMARY KEY AUTOINCREMENT,
	 * notification_id VARCHAR(20) NOT NULL,
	 * push_content_type char(2) NOT NULL,
	 * push_popup TEXT,
	 * push_title TEXT, 
	 * push_common TEXT, 
	 * push_unique TEXT,
	 * coupon_start_date timestamp, 
	 * coupon_end_date timestamp,
	 * image_url VARCHAR(200), 
	 * valid_flag char(1) NOT NULL,
	 * attention_flag char(1) NOT NULL DEFAULT '0',
	 * read_flag char(1) NOT NULL DEFAULT '0',
	 * push_time timestamp NOT NULL,
	 * update_time timestamp NOT NULL
	 * )
	 * </pre>
	 * 
	 * @param db
	 */
	protected static void tableOnCreate(SQLiteDatabase db) {

		// CREATE TABLE IF NOT EXISTS makes a repeat call a no-op once the table exists.
		StringBuilder sb = new StringBuilder();
		// table
		sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_PUSH_HISTORY)
				.append("(");
		// column
		sb.append(KEY_ID).append(
				" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// The schema does not make notification_id unique; update and the flag updaters match it
		// as a plain equality, so every row with that ID is affected.
		sb.append(KEY_NOTIFICATION_ID).append(" VARCHAR(20) NOT NULL,");
		sb.append(KEY_PUSH_CONTENT_TYPE).append(" char(2) NOT NULL,");
		sb.append(KEY_PUSH_POPUP).append(" TEXT,");
		sb.append(KEY_PUSH_TITLE).append(" TEXT,");
		sb.append(KEY_PUSH_COMMON).append(" TEXT,");
		sb.append(KEY_PUSH_UNIQUE).append(" TEXT,");
		sb.append(KEY_COUPON_START_DATE).append(" timestamp,");
		sb.append(KEY_COUPON_END_DATE).append(" timestamp,");
		sb.append(KEY_IMAGE_URL).append(" VARCHAR(200),");
		sb.append(KEY_VALID_FLAG).append(" char(1) NOT NULL,");
		// The '0' defaults matter because insert never lists attention_flag.
		sb.append(KEY_ATTENTION_FLAG).append(
				" char(1) NOT NULL DEFAULT '0',");
		sb.append(KEY_READ_FLAG).append(" char(1) NOT NULL DEFAULT '0',");
		sb.append(KEY_PUSH_TIME).append(" timestamp NOT NULL,");
		sb.append(KEY_UPDATE_TIME).append(" timestamp NOT NULL)");
		db.execSQL(sb.toString());
	}

	/**
	 * プッシュ追加
	 * 
	 * @param db
	 * @param pushInfo
	 *            プッシュ情報
	 */
	protected static void insert(SQLiteDatabase db, PushInfo pushInfo) {
		// プッシュ履歴に追加
		StringBuilder sb = new StringBuilder();
		// table
		sb.append("INSERT ").append("INTO ").append(TABLE_PUSH_HISTORY)
				.append("(");
		// column
		sb.append(KEY_NOTIFICATION_ID).append(",");
		sb.append(KEY_PUSH_CONTENT_TYPE).append(",");
		sb.append(KEY_PUSH_POPUP).append(",");
		sb.append(KEY_PUSH_TITLE).append(",");
		sb.append(KEY_PUSH_COMMON).append(",");
		sb.append(KEY_PUSH_UNIQUE).append(",");
		sb.append(KEY_COUPON_START_DATE).append(",");
		sb.append(KEY_COUPON_END_DATE).append(",");
		sb.append(KEY_IMAGE_URL).append(",");
		sb.append(KEY_VALID_FLAG).append(",");
		// attention_flag is not in the column list, so new rows take its '0' default; _id is
		// filled by AUTOINCREMENT.
		sb.append(KEY_READ_FLAG).append(",");
		sb.append(KEY_PUSH_TIME).append(",");
		sb.append(KEY_UPDATE_TIME).append(")");
		// value
		sb.append(" VALUES (");
		// Thirteen placeholders, one per listed column. The Object array below must keep exactly
		// this column order or values land in the wrong columns.
		sb.append("?,?,?,?,?,?,?,?,?,?,?,?,?)");
		db.execSQL(sb.toString(), new Object[] { pushInfo.getNotification_id(), pushInfo.getPush_content_type(),	pushInfo.getPush_popup(),
				pushInfo.getPush_title(),pushInfo.getPush_common(), pushInfo.getPush_unique(), pushInfo.getCoupon_start_date(),
				pushInfo.getCoupon_end_date(), pushInfo.getImage_url(), pushInfo.getValid_flag(), pushInfo.getRead_flag(),
				pushInfo.getPush_time(), pushInfo.getUpdate_time() });
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushHistory()メソッド完了");
	}

	/**
	 * プッシュ履歴テーブルでプッシュ情報を更新する
	 * 
	 * @param db
	 * @param pushInfo
	 *            プッシュ情報
	 */
	protected static void update(SQLiteDatabase db, PushInfo pushInfo) {
		// Only title, common text, unique value, coupon dates, image URL, read_flag and
		// update_time are rewritten. Content type, popup, valid flag, attention flag and push_time
		// keep their stored values.
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_PUSH_TITLE, pushInfo.getPush_title());
		contentValues.put(KEY_PUSH_COMMON, pushInfo.getPush_common());
		contentValues.put(KEY_PUSH_UNIQUE, pushInfo.getPush_unique());
		contentValues.put(KEY_COUPON_START_DATE,
				pushInfo.getCoupon_start_date());
		contentValues.put(KEY_COUPON_END_DATE, pushInfo.getCoupon_end_date());
		contentValues.put(KEY_IMAGE_URL, pushInfo.getImage_url());
		contentValues.put(KEY_READ_FLAG, pushInfo.getRead_flag());
		contentValues.put(KEY_UPDATE_TIME, pushInfo.getUpdate_time());
		// No row is inserted when none matches the ID, so the row must already exist.
		db.update(TABLE_PUSH_HISTORY, contentValues, KEY_NOTIFICATION_ID
				+ " = ?", new String[] { pushInfo.getNotification_id() });
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushHistory()メソッド完了");
	}

	/**
	 * プッシュ履歴の有効フラグ有効に更新する
	 * 
	 * @param db
	 * 
	 * @param pushInfo
	 *            プッシュ情報
	 */
	protected static void updateValidFlag(SQLiteDatabase db, PushInfo pushInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(TABLE_PUSH_HISTORY).append(" SET ");
		sb.append(KEY_VALID_FLAG).append("=?,");
		sb.append(KEY_UPDATE_TIME).append("=?");
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID).append("=?");
		// update_time is set to the current time from BusinessUtil, not to the bean's update_time.
		db.execSQL(sb.toString(),
				new Object[] { pushInfo.getValid_flag(),
						BusinessUtil.getLatestTime(),
						pushInfo.getNotification_id() });
		
		Log.i(TAG,"FamiMaSQLiteDataBaseHelper updatePushHistoryByValidFlag()メソッド完了");
	}
	/**
	 * プッシュを保存する
	 * 
	 * 
	 * @param db
	 * @param pushInfo
	 */
	protected static void updateAttentionFlag(SQLiteDatabase db, PushInfo pushInfo){
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(TABLE_PUSH_HISTORY).append(" SET ");
		sb.append(KEY_ATTENTION_FLAG).append("=?,");
		sb.append(KEY_UPDATE_TIME).append("=?");
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID).append("=?");
		// Same pattern as updateValidFlag: the flag comes from the bean and update_time from the
		// current time.
		db.execSQL(sb.toString(),
				new Object[] { pushInfo.getAttention_flag(),
						BusinessUtil.getLatestTime(),
						pushInfo.getNotification_id()});
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushHistoryByAttentionFlag()メソッド完了");
	}

	/**
	 * プッシュ履歴をページ単位で取得する
	 *
	 * @param db the DB
	 * @param page 取得開始位置
	 * @param rows アイテムの数
	 * @param mode Queryのタイプ
	 * @return List<PushInfo>　の情報
	 */
	protected static List<PushInfo> selectByPage(SQLiteDatabase db, int page,
			int rows, FamiMaSQLiteDataBaseHelper.QueryMode mode) {
		List<PushInfo> pushInfoList = new ArrayList<PushInfo>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		// push_popup is not selected, so the returned beans leave the popup unset.
		sb.append(KEY_NOTIFICATION_ID).append(",");
		sb.append(KEY_PUSH_CONTENT_TYPE).append(",");
		sb.append(KEY_PUSH_TITLE).append(",");
		sb.append(KEY_PUSH_COMMON).append(",");
		sb.append(KEY_PUSH_UNIQUE).append(",");
		sb.append(KEY_COUPON_START_DATE).append(",");
		sb.append(KEY_COUPON_END_DATE).append(",");
		sb.append(KEY_IMAGE_URL).append(",");
		sb.append(KEY_VALID_FLAG).append(",");
		sb.append(KEY_ATTENTION_FLAG).append(",");
		sb.append(KEY_READ_FLAG).append(",");
		sb.append(KEY_PUSH_TIME).append(",");
		sb.append(KEY_UPDATE_TIME);

		sb.append(" FROM ").append(TABLE_PUSH_HISTORY);

		// ALL orders newest push_time first. SAVED_ALL keeps only rows whose attention_flag is 1,
		// also newest first. Any other mode adds neither a filter nor an ordering.
		switch (mode) {
		case ALL:
			sb.append(" ORDER BY " + KEY_PUSH_TIME + " desc");
			break;
		case SAVED_ALL:
			sb.append(" WHERE ");
			sb.append(KEY_ATTENTION_FLAG + " = 1");
			sb.append(" ORDER BY " + KEY_PUSH_TIME + " desc");
			break;
		default:
			break;
		}
		// SQLite LIMIT offset,count, so page is a row offset, not a page number. E.g. page 20 with
		// rows 10 returns the 21st to 30th rows.
		sb.append(" LIMIT  " + (page) + "," + rows);
		Cursor cursor = db.rawQuery(sb.toString(), null);
		while (cursor.moveToNext()) {
			PushInfo pushInfo = new PushInfo();
			// Indexes 0 to 12 follow the SELECT column order above, so adding or reordering a
			// column means changing both lists together.
			pushInfo.setNotification_id(cursor.getString(0));
			pushInfo.setPush_content_type(cursor.getString(1));
			pushInfo.setPush_title(cursor.getString(2));
			pushInfo.setPush_common(cursor.getString(3));
			pushInfo.setPush_unique(cursor.getString(4));
			// Stored strings go back into the bean as they are, with no unix2Timestamp conversion.
			pushInfo.setCoupon_start_date(cursor.getString(5));
			pushInfo.setCoupon_end_date(cursor.getString(6));
			pushInfo.setImage_url(cursor.getString(7));
			pushInfo.setValid_flag(cursor.getString(8));
			pushInfo.setAttention_flag(cursor.getString(9));
			pushInfo.setRead_flag(cursor.getString(10));
			pushInfo.setPush_time(cursor.getString(11));
			pushInfo.setUpdate_time(cursor.getString(12));
			pushInfoList.add(pushInfo);
		}
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectPushHistoryByPage()メソッド完了");
		return pushInfoList;
	}

	/**
	 * プッシュ総数の情報を取る
	 * 
	 * @param db
	 * @param mode
	 * @return
	 */
	protected static int selectCount(SQLiteDatabase db, FamiMaSQLiteDataBaseHelper.QueryMode mode) {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("count(" + KEY_ID + ")");
		sb.append(" FROM ").append(TABLE_PUSH_HISTORY);
		// SAVED_ALL counts saved rows, NEW_COUNT counts rows with read_flag 0, and any other mode
		// counts every row.
		switch (mode) {
		case SAVED_ALL:
			sb.append(" WHERE ");
			sb.append(KEY_ATTENTION_FLAG + " = 1");
			break;
		case NEW_COUNT:
			sb.append(" WHERE ");
			sb.append(KEY_READ_FLAG + " = 0");
			break;
		default:
			break;
		}
		Cursor cursor = db.rawQuery(sb.toString(), null);
		// An aggregate count without GROUP BY always returns exactly one row, so reading index 0
		// after one moveToNext is enough.
		cursor.moveToNext();
		int current = cursor.getInt(0);
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectPushHistoryCount()メソッド完了");
		return current;
	}

	/**
	 * プッシュは履歴テーブルに存在しているかどうか問い合わせる
	 * 
	 * @param notification_id
	 * @return
	 */
	protected static boolean isExsit(SQLiteDatabase db, String notification_id) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(KEY_ID);
		sb.append(" FROM ").append(TABLE_PUSH_HISTORY);
		sb.append(" WHERE ").append(KEY_NOTIFICATION_ID + "=?");
		Cursor cursor = db.rawQuery(sb.toString(),
				new String[] { notification_id });

		// True only for exactly one matching row; zero rows and two or more rows both give false.
		int count = cursor.getCount();
		cursor.close();
		
		Log.i(TAG, "FamiMaSQLiteDataBaseHelper isPushHistoryExsit()メソッド完了");
		return count == 1 ? true : false;
	}

	/**
	 * 新しい順で上限を超えた古いデータの通知IDを取得
	 *
	 * @param db the DB
	 * @param rows 最大の行
	 * @return List<String>
	 */
	protected static List<String> selectOldRecords(SQLiteDatabase db, int rows) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(KEY_NOTIFICATION_ID);
		sb.append(" FROM ").append(TABLE_PUSH_HISTORY);
		// There is no LIMIT: every row is read, and IDs are collected once the running count
		// passes rows. E.g. rows 100 with 103 stored rows returns the three IDs with the oldest
		// push_time; rows 0 returns every ID.
		sb.append(" ORDER BY " + KEY_PUSH_TIME + " desc");
		Cursor cursor = db.rawQuery(sb.toString(), null);
		List<String> warningList = new ArrayList<String>();
		int count = 0;
		while (cursor.moveToNext()) {
			count++;
			if (count > rows) {
				warningList.add(cursor.getString(0));
			}
		}
		cursor.close();
		
		Log.i(TAG,"FamiMaSQLiteDataBaseHelper selectPushHistoryOldRecords()メソッド完了");
		return warningList;
	}
}
