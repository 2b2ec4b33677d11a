/*
 * Keeps messages in a SQLite table named messages in popinfo.db and serves it through content URIs
 * for the whole table and for one row by id. query, insert, update and delete resolve the URI with
 * a lazily built matcher and reject other URIs with IllegalArgumentException. Writes call
 * notifyChange, and query tags its cursor with the request URI so it can refresh. DatabaseHelper
 * creates the schema at version 4 and migrates older versions, dropping the table when a step
 * fails. Two static helpers work through the content resolver: one prunes each category to its
 * newest messages, the other sets a message's read flag.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class PopinfoMessageProvider extends ContentProvider {
	private static UriMatcher uriMatcher = null;
	/**
	 * Created in onCreate; every CRUD method opens its database through it.
	 */
	private DatabaseHelper dbHelper;
	
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count;
		
		switch (getUriMatcher().match(uri)) {
		case 1:
			count = db.delete("messages", selection, selectionArgs);
			break;
		case 2:
			// For messages/7, segment 1 is 7; a caller selection is ANDed on, giving _id=7 AND
			// (read=0) for a selection of read=0.
			String id = uri.getPathSegments().get(1);
			count = db.delete("messages", "_id=" + id +
				(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
						selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public final String getType(Uri uri) {
		return null;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues initialValues) {
		// Only the table URI accepts inserts; an item URI is rejected.
		if (getUriMatcher().match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		ContentValues values;
		if (initialValues != null) {
			// Copied so that adding created never changes the caller's values.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		Long now = Long.valueOf(System.currentTimeMillis());
		
		if (values.containsKey("created") == false) {
			values.put("created", now);
		}
		
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// replace inserts, or overwrites a row that conflicts on a unique key such as _id; shop is
		// the null-column hack that lets an empty value set still insert. It returns -1 on
		// failure, which becomes the SQLException below.
		long rowId = db.replace("messages", "shop", values);
		if (rowId >= 0) {
			// The returned row URI is built from buildMessagesUri, not from the URI passed in.
			Uri messagesUri = ContentUris.withAppendedId(
					Popinfo.MessageColumns.buildMessagesUri(getContext()), rowId);
			getContext().getContentResolver().notifyChange(messagesUri, null);
			return messagesUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public final boolean onCreate() {
		this.dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		switch (getUriMatcher().match(uri)) {
			case 1:
				queryBuilder.setTables("messages");
				break;
			case 2:
				queryBuilder.setTables("messages");
				// For an item URI, the id filter is added alongside any caller selection.
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		if (TextUtils.isEmpty(sortOrder)) {
			// The default ordering matches the descending index on sent created in onCreate.
			sortOrder = "sent DESC";
		}

		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count;
		
		switch (getUriMatcher().match(uri)) {
		case 1:
			count = db.update("messages", values, selection, selectionArgs);
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			// Combines the id and the caller selection the same way as delete.
			count = db.update("messages", values, "_id=" + id +
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	//--------------------------------------------------------------------------------
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 4 is the current schema; an existing database at a lower version goes
			// through onUpgrade first.
			super(context, "popinfo.db", null, 4);
		}
		
		/**
		 * Drops every stored message and rebuilds the current schema.
		 */
		private void recreateDatabase(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS messages");
			onCreate(db);
		}
		
		/**
		 * On failure, logs the error, rebuilds the table and returns false so the caller stops
		 * migrating.
		 */
		private boolean addCategoryColumn(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE messages ADD COLUMN category TEXT DEFAULT ''");
			} catch (Exception e) {
				Log.e("popinfo", e.getMessage());
				recreateDatabase(db);
				return false;
			}
			return true;
		}
		
		private boolean addReadColumn(SQLiteDatabase db) {
			try {
				// Existing rows get read 1, so messages stored before the upgrade count as read.
				db.execSQL("ALTER TABLE messages ADD COLUMN read INTEGER DEFAULT 1");
			} catch (Exception e) {
				Log.e("popinfo", e.getMessage());
				recreateDatabase(db);
				return false;
			}
			return true;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// No column has a default here, so a newly inserted row without read or category
			// leaves them null.
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY," +
					"type TEXT," +
					"test INTEGER," +
					"shop TEXT," +
					"icon TEXT," +
					"title TEXT," +
					"content_type TEXT," +
					"content TEXT," +
					"url TEXT," +
					"sent INTEGER," +
					"category TEXT," +
					"created INTEGER," +
					"read INTEGER);");
			db.execSQL("CREATE INDEX messages_sent_index ON messages (sent DESC);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each old version applies only its missing steps: version 2 adds category and then
			// read, and version 3 adds only read. Any other version drops all data.
			switch (oldVersion) {
			case 1:
				Log.w("popinfo", "Upgrading database from version " + oldVersion + " to " + newVersion);
				// These three columns go in one transaction. If any of them fails, the exception
				// is swallowed and endTransaction without success rolls back all three.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT");
					db.execSQL("ALTER TABLE messages ADD COLUMN test INTEGER");
					db.execSQL("ALTER TABLE messages ADD COLUMN content_type TEXT");
					db.setTransactionSuccessful();
				} catch (Exception e) {
					;
				} finally {
					db.endTransaction();
				}
				if (addCategoryColumn(db) == false) {
					recreateDatabase(db);
					return;
				}
				if (addReadColumn(db) == false) {
					recreateDatabase(db);
				}
				break;
			case 2:
				if (addCategoryColumn(db) == false) {
					recreateDatabase(db);
					return;
				}
				if (addReadColumn(db) == false) {
					recreateDatabase(db);
					return;
				}
				break;
			case 3:
				if (addReadColumn(db) == false) {
					recreateDatabase(db);
					return;
				}
				break;
			default:
				Log.w("popinfo", "Upgrading database from version " + oldVersion + " to " +
						newVersion + ", which will destroy all old data");
				recreateDatabase(db);
				break;
			}
		}
	}
	
	private synchronized UriMatcher getUriMatcher() {
		if (uriMatcher == null) {
			// The authority is the package name plus .popinfo; code 1 is the table and code 2 a
			// numeric row id. The matcher is static, so it is built once per process.
			String authority = getContext().getPackageName() + ".popinfo";
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(authority, "messages", 1);
			uriMatcher.addURI(authority, "messages/#", 2);
		}
		return uriMatcher;
	}
	
	//--------------------------------------------------------------------------------
	
	static void deleteOldMessages(Context context) {
		// The DISTINCT category projection returns each category once.
		Cursor categoryCursor = context.getContentResolver().query(
				Popinfo.MessageColumns.buildMessagesUri(context),
				new String[]{"DISTINCT category"},
				null,
				null,
				null);
		if (categoryCursor.moveToFirst()) {
			for (int i = 0; i < categoryCursor.getCount(); i++) {
				// String.valueOf turns a null category into the text null.
				String category = String.valueOf(categoryCursor.getString(0));
				
				// Keeps the newest messages of each category and deletes the older ones
				String where = "%s=? AND %s <= (SELECT %s FROM %s WHERE %s=? ORDER BY %s DESC LIMIT 1 OFFSET %d)";
				where = String.format(where,
						"category",
						"sent",
						"sent",
						"messages",
						"category",
						"sent",
						Preferences.getMessagesNum(context));
				
				// With a count of 3 and sent values 50, 40, 30, 20 and 10, OFFSET 3 picks 20, so
				// 20 and 10 are deleted. Rows tied with the cutoff go too. A category with no more
				// rows than the count makes the subquery null, so nothing is deleted.
				context.getContentResolver().delete(
						Popinfo.MessageColumns.buildMessagesUri(context), where, new String[]{category, category});
				
				categoryCursor.moveToNext();
			}
		}
		categoryCursor.close();
	}
	
	public static boolean updateReadFlag(Context context, String messageId, int readState) {
		boolean result = false;
		String[] args = new String[1];
		args[0] = messageId;
		
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("read", readState);
		// Goes through the table URI with an _id selection; returns true when at least one row
		// changed.
		result = cr.update(Popinfo.MessageColumns.buildMessagesUri(context), values, "_id=?", args) > 0;
		
		return result;
	}
}
