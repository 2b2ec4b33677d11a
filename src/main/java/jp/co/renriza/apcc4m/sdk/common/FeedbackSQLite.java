/*
 * Stores feedback comment rows in a local SQLite table, coll_feedback_detail, and moves them in
 * and out as CollFeedbackDetailQuery objects. Each of the five query methods builds a fresh helper
 * on the saved Context, opens a writable database, runs one parameterized statement and closes the
 * database at the end. The fields other than context only hold working values that each method
 * reassigns before use. Rows are listed by feedback_id, deleted or rating-looked-up by
 * create_time_stamp, and have fail_flag updated by _id.
 */
package jp.co.renriza.apcc4m.sdk.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.renriza.apcc4m.sdk.bean.CollFeedbackDetailQuery;

/**
 * 
 * Present SQLite
 *
 */
public class FeedbackSQLite extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper as the database name; the same text is also the table name in
	 * every statement.
	 */
	private static final String name = "coll_feedback_detail";
	private static final int version = 1;
	private Context context;
	private FeedbackSQLite feedbackSQLite;
	private SQLiteDatabase db;
	private List<CollFeedbackDetailQuery> collList;
	private CollFeedbackDetailQuery collFeedbackDetailQuery;
	private Cursor cursor;
	private int ratingBar;
	
	public FeedbackSQLite(Context context) {
		super(context, name, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps this from failing when the table is already there; the table has no
		// primary key or unique constraint, so duplicate _id or timestamp values can be stored.
		db.execSQL("CREATE TABLE IF NOT EXISTS coll_feedback_detail("
		+ "_id varchar(40),"
				
		+ "comment varchar(100),"
				
		+ "create_time_stamp varchar(40),"
				
		+ "feedback_id varchar(40),"
				
		+ "reply_flag integer,"
				
		+ "fail_flag integer,"
			
		+ "ratingBar integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Insert column data
	 * 
	 * @param collFeedbackDetailQuery
	 *            instand class CollFeedbackDetailQuery
	 *           
	 */
	
	public void insertByQuery(CollFeedbackDetailQuery collFeedbackDetailQuery) {
		feedbackSQLite = new FeedbackSQLite(context);
		db = feedbackSQLite.getWritableDatabase();

		db.execSQL(
				"insert into coll_feedback_detail("
					+ "_id,comment,create_time_stamp,feedback_id,reply_flag,fail_flag,ratingBar) values(?,?,?,?,?,?,?)",
						new Object[] { collFeedbackDetailQuery.get_id(),
						collFeedbackDetailQuery.getComment(),
						collFeedbackDetailQuery.getCreate_time_stamp(),
						collFeedbackDetailQuery.getFeedback_id(),
						collFeedbackDetailQuery.getReply_flag(),
						collFeedbackDetailQuery.getFail_flag(),
						collFeedbackDetailQuery.getRatingBar() });

		db.close();
	}

	/**
	 * Delete Filter Column Data
	 * 
	 * @param create_time_stamp the timestamp of filter column
	 * 
	 */
	
	public void deleteByQuery(String create_time_stamp) {
		feedbackSQLite = new FeedbackSQLite(context);
		db = feedbackSQLite.getWritableDatabase();

		// Removes every row sharing this timestamp, not just one.
		db.execSQL("delete from coll_feedback_detail where create_time_stamp=?",
				new String[] { create_time_stamp });

		db.close();
	}

	/**
	 * Update Filter Column Data
	 * 
	 * @param collFeedbackDetailQuery
	 *            instand class CollFeedbackDetailQuery
	 * 
	 */
	
	public void updateByQuery(CollFeedbackDetailQuery collFeedbackDetailQuery) {
		feedbackSQLite = new FeedbackSQLite(context);
		db = feedbackSQLite.getWritableDatabase();

		// Only fail_flag is written; the other fields of the argument are ignored, and every row
		// with the given _id is changed.
		db.execSQL("update coll_feedback_detail "
					+ "set fail_flag=? "
						+ " where _id=?",
					new Object[] { collFeedbackDetailQuery.getFail_flag(),
							collFeedbackDetailQuery.get_id() });

		db.close();
	}

	/**
	 * Select Filter Column Data
	 * 
	 * @param feedback_id
	 *            feedback sequence
	 * @return rows of the feedback
	 */
	
	public List<CollFeedbackDetailQuery> selectByQuery(String feedback_id) {
		collList = new ArrayList<CollFeedbackDetailQuery>();

		feedbackSQLite = new FeedbackSQLite(context);
		db = feedbackSQLite.getWritableDatabase();

		cursor = db.rawQuery("select * from coll_feedback_detail"
								+ " where feedback_id=?",
				new String[] { feedback_id });

		while (cursor.moveToNext()) {
			collFeedbackDetailQuery = new CollFeedbackDetailQuery();
			// Indexes 0 to 6 follow the column order of the CREATE TABLE in onCreate, which select
			// * returns; reordering those columns would fill these fields with the wrong values.
			collFeedbackDetailQuery.set_id(cursor.getString(0));
			collFeedbackDetailQuery.setComment(cursor.getString(1));
			collFeedbackDetailQuery.setCreate_time_stamp(cursor.getString(2));
			collFeedbackDetailQuery.setFeedback_id(cursor.getString(3));
			collFeedbackDetailQuery.setReply_flag(cursor.getInt(4));
			collFeedbackDetailQuery.setFail_flag(cursor.getInt(5));
			collFeedbackDetailQuery.setRatingBar(cursor.getInt(6));
			collList.add(collFeedbackDetailQuery);
		}

		cursor.close();
		db.close();

		return collList;
	}
	
	/**
	 * Returns the ratingBar of the last matching row, or 0 with no match.
	 */
	public int selectByCreateTimeStamp (String createTimeStamp){
		feedbackSQLite = new FeedbackSQLite(context);
		db = feedbackSQLite.getWritableDatabase();

		cursor = db.rawQuery("select * from coll_feedback_detail"
								+ " where create_time_stamp=?",
				new String[] { createTimeStamp });

		// ratingBar is a field, so it is reset here; otherwise a lookup with no match would return
		// the previous call's value.
		ratingBar = 0;
		while (cursor.moveToNext()) {
			ratingBar = cursor.getInt(6);
		}

		cursor.close();
		db.close();

		return ratingBar;
	}
	
}
