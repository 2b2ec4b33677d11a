/*
 * Reads and writes popinfoWifi.db through static helpers. The event helpers open their own
 * connection and close it before returning. The tb_ssids and tb_periods helpers use a connection
 * the caller opened and do not close it, so the caller can batch deletes and inserts and must
 * close the connection afterwards. Exceptions from running the SQL are caught and reported only as
 * a false result.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import jp.quavalor.popinfo.sdk.tracking.EventRecord;
import jp.quavalor.popinfo.sdk.tracking.IdRange;
import jp.quavalor.popinfo.sdk.tracking.InfoRecord;

public final class PopinfoSqlStore {
    /**
     * A new helper is built on each call. getWritableDatabase creates the schema or runs onUpgrade
     * as the stored version requires, and the caller owns the returned connection.
     */
    protected static SQLiteDatabase openDatabase(Context context) {
        PopinfoDbHelper dbHelper = new PopinfoDbHelper(context, "popinfoWifi.db");
        return dbHelper.getWritableDatabase();
    }

    /**
     * Empties tb_periods on the caller's connection and returns false instead of throwing when the
     * statement fails.
     */
    protected static boolean delPeriodList(SQLiteDatabase database) {
        String sql = null;
        try {
            sql = "delete from tb_periods;";
            database.execSQL(sql);
            return true;
        } catch (Exception e) {
            String message = "[WIFI_ERR] delPeriodList() " + e.getMessage();
            return false;
        } finally {
            String message = "[WIFI_DBG] delPeriodList() sql=" + sql;
        }
    }

    protected static boolean addEventTracking(Context context, String name, String value, long timestamp) {
        boolean ret = true;
        SQLiteDatabase db = openDatabase(context);
        String sql;
        Object[] bindArgs;
        // A null value leaves the value column out of the insert, so the column's DEFAULT '' is
        // stored. Values are bound as arguments, not formatted into the SQL.
        if (value == null) {
            sql = String.format("insert into %s (name,timestamp) values (?,?);", "events");
            bindArgs = new Object[]{name, Long.valueOf(timestamp)};
        } else {
            sql = String.format("insert into %s (name,value,timestamp) values (?,?,?);", "events");
            bindArgs = new Object[]{name, value, Long.valueOf(timestamp)};
        }
        try {
            db.execSQL(sql, bindArgs);
        } catch (Exception e) {
            String message = "[ET_ERR] addEventTracking() " + e.getMessage();
            ret = false;
        } finally {
            // Closing in finally releases the connection whether or not the insert failed.
            if (db.isOpen()) {
                db.close();
            }
            String message = "[ET_DBG] addEventTracking() sql=" + sql;
        }
        return ret;
    }

    /**
     * Deletes tracked events and returns false if the delete fails. With a null range there is no
     * where clause and the whole table is emptied; recordList only matters when a range is given.
     */
    protected static boolean clearEventTracking(Context context, ArrayList recordList, IdRange range) {
        boolean ret = true;
        SQLiteDatabase db = null;
        String sql = null;
        StringBuilder sb = new StringBuilder();
        sb.append("delete from events");
        if (range != null) {
            if (recordList == null || recordList.size() <= 0) {
                // lastId is the inclusive lower bound and firstId the inclusive upper bound. A
                // null or empty list deletes every id in that span.
                sb.append(String.format(" where id IN (SELECT id FROM %s where (id>=%d and id<=%d))", "events", range.lastId, range.firstId));
            } else {
                // Ids in recordList are kept. For example, with ids 5 and 7, lastId 3 and firstId
                // 9, the statement becomes delete from events where id not in (5,7) AND id IN
                // (SELECT id FROM events where (id>=3 and id<=9)), which removes rows 3, 4, 6, 8
                // and 9 if present.
                sb.append(" where id not in (");
                int i = 0;
                while (i < recordList.size()) {
                    // Each element must be an EventRecord, or the cast throws before the database
                    // is opened.
                    sb.append(((EventRecord) recordList.get(i)).id);
                    if (i < recordList.size() - 1) {
                        sb.append(",");
                    }
                    i++;
                }
                sb.append(")");
                sb.append(String.format(" AND id IN (SELECT id FROM %s where (id>=%d and id<=%d))", "events", range.lastId, range.firstId));
            }
        }
        db = openDatabase(context);
        try {
            sql = sb.toString();
            db.execSQL(sql);
        } catch (Exception e) {
            String message = "[ET_ERR] clearEventTracking() " + e.getMessage();
            ret = false;
        } finally {
            String message = "[ET_DBG] clearEventTracking() sql=" + sb;
            if (db.isOpen()) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Empties tb_ssids. It returns the same way as delPeriodList.
     */
    protected static boolean delSsidList(SQLiteDatabase database) {
        String sql = null;
        try {
            sql = "delete from tb_ssids;";
            database.execSQL(sql);
            return true;
        } catch (Exception e) {
            String message = "[WIFI_ERR] delSsidList() " + e.getMessage();
            return false;
        } finally {
            String message = "[WIFI_DBG] delSsidList() sql=" + sql;
        }
    }

    /**
     * Inserts one tb_ssids row on the caller's connection. infoRecord and its ssid must be
     * non-null, because the finally block reads them even when the insert fails.
     */
    protected static boolean addSsidList(SQLiteDatabase database, InfoRecord infoRecord) {
        boolean ret = true;
        String sql = null;
        try {
            sql = "insert into tb_ssids (info_id,essid,bssid,level) values (?,?,?,?)";
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, infoRecord.id);
            // A missing ESSID or BSSID is stored as an empty string, and the BSSID is upper-cased,
            // so aa:bb:cc:dd:ee:ff becomes AA:BB:CC:DD:EE:FF.
            stmt.bindString(2, infoRecord.ssid.essid != null ? infoRecord.ssid.essid : "");
            stmt.bindString(3, infoRecord.ssid.bssid != null ? infoRecord.ssid.bssid.toUpperCase() : "");
            stmt.bindLong(4, infoRecord.ssid.level);
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            String message = "[WIFI_ERR] addSsidList() " + e.getMessage();
            ret = false;
        } finally {
            String message = "[WIFI_DBG] addSsidList() sql=" + sql + " " + infoRecord.id + "," + infoRecord.ssid.essid + "," + infoRecord.ssid.bssid + "," + infoRecord.ssid.level;
        }
        return ret;
    }

    /**
     * Inserts one tb_periods row on the caller's connection, storing a null start or end as 0.
     */
    protected static boolean addPeriodList(SQLiteDatabase database, InfoRecord infoRecord) {
        boolean ret = true;
        String sql = null;
        try {
            sql = "insert into tb_periods (info_id,start,end) values (?,?,?)";
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, infoRecord.id);
            if (infoRecord.period.start != null) {
                stmt.bindLong(2, infoRecord.period.start.longValue());
            } else {
                stmt.bindLong(2, 0);
            }
            if (infoRecord.period.end != null) {
                stmt.bindLong(3, infoRecord.period.end.longValue());
            } else {
                stmt.bindLong(3, 0);
            }
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            String message = "[WIFI_ERR] addPeriodList() " + e.getMessage();
            ret = false;
        } finally {
            String message = "[WIFI_DBG] addPeriodList() sql=" + sql + " " + infoRecord.id + "," + infoRecord.period.start + "," + infoRecord.period.end;
        }
        return ret;
    }
}
