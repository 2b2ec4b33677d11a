/*
 * Owns the app's single SQLite database file: it creates the four tables when the file is first
 * opened and upgrades older files one version at a time. It gives the rest of the app one object
 * for reading and writing push history, push status, push notification and error log rows. A
 * caller gets the shared instance from newInstanceSQLHelper. Each data method then opens the
 * writable database, stores it in the db field and hands it to a static table helper that runs the
 * SQL. Writes and two reads are synchronized on that one instance, so they never interleave with
 * each other; the other reads take no lock.
 */
package jp.talsafen.famimawifi.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

import jp.talsafen.famimawifi.bean.ErrorInfo;
import jp.talsafen.famimawifi.bean.PushInfo;

public class FamiMaSQLiteDataBaseHelper extends SQLiteOpenHelper {

    private static String TAG = "FamiMaSQLiteDataBaseHelper";

    // 現在バージョン
    private static final int DATABASE_VERSION = 6;

    // DB名称
    private static final String DB_NAME = "FMApp_android.db";

    // DB操作
    private SQLiteDatabase db;

    // DBHelper
    private static FamiMaSQLiteDataBaseHelper mFamiMaSQLiteDataBaseHelper = null;

    /**
     * Returns the one cached helper and creates it on the first call. The context passed on later
     * calls is ignored, so the helper keeps the first caller's context.
     */
    public static FamiMaSQLiteDataBaseHelper newInstanceSQLHelper(Context context) {
        if(mFamiMaSQLiteDataBaseHelper == null){
            mFamiMaSQLiteDataBaseHelper = new FamiMaSQLiteDataBaseHelper(context);
        }
        return mFamiMaSQLiteDataBaseHelper;
    }

    /**
     * The constructor is private, so the factory is the only way to build a helper; that is why
     * the methods below can use mFamiMaSQLiteDataBaseHelper in place of this. Passing
     * DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file and onUpgrade when the
     * stored version is lower.
     */
    private FamiMaSQLiteDataBaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds every table in one pass for a database file that does not exist yet, so a fresh
     * install never runs the onUpgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        PushHistoryTableHelper.tableOnCreate(db);
        PushStatusTableHelper.tableOnCreate(db);
        PushNotificationTableHelper.tableOnCreate(db);
        ErrorInfoTableHelper.tableOnCreate(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps one version at a time from oldVersion so every intermediate change is applied in
        // order. For example, going from 2 to 6: case 2 creates the notification table, cases 3
        // and 4 only advance the counter, and case 5 creates the error table.
        int version = oldVersion;
        // Each pass applies the step for the current version and raises the counter by one, and
        // the loop stops once it reaches newVersion. For example, starting from 1, the first pass
        // adds the wifi_bssid column to push_status_list before cases 2 to 5 run.
        do {
            switch (version) {

                case 1:
                    upgradeVersion2(db, "push_status_list", "wifi_bssid");
                    version = 2;
                    break;
                case 2:
                    upgradeVersion3(db);
                    version = 3;
                    break;
                case 3:
                    version = 4;
                    break;
                case 4:
                    version = 5;
                    break;
                case 5:
                    upgradeVersion6(db);
                    version = 6;
                    break;
                default:
                    break;
            }
        } while (version < newVersion);

    }

    /**
     * Adds a VARCHAR(20) column whose table and column names are joined straight into the SQL
     * text. The success mark is set only after execSQL returns, so if the ALTER fails,
     * endTransaction in finally closes the transaction without that mark. The exception is printed
     * and not rethrown, so onUpgrade still goes on to the next version.
     */
    protected void upgradeVersion2(SQLiteDatabase db, String tableName, String columnName) {
        try {

            db.beginTransaction();
            String sql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + "VARCHAR(20)";
            db.execSQL(sql);
            db.setTransactionSuccessful();
            Log.d(TAG, "データベースバージョンの2は更新することに成功します");

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The step that reaches version 3 creates the push notification table, which onCreate also
     * builds for new files.
     */
    protected void upgradeVersion3(SQLiteDatabase db) {
        PushNotificationTableHelper.tableOnCreate(db);
    }

    /**
     * The step that reaches version 6 creates the error log table, which onCreate also builds for
     * new files.
     */
    protected void upgradeVersion6(SQLiteDatabase db) {
        ErrorInfoTableHelper.tableOnCreate(db);
    }

    /**
     * プッシュ履歴データを追加する。<br>
     *
     * @param pushHistory
     *            プッシュ履歴
     */
    public synchronized void insertPushHistory(PushInfo pushHistory) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushHistory()メソッド開始");
        // Fetches the writable database on every call instead of holding one from construction;
        // SQLiteOpenHelper hands back its open connection if it already has one.
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        PushHistoryTableHelper.insert(db, pushHistory);

    }

    /**
     * プッシュ履歴データを更新する。<br>
     *
     * @param pushHistory
     *            プッシュ履歴
     */
    public synchronized void updatePushHistory(PushInfo pushHistory) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushHistory()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        PushHistoryTableHelper.update(db, pushHistory);
    }

    /**
     * push通知のワイファイBSSID、ID、既読フラグを追加する。<br>
     *
     * @param arriveFlag
     *            届くのフラグ
     * @param notificationId
     *            プッシュのID
     * @param bssid
     *            ワイファイのID
     */
    public synchronized void insertPushStatus(String arriveFlag, String notificationId, String bssid) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushStatus()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        // Inserts only when no status row exists for the id. Both callers of this check hold this
        // method's lock, so two threads calling insertPushStatus cannot both pass it for the same
        // id.
        if (!isPushStatusExsit(notificationId)) {
            // 存在しない場合はDBに追加する。
            PushStatusTableHelper.insert(db, arriveFlag, notificationId, bssid);
        }
    }

    /**
     * push通知の到着状況をDBに追加する
     *
     * @param arriveFlag
     * @param pushHistoryList
     * @param bssid
     */
    public synchronized void insertPushStatusByList(String arriveFlag, List<PushInfo> pushHistoryList,
            String bssid) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushStatus()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        // Inserts one status row per item, keyed by its notification id, with the same arriveFlag
        // and bssid for every row. It skips the existence check that insertPushStatus makes, and
        // an empty list inserts nothing.
        for (PushInfo pushHistory : pushHistoryList) {
            PushStatusTableHelper.insert(db, arriveFlag, pushHistory.getNotification_id(), bssid);
        }
    }

    /**
     * プッシュの到着フラグをDBに更新する。<br>
     *
     * @param arriveFlag
     *            届くのフラグ
     * @param notificationId
     *            プッシュであるID
     */
    public synchronized void updatePushStatusByArriveFlag(String arriveFlag, String notificationId) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushStatusByArriveFlag()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        PushStatusTableHelper.updateArriveFlag(db, arriveFlag, notificationId);

    }

    /**
     * DBのstatusテーブルをアップデートする <br>
     *
     * @param openedFlag
     *            既読フラグ
     * @param notificationId
     *            プッシュID
     */
    public synchronized void updatePushStatusByOpenedFlag(String openedFlag, String notificationId) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushStatusByOpenedFlag()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        PushStatusTableHelper.updateOpenedFlag(db, openedFlag, notificationId);

    }

    /**
     * ステータステーブルからワイファイIDを取得する <br>
     *
     * @param notificationId
     *            プッシュID
     */
    public synchronized String getPushStatusBssId(String notificationId) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper getPushStatusBssId()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        return PushStatusTableHelper.getBssId(db, notificationId);
    }

    /**
     * プッシュの有効フラグをDBに更新する。<br>
     *
     * @param pushHistory
     */
    public synchronized void updatePushHistoryByValidFlag(PushInfo pushHistory) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushHistoryByValidFlag()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        PushHistoryTableHelper.updateValidFlag(db, pushHistory);
    }

    /**
     * 気になるのフラグをDBに更新する
     *
     * @param pushHistory
     */
    public synchronized void updatePushHistoryByAttentionFlag(PushInfo pushHistory) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper updatePushHistoryByAttentionFlag()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        PushHistoryTableHelper.updateAttentionFlag(db, pushHistory);
    }

    /**
     * DBのページよってデータを検索する <br>
     *
     * @param curPage
     *            ページ番号
     * @param perPageNum
     *            １ページごとに取れるデータ数
     * @param queryMode
     *            取得モード
     * @return プッシュ履歴のリスト
     */
    public List<PushInfo> selectPushHistoryByPage(int curPage, int perPageNum, QueryMode queryMode) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectPushHistoryByPage()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();

        // PushHistoryTableHelper applies the paging and the filter chosen by queryMode. This
        // method takes no lock, so it can run at the same time as a synchronized write.
        List<PushInfo> pushHistoryList = PushHistoryTableHelper.selectByPage(db, curPage,
                perPageNum, queryMode);

        return pushHistoryList;
    }

    /**
     * DBの履歴テーブルから履歴データの数を取得する。<br>
     * <br>
     *
     * @param queryMode
     *            取得モード
     *
     * @return プッシュ件数
     */
    public int selectPushHistoryCount(QueryMode queryMode) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectPushHistoryCount()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        return PushHistoryTableHelper.selectCount(db, queryMode);
    }

    /**
     * プッシュ履歴が存在するかを確認する
     *
     * @param notificationId
     */
    public boolean isPushHistoryExsit(String notificationId) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper isPushHistoryExsit()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        return PushHistoryTableHelper.isExsit(db, notificationId);
    }

    /**
     * プッシュステータスが存在するかを確認する
     *
     * @param notificationId
     */
    public boolean isPushStatusExsit(String notificationId) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper isPushStatusExsit()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        return PushStatusTableHelper.isExsit(db, notificationId);
    }

    /**
     * 古いプッシュ履歴を取得する
     *
     * @param rows
     */
    public List<String> selectPushHistoryOldRecords(int rows) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectPushHistoryOldRecords()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        // rows is passed on unchanged; PushHistoryTableHelper decides how many old ids come back.
        return PushHistoryTableHelper.selectOldRecords(db, rows);
    }

    /**
     * プッシュ履歴をまとめて追加する
     *
     * @param pushHistoryList
     */
    public synchronized void insertPushHistoryByList(List<PushInfo> pushHistoryList) {
        // Each item goes through insertPushHistory on the same instance. Synchronized locks are
        // reentrant, so the lock taken here is held for the whole list and no other synchronized
        // method runs between two items.
        for (int idx = 0; idx < pushHistoryList.size(); ++idx) {
            PushInfo pushHistory = pushHistoryList.get(idx);
            mFamiMaSQLiteDataBaseHelper.insertPushHistory(pushHistory);
        }
    }

    /**
     * プッシュのステータスを取得する <br>
     *
     * @param notificationId
     *            カレントnotificationId
     * @return ステイタス
     */
    public boolean isArrive(String notificationId) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper isArrive()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        return PushStatusTableHelper.isArrive(db, notificationId);
    }

    /**
     * プッシュのステータスを取得する <br>
     *
     * @param notificationId
     *            カレントnotificationId
     * @return ステイタス
     */
    public boolean isOpened(String notificationId) {

        Log.i(TAG, "FamiMaSQLiteDataBaseHelper isOpened()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        return PushStatusTableHelper.isOpened(db, notificationId);
    }

    /**
     * notificationIdの通知件数を取得する
     *
     * @param notificationId
     */
    public int selectPushNotificationCount(String notificationId) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper selectPushNotificationCount()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        return PushNotificationTableHelper.selectCountNotificationId(db, notificationId);
    }

    /**
     * プッシュ通知データをDBに追加する
     *
     * @param pushInfo
     */
    public synchronized void insertPushNotification(PushInfo pushInfo) {
        Log.i(TAG, "FamiMaSQLiteDataBaseHelper insertPushNotification()メソッド開始");
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        PushNotificationTableHelper.insertPushNotification(db, pushInfo);
    }

    /**
     * エラーログーデータをDBに追加する
     *
     * @param errorInfo
     */
    public synchronized void insertErrorInfo(ErrorInfo errorInfo) {
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        ErrorInfoTableHelper.insert(db, errorInfo);
    }

    /**
     * エラーログーデータをDBから削除する
     */
    public synchronized void deleteErrorInfo() {
        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        ErrorInfoTableHelper.delete(db);
    }

    /**
     * エラーログーデータをDBから取得する
     *
     * @param page
     */
    public synchronized String getErrorInfo(int page) {

        db = mFamiMaSQLiteDataBaseHelper.getWritableDatabase();
        // page is passed on unchanged, and the table helper returns the result as a single String.
        return ErrorInfoTableHelper.queryErrorInfoList(db, page);
    }

    /**
     * Chooses which part of the push history the table helper's select and count methods look at;
     * the filter for each constant is defined in PushHistoryTableHelper, not here.
     */
    public enum QueryMode {
        ALL,
        COUPON,
        SAVED_COUPON,
        SAVED_ALL,
        NEW_COUNT
    }
}
