/*
 * Drives a periodic Wi-Fi scan cycle. Each pass reschedules the next scan alarm, reads the latest
 * scan results and matches each access point against SSID/BSSID targets stored in SQLite. It then
 * posts the matches to the server and records the server's verdicts. A singleton keeps one
 * context, the WifiManager and an optional scan-only Wi-Fi lock for all callers. Matching excludes
 * any info_id already in tb_sendInfo or tb_retryInfo, so a sent or ignored info is not reported
 * again while it is recorded, and a retry is held back until its retry time passes. Each database
 * helper opens and closes its own connection.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.quavalor.popinfo.sdk.tracking.ScanEntry;
import jp.quavalor.popinfo.sdk.tracking.SendResponse;
import jp.quavalor.popinfo.sdk.tracking.SendResult;
import jp.quavalor.popinfo.sdk.tracking.WifiInfoRecord;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WifiScanReporter
{
    /**
     * Created on the first getInstance call; the context given then is kept for the object's
     * lifetime, and contexts passed on later calls are ignored.
     */
    private static WifiScanReporter instance = null;
    private Context context;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    /**
     * Tracks whether acquireWifiLock last ran without a later releaseWifiLock; it is set by those
     * methods, not read back from the lock itself.
     */
    private boolean locked = false;

    private WifiScanReporter(Context context)
    {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        locked = false;
    }

    public static WifiScanReporter getInstance(Context context)
    {
        if (null == instance) {
            instance = new WifiScanReporter(context);
        }
        return instance;
    }

    public final boolean isLocked()
    {
        return locked;
    }
    
    public final boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    public final void acquireWifiLock()
    {
        // Releasing first means a repeated call drops the earlier lock rather than leaving it held
        // and unreferenced once wifiLock is overwritten.
        releaseWifiLock();
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "LockTag");
        wifiLock.acquire();
        locked = true;
    }
    
    public final void startScan()
    {
        // Only requests a scan; the results are read later by processScanResults through
        // getScanResults.
        wifiManager.startScan(); 
    }

    public final void processScanResults()
    {
        // If any of these is off, the cycle stops: the alarm helper gets -1 in place of a trigger
        // time, and no results are read or sent.
        if ((false == wifiManager.isWifiEnabled()) ||
            (false == Preferences.getBoolean(context, "popinfo_enabled")) ||
            (false == Preferences.isRegistered(context)) ||
            (false == Preferences.isWifiEnabled(context))) {
                PopinfoHelper.scheduleWifiScanAlarm(context, -1);
                return;
        }

        long curTimeMillis   = SystemClock.elapsedRealtime();
        long interval        = Preferences.getWifiScanIntervalMillis(context);
        // random jitter of up to +/- 5 seconds
        int  random          = (int) ((Math.random() - 0.5) * 10000);
        // Times are on the elapsedRealtime clock, in ms since boot. Math.random() in [0,1) gives
        // jitter in [-5000, 5000). For example, interval 60000 with random 0.8 gives jitter 3000,
        // so the next scan is 63000 ms from now. The alarm is set before the results are read, so
        // the cycle keeps going even if the processing below throws.
        long nextScanTiming  = (curTimeMillis + interval + random);
        PopinfoHelper.scheduleWifiScanAlarm(context, nextScanTiming);

        List<ScanEntry> scanList = new ArrayList<>();
        List<ScanResult> scanResults = wifiManager.getScanResults();

        if ((scanResults != null) && (scanResults.size() > 0)) {
            for (ScanResult scanResult : scanResults) {
                String log = "[WIFI_DBG] checkScanResult(1) "+
                        scanResult.SSID + " | " + scanResult.BSSID + " | " + Integer.toString(scanResult.level);

                ScanEntry sr = new ScanEntry();
                // Empty BSSID and SSID strings become null so later code has one value for absent;
                // checkSsid turns null back into an empty string for its query.
                if ((scanResult.BSSID == null) || (scanResult.BSSID.equals(""))) {
                    sr.bssid = null;
                } else {
                    sr.bssid = scanResult.BSSID;
                }
                if ((scanResult.SSID == null) || (scanResult.SSID.equals(""))) {
                    sr.ssid = null;
                } else {
                    sr.ssid = scanResult.SSID;
                }
                sr.level = scanResult.level;
                scanList.add(sr);
            }

            // Matching, JSON building and sending run only when the scan returned at least one
            // access point; an empty scan just leaves the next alarm set.
            ArrayList<WifiInfoRecord> matchInfoList = matchScanEntries(scanList);
            JSONArray jsArray = toJsonArray(matchInfoList);
            sendWifiInfo(jsArray);
        }
    }

    public final void releaseWifiLock()
    {
        // Works when no lock was ever created; locked is cleared either way.
        if ((wifiLock != null) && (wifiLock.isHeld() == true)) {
            wifiLock.release();
        }
        locked = false;
    }

    public final void clearOldInfo()
    {
        SQLiteDatabase db = null;
        try {
            db = PopinfoSqlStore.openDatabase(context);
            // Drops retry rows whose info_id no longer has any tb_ssids target. It then drops sent
            // records whose end, the latest period end stored by addSendInfo, is already past on
            // the wall clock, which removes them from checkSsid's exclusion.
            db.execSQL("delete from tb_retryInfo where info_id not in (select info_id from tb_ssids)");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(java.lang.System.currentTimeMillis());
            String sql = String.format("delete from tb_sendinfo where end<%d",cal.getTimeInMillis());
            db.execSQL(sql);
        } catch (Exception e) {
            String log = ("[WIFI_ERR] clearOldInfoId(1)" + e.getMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Runs two steps for each scan entry in scan order: purge expired retries, then collect
     * matching infos. The same info_id may be added once for each entry that matches it.
     */
    private ArrayList<WifiInfoRecord> matchScanEntries(List<ScanEntry> scanList)
    {
        ArrayList<WifiInfoRecord> matchInfoList = new ArrayList<>();
        for (int i = 0; i < scanList.size(); i++) {
            ScanEntry sr = scanList.get(i);
            // The purge does not read the entry; before each lookup it deletes every retry row
            // whose time has passed.
            checkRetryData(sr);
            checkSsid(sr, matchInfoList);
        }

        return matchInfoList;
    }

    private void checkSsid(ScanEntry sr, ArrayList<WifiInfoRecord> machInfoList)
    {
        SQLiteDatabase db     = null;
        Cursor cursorData = null;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(java.lang.System.currentTimeMillis());
        long nowTimeMillis = cal.getTimeInMillis();
        // Only periods active right now count. The test is strict, start < now < end in wall-clock
        // milliseconds, so a period starting exactly now is not yet active.
        String where = String.format("(" + "tb_periods.start" + " < %d) AND (" + "tb_periods.end" + " > %d)", nowTimeMillis,nowTimeMillis);
        db = PopinfoSqlStore.openDatabase(context);

        // check if WIFI is matched
        try {
            // A stored target matches by BSSID alone (case-insensitive, with an empty essid), by
            // ESSID alone (with an empty bssid), or by both. Its level must be at most the scanned
            // level, so a target of -70 matches a reading of -60 but not -75. Infos already sent
            // or awaiting retry are excluded.
            String sql = "SELECT info_id FROM tb_periods WHERE info_id IN ( SELECT info_id FROM tb_ssids WHERE ((bssid=? COLLATE NOCASE AND essid='') OR (bssid='' AND essid=?) OR (bssid=? COLLATE NOCASE AND essid=?)) AND (level<=?) AND "+ where + ") AND info_id NOT IN (select info_id from tb_sendInfo)" + " AND info_id NOT IN (select info_id from tb_retryInfo)";
            String bssid = sr.bssid;
            if (null == bssid) {
                bssid = "";
            }
            String ssid = sr.ssid;
            if (null == ssid) {
                ssid = "";
            }
            // The order follows the five placeholders: bssid, ssid, bssid, ssid, level.
            String[] selectionArgs = new String[] {bssid, ssid, bssid, ssid, Integer.toString(sr.level)};
            cursorData = db.rawQuery(sql, selectionArgs);
            if (cursorData.moveToFirst()) {
                // Reads getCount rows starting from the first, advancing at the end of each pass.
                for (int i = 0; i < cursorData.getCount(); ++i) {
                    WifiInfoRecord record = new WifiInfoRecord();
                    record.infoId = cursorData.getString(0);
                    if (sr.bssid != null) {
                        record.bssid = sr.bssid;
                    } else {
                        record.bssid = null;
                    }
                    if (sr.ssid != null) {
                        record.essid = sr.ssid;
                    } else {
                        record.essid = null;
                    }
                    record.level = sr.level;

                    machInfoList.add(record);

                    cursorData.moveToNext();
                }
            }

        } catch (Exception e) {

            String log = ("[WIFI_ERR] checkSsid(1) " + e.getMessage());

        } finally {

            if (null != cursorData) {
                cursorData.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
	private void sendWifiInfo(JSONArray records)
    {
        JSONArray json = null;
        // Null input, from a toJsonArray failure, or an empty array sends nothing.
        if ((records != null) && (records.length() > 0)) {

            // A null reply leaves nothing recorded, so the same infos will match and be sent again
            // on the next scan.
            json = ApiClient.sendWifiSsids(context, records);

            if (json == null) {
                return;
            }

            String log = "[WIFI_DBG] sendWifiInfo(1)" + json.toString();

            SendResponse sendResponse = new SendResponse();
            try {
                // The whole reply is parsed before any database write. One malformed element, such
                // as a missing info_id or status, or a missing retryafter on a retry, aborts the
                // whole batch with nothing recorded.
                for (int i = 0, length = json.length(); i < length; ++i) {

                    JSONObject jsonObject = json.getJSONObject(i);

                    SendResult result = new SendResult();
                    result.infoId  = jsonObject.getString("info_id");   // retrieve info_id from JSON
                    result.status = jsonObject.getString("status");    // retrieve status from JSON
                    if (result.status.equals("retry")) {
                        result.retryAfter = jsonObject.getInt("retryafter");
                        sendResponse.results.add(result);
                        continue;
                    }
                    sendResponse.results.add(result);
                }
            } catch (Exception e) {
                String err = "[WIFI_ERR] sendWifiInfo(1)" + e.getMessage();
                return;
            }

            int nCount = sendResponse.results.size();
            for (int k = 0; k < nCount; k++) {
                    SendResult result = sendResponse.results.get(k);

                    String log2 = "[WIFI_DBG] sendWifiInfo(2) status:" + result.status;
                    
                    // Both sent and ignored mark the info as done through tb_sendInfo, and retry
                    // stores a hold-off time. Any other status records nothing, leaving the info
                    // eligible on the next scan.
                    if (result.status.equals("sent") || result.status.equals("ignored")) {
                        if (false == addSendInfo(result.infoId)) {
                            continue;
                        }
                    } else if (result.status.equals("retry")) {

                        // retryafter is in seconds and is added to the current wall-clock time.
                        // For example, 300 gives now + 300000 ms, after which checkRetryData
                        // purges the row and the info can match again.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.SECOND, result.retryAfter);
                        long retryAfterTime = cal.getTimeInMillis();
                        if (false == addRetryInfo(result.infoId, retryAfterTime)) {
                            continue;
                        }
                    } else {
                        String err = "[WIFI_ERR] sendWifiInfo(2) unlwon status:" + result.status;
                    }
            }

        }
    }
    private boolean addSendInfo(String infoId)
    {
        SQLiteDatabase db     = null;
        Cursor cursorData = null;

        try {
            db = PopinfoSqlStore.openDatabase(context);
            // An aggregate query without GROUP BY returns one row. The stored start and end
            // therefore span the info's earliest start and latest end, and clearOldInfo removes
            // the record only after that last end.
            String sql = "SELECT DISTINCT info_id,MIN(start),MAX(end) FROM tb_periods WHERE info_id=?";
            String log = "[WIFI_DBG] addSendInfo(1)" + sql;

            cursorData = db.rawQuery(sql, new String[] {infoId});
            if (cursorData.moveToFirst()) {
                sql = "insert into tb_sendInfo (info_id,start,end) values (?,?,?)";
                String log2 = "[WIFI_DBG] addSendInfo(2)" + sql;
                db.execSQL(sql, new Object[] {infoId, cursorData.getLong(1), cursorData.getLong(2)});
            }

            // Returns true even when no row was inserted; it returns false only when a database
            // call threw.
            return true;

        } catch (Exception e) {

            String log = ("[WIFI_ERR] addSendInfo(1)" + e.getMessage());

            return false;
        } finally {

            if (null != cursorData) {
                cursorData.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    private boolean addRetryInfo(String infoId, long retryAfterTime)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
        	db = PopinfoSqlStore.openDatabase(context);

        	String selectSql = "SELECT info_id,retryaftertime FROM tb_retryInfo WHERE info_id=?";
            String log3 = "[WIFI_DBG] addRetryInfo(1)" + selectSql;

            cursor = db.rawQuery(selectSql, new String[] {infoId});

            String sql;
            // An existing retry row is deleted before the insert, so each info_id keeps one row
            // holding the newest retry time.
            if (cursor.getCount() <= 0) {
                sql = "insert into tb_retryInfo (info_id,retryaftertime) values (?,?)";
                String log4 = "[WIFI_DBG] addRetryInfo(2)" + sql;
            } else {
                sql = "delete from tb_retryInfo where info_id=?";
                String log5 = "[WIFI_DBG] addRetryInfo(3) " + sql;

                db.execSQL(sql, new Object[] {infoId});

                sql = "insert into tb_retryInfo (info_id,retryaftertime) values (?,?)";
                String log6 = "[WIFI_DBG] addRetryInfo(4) " + sql;
            }

            db.execSQL(sql, new Object[] {infoId, retryAfterTime});

            return true;

        } catch (Exception e) {

            String log = ("[WIFI_ERR] addRetryInfo(1)" + e.getMessage());

            return false;

        } finally {

            if (null != cursor) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
        }

    }

    private void checkRetryData(ScanEntry sr)
    {
        SQLiteDatabase db     = null;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(java.lang.System.currentTimeMillis());
        long now = cal.getTimeInMillis();

        try {
            // Compares against wall-clock milliseconds, the same base as the retry time stored by
            // addRetryInfo.
            String sql = String.format("delete from tb_retryInfo where retryaftertime<%d",now);
            db = PopinfoSqlStore.openDatabase(context);
            db.execSQL(sql);
            return;
        } catch (Exception e) {
            String log = ("[WIFI_ERR] checkRetryData(1): " + e.getMessage());
            return;
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
    }

    private static JSONArray toJsonArray(ArrayList<WifiInfoRecord> records) {
        JSONArray jsArray = null;

        try {
            jsArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                JSONObject jsJsonObject = new JSONObject();
                jsJsonObject.put("info_id", records.get(i).infoId);
                jsJsonObject.put("essid", records.get(i).essid);
                jsJsonObject.put("bssid", records.get(i).bssid);
                // level is sent as a decimal string, while essid and bssid are put as they are.
                // JSONObject.put with a null value removes the key, so absent names are left out
                // of the object.
                jsJsonObject.put("level", Integer.toString(records.get(i).level));
                jsArray.put(jsJsonObject);

                String log = "[WIFI_DBG] makeReqJson(0) " + records.get(i).infoId;
            }
        } catch (Exception e) {
            // On failure this returns null, which sendWifiInfo treats as nothing to send.
            jsArray = null;
            String msg = "[WIFI_ERR] makeReqJson(1)" + e.getMessage();
        }
        return jsArray;
    }
}
