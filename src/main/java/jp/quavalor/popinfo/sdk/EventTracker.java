/*
 * Stores tracking events in a local SQLite table and uploads them in batches. recordEvent adds a
 * row stamped with the current epoch milliseconds. sendTrackedEvents first drops rows older than
 * 40 days, then builds a JSON batch from the newest 1000 rows and posts it. It then passes the
 * sent id range and the list of server-marked retry entries to the store for cleanup. The static
 * retryCount and retryPending fields persist between calls and limit how many three-minute retry
 * alarms follow one failure.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.quavalor.popinfo.sdk.tracking.EventRecord;
import jp.quavalor.popinfo.sdk.tracking.IdRange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 送客イベント計測を行うクラスです.
 */
public final class EventTracker {

	/**
	 * Retry state shared by all calls: retryPending is 1 while a retry series is active, and
	 * retryCount holds the calls left in it, starting at 3.
	 */
	private static int retryCount;
	private static int retryPending;

	/**
	 * JSONを作成します
	 */
	private static int makeEventTrackingJson(final Context context, IdRange range) {
		// The batch timestamp is the send time formatted in Tokyo time, and the same formatter
		// later renders each row's stored time.
		Date      now        = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String nowdate = sdf.format( now );
		
		SQLiteDatabase db = PopinfoSqlStore.openDatabase(context);
    	Cursor c = null;
    	try {
    		Date exdate = new Date();
    		// 3456000000 ms is 40 × 86,400,000, so rows stamped more than 40 days before now are
    		// deleted before the query.
    		long expireTime = exdate.getTime() - 3456000000L;    // 40日
    		
        	String sql = String.format( "delete from %s where timestamp < %d", "events", expireTime);
        	
        	// 期限
        	db.execSQL( sql );
        	
    		// Newest rows come first, so firstId becomes the highest id in the batch and lastId
    		// the lowest; with more than 1000 stored rows, the older ones wait for a later call.
    		sql = String.format( "SELECT id,name,value,timestamp FROM %s  ORDER BY id DESC LIMIT 1000", "events", expireTime );
        	c = db.rawQuery( sql,
        	null
        	);
        	
        	int num =c.getCount();
        	
        	// With no rows, json is set to null, which the caller reads as nothing to send, and 0
        	// is returned.
        	if(!c.moveToFirst()) {
        		range.json = null;
        		return 0;
        	}
        	
        	range.json.put("timestamp", nowdate);
        	
        	JSONArray events = new JSONArray();
            for (int i = 0; i < num; i++) {
            	sdf.format(exdate);
            	JSONObject event = new JSONObject();
            	long id = c.getLong(c.getColumnIndex("id"));
            	// lastId is assigned only when the batch has two or more rows; with one row, only
            	// firstId is set.
            	if (i == 0) {
            		range.firstId = id;
            	} else if (i == num - 1) {
            		range.lastId = id;
            	}
            	String name = c.getString(c.getColumnIndex("name"));
            	String value = c.getString(c.getColumnIndex("value"));
            	long timestamp = c.getLong(c.getColumnIndex("timestamp"));
            	String jsondate = sdf.format(new Date(timestamp));
            	
            	// A row with an empty name or date sets json to null and ends the build, so nothing
            	// is sent and the rows stay stored.
            	if(name.equals("")||jsondate.equals("")){
            		range.json = null;
            		return 0;
            	}
            	
            	event.put("id", Long.toString(id));
            	event.put("name", name);
            	event.put("timestamp", jsondate);
            	
            	// An empty value is left out of the event object rather than sent as an empty
            	// string.
            	if(!value.equals("")){
            		event.put("value", value);
            	}
               
            	events.put(event);
               
            	c.moveToNext();
            }
            range.json.put("events", events);
            
    	} catch (Exception e) {
    		String exceptionMessage = "[ET_ERR] makeEventTrackingJson" + e.getMessage();
    		range = null;
    		return -1;
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    		if (db != null && db.isOpen()) {
    			db.close();
    		}
    	}

    	if(range.json != null){
    		String exceptionMessage = "[ET_INFO] makeEventTrackingJson" + range.json.toString();
    	}

    	return 0;
	}

	private static void resetRetry() {
		retryCount = 0;
		retryPending = 0;
	}
	
	/**
	 * 送客イベント計測について作られたJSONを送客イベント計測APIに送信します。
	 */
	static void sendTrackedEvents(final Context context) {
		// 送信する分のメッセージを集計
    	final IdRange range = new IdRange();
    	// A return value below 0 means the build failed; 0 with json null means there were no rows
    	// to send.
    	int ret = makeEventTrackingJson(context, range); 
    	if (ret < 0) {
    		PopinfoSqlStore.clearEventTracking( context, null, null );
    		resetRetry();
    	} else {
	    	// 送信
	    	try {
	    		if (range.json != null) {
		    		// An exception from the send or from reading the reply goes to the catch
		    		// below, which starts a retry series without calling clearEventTracking.
		    		JSONObject result = ApiClient.sendEventLog(context, range.json);
		
					// 送信失敗分を再送対象として保持する。
		    		JSONArray failures = result.optJSONArray("failures");
		    		
		    		final ArrayList<EventRecord> retryIds = new ArrayList<EventRecord>();
		
					if (failures != null) {
		    			for (int i = 0; i < failures.length(); ++i) {
			    			EventRecord er = new EventRecord();
		    				JSONObject failure = failures.getJSONObject(i);
			    			er.id = failure.optInt( "id" );
			    			er.toRetry = failure.optBoolean( "to_retry" );
			    			er.ecode = failure.optString( "ecode" );
		    				// optInt gives 0 when id is missing, so such entries are not kept for
		    				// retry, and neither are entries with to_retry false.
		    				if (er.id != 0 && er.toRetry) {
		    					retryIds.add(er);
		    				}
		    			}
		    		}
		    		// 再送分以外を削除する
		    		PopinfoSqlStore.clearEventTracking( context, retryIds, range );
		    		if (retryIds.size() > 0) {
		    			// A series starts only once: while one is pending, later failures keep the
		    			// current countdown instead of setting it back to 3.
		    			if (retryPending == 0) {
		    				retryPending = 1;
		    				retryCount = 3;
		    			}
		    		} else {
		    			resetRetry();
		    		}
	    		}
			} catch (Exception e) {
    	     	if (retryPending == 0) {
    	     		retryPending = 1;
    	   			retryCount = 3;
   		     	}
			}
    	}
    	// Trace: a failure sets retryCount to 3, which drops to 2 here and sets an alarm. If the
    	// retry fails, it drops to 1 and another alarm is set. The next failure drops it to 0 and
    	// clears the series, so one series schedules at most two retries.
    	if (retryPending == 1) {
    		--retryCount;
    		if (retryCount <= 0) {
    			resetRetry();
    		} else {
	    		// 次回送信を設定
	    		long retryDelay = 180000;     // 3分後
	    		// The delay is added to elapsedRealtime, so the alarm time is measured on the boot
	    		// clock rather than wall time.
	    		PopinfoHelper.scheduleOneShotAlarm(context, "jp.quavalor.popinfo.sdk.intent.SEND_TRACKED_EVENT_RETRY", SystemClock.elapsedRealtime() + retryDelay );
	    		String alarmTimeFormat = "[ET_INFO] send next timer after180000 retryCount=" + retryCount;
    		}
    	}
	}
	
	/**
	 * Returns what the store reports for the insert. getTimeInMillis is epoch milliseconds
	 * whatever the Calendar's time zone, the same units the 40-day cutoff compares against.
	 */
	static boolean recordEvent(final Context context, final String eventName, final String value) {
		// record sqllite
		
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")); 

		return PopinfoSqlStore.addEventTracking(
				context, 
				eventName, 
				value,
				now.getTimeInMillis()
				);
	}
}
