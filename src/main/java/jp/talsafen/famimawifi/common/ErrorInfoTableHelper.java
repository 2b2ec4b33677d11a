/*
 * Keeps a rolling log of error records in a SQLite table and turns it into JSON text. Each record
 * holds a time, a BSSID and an error number. tableOnCreate must run on a database before the other
 * methods touch the table. insert adds one row and then trims the table to its newest 100 rows.
 * queryErrorInfoList reads the kept rows oldest first, in pages of 100, and returns them as a JSON
 * string.
 */
package jp.talsafen.famimawifi.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.talsafen.famimawifi.bean.ErrorInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfoTableHelper {

    public static final String TABLE_ERROR_INFO = "error_info";//エラー情報テーブル
    public static final String KEY_ID = "_id";
    public static final String ERROR_DATE = "error_date";
    public static final String ERROR_BSSID = "error_bssid";
    public static final String ERROR_NUMBER = "error_number";

    /**
     * エラー情報テーブルを作成する。
     * @param db DBの参照
     */
    public static void tableOnCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_ERROR_INFO);
        sb.append(" (");
        // AUTOINCREMENT ids are never reused, so a higher id always means a newer row; both the
        // trim and the query's ordering rely on this.
        sb.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(ERROR_DATE).append(" INTEGER NOT NULL,");
        sb.append(ERROR_BSSID).append(" TEXT NOT NULL,");
        sb.append(ERROR_NUMBER).append(" TEXT NOT NULL)");
        db.execSQL(sb.toString());
    }

    /**
     * エラー情報登録
     * @param db       DBの参照
     * @param errorInfo ErrorInfoBean
     */
    public static void insert(SQLiteDatabase db, ErrorInfo errorInfo) {

        StringBuilder erInsertSql = new StringBuilder();
        erInsertSql.append("INSERT INTO ").append(TABLE_ERROR_INFO).append("(");
        erInsertSql.append(ERROR_DATE).append(",");
        erInsertSql.append(ERROR_BSSID).append(",");
        erInsertSql.append(ERROR_NUMBER).append(")").append(" VALUES (?,?,?)");

        // The three values go in as bound arguments to the ? placeholders, so BSSID or error text
        // is never spliced into the SQL.
        db.execSQL(erInsertSql.toString(), new Object[]{
                errorInfo.getErrorDate(),
                errorInfo.getErrorBssid(),
                errorInfo.getErrorNumber()
        });

        // Trimming after every insert keeps at most 100 rows. Example: on the 101st insert the new
        // row gets id 101, the subquery keeps ids 2 to 101, and id 1 is deleted.
        deleteOutDateData(db);

    }

    // 最新100件以外のエラー情報を削除する
    private static void deleteOutDateData(SQLiteDatabase db){
        StringBuilder outDateSql = new StringBuilder();
        outDateSql.append("DELETE FROM ").append(TABLE_ERROR_INFO);
        outDateSql.append(" WHERE ").append(KEY_ID).append(" not in ");
        outDateSql.append("(select ").append(KEY_ID).append(" from ").append(TABLE_ERROR_INFO);
        // This 100 matches the page size in queryErrorInfoList, so page 0 covers every row that is
        // kept.
        outDateSql.append(" order by ").append(KEY_ID).append(" desc limit 100)");
        db.execSQL(outDateSql.toString());
    }

    /**
     * エラー情報を削除
     * @param db       DBの参照
     */
    public static void delete(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // WHERE 1=1 matches every row. SQLite's AUTOINCREMENT counter is not reset, so later
        // inserts keep getting rising ids.
        sb.append("DELETE FROM ").append(TABLE_ERROR_INFO).append(" WHERE 1=1");
        db.execSQL(sb.toString());
    }

    /**
     * エラー情報取得
     * @param db       DBの参照
     * @param page   問い合わせのページ数
     * @return 取得されたエラー情報
     */
    public static String queryErrorInfoList(SQLiteDatabase db, int page){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(ERROR_DATE).append(",");
        builder.append(ERROR_BSSID).append(",").append(ERROR_NUMBER);
        builder.append(" FROM ").append(TABLE_ERROR_INFO).append(" ORDER BY ").append(KEY_ID);
        // The offset is page times 100: page 0 reads rows 1 to 100 in id order, and page 1 skips
        // the first 100.
        builder.append(" LIMIT 100").append(" OFFSET ").append(page*100);
        Cursor cursor=db.rawQuery(builder.toString(), null);


        // No rows gives an empty string rather than an empty JSON object, and the cursor is still
        // closed.
        if(null == cursor || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
            return "";
        }
        try {

            JSONArray errorArray = new JSONArray();
            while (cursor.moveToNext()) {
                // The pattern uses the device's default time zone, and a new formatter is built
                // for each row.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                // The column holds seconds. The 1000L makes the multiply happen in long, because
                // 1,700,000,000 times 1000 would overflow an int before reaching Date.
                String error_date = sdf.format(new Date(cursor.getInt(cursor.getColumnIndex(ERROR_DATE))*1000L));

                String error_bssid = cursor.getString(cursor.getColumnIndex(ERROR_BSSID));
                String error_number = cursor.getString(cursor.getColumnIndex(ERROR_NUMBER));

                JSONObject errorInfo=new JSONObject();
                errorInfo.put("time", error_date);
                errorInfo.put("bssid", error_bssid);
                errorInfo.put("errorNo", error_number);
                errorArray.put(errorInfo);
            }
            cursor.close();
            // The result has the shape {"errorLogs":[{"time":...,"bssid":...,"errorNo":...}]},
            // with one object per row in id order.
            JSONObject errorLogs=new JSONObject();
            errorLogs.put("errorLogs", errorArray);

            return errorLogs.toString();
        }catch (JSONException e){
            cursor.close();
            return "";
        }

    }

}
