/*
 * Shows stored push messages as a list: either every category, capped at a stored count, or only
 * the category named by the category extra. onCreate picks a layout, queries the message provider
 * and hands the cursor to MessageCursorAdapter, which fills each row with icon, shop, title and a
 * relative sent time. Tapping a row opens PopinfoMessageView with that row's id. While the
 * activity is resumed, an update broadcast requeries the shared cursor so the list refreshes, and
 * onDestroy closes that cursor. Opening the list also clears all of the app's notifications.
 */
package jp.quavalor.popinfo.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class PopinfoList extends PopinfoActivity {
	public static final String EXTRA_CATEGORY = "category";
	public static final String CATEGORY_ALL = "category_all";
	
	/**
	 * Set from the intent extra in onCreate; null means all categories are listed.
	 */
	String category = null;
	/**
	 * Set to true only when no category was given; with a category it stays null rather than
	 * false.
	 */
	Boolean allCategory = null;
	
	/**
	 * Binds each cursor row to the popinfo_list_row layout; any row view missing from the layout
	 * is skipped rather than failing.
	 */
	private static class MessageCursorAdapter extends CursorAdapter {
		final PopinfoList list;
		private LayoutInflater inflater;

		public MessageCursorAdapter(PopinfoList aList, Context context, Cursor c) {
			super(context, c);
			list = aList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			View child;
			child = view.findViewById(PopinfoHelper.getResourceId(context, "icon", "id"));
			if (child != null) {
				ImageView iv = (ImageView)(child);
				PopinfoHelper.loadIcon(
						context, iv,
						cursor.getString(cursor.getColumnIndex("icon")));
			}
			child = view.findViewById(PopinfoHelper.getResourceId(context, "name", "id"));
			if (child != null) {
				((TextView)child).setText(cursor.getString(
						cursor.getColumnIndex("shop")));
			}
			child = view.findViewById(PopinfoHelper.getResourceId(context, "title", "id"));
			if (child != null) {
				((TextView)child).setText(cursor.getString(
						cursor.getColumnIndex("title")));
			}
			child = view.findViewById(PopinfoHelper.getResourceId(context, "time", "id"));
			if (child != null) {
				long time = cursor.getLong(
						cursor.getColumnIndex("sent"));
				String res, editStr;
				
				long currentTime = System.currentTimeMillis();
				// Age in milliseconds picks the label, using integer division: 1,500,000 ms gives
				// 25 minutes ago, and 9,000,000 ms is past an hour so it gives 2 hours ago.
				long diff = currentTime - time;
				if (diff < (60 * 60 * 1000)) {
					res = PopinfoHelper.getStringResource(this.list, "popinfo_mins_ago");
					editStr = String.format(res, diff / (60 * 1000));
				} else if (diff < (12 * 60 * 60 * 1000)) {
					res = PopinfoHelper.getStringResource(this.list, "popinfo_hrs_ago");
					editStr = String.format(res, diff / (60 * 60 * 1000));
				} else {
					// From twelve hours on, dates are compared by calendar day in the default time
					// zone; the same day as now gives the today label.
					Calendar now = Calendar.getInstance();
					now.setTime(new Date(currentTime));
					int year  = now.get(Calendar.YEAR);
					int month = now.get(Calendar.MONTH);
					int day   = now.get(Calendar.DAY_OF_MONTH);
					now.setTime(new Date(time));
					if ((now.get(Calendar.YEAR) == year) &&
							(now.get(Calendar.MONTH) == month) &&
							(now.get(Calendar.DAY_OF_MONTH) == day)) {
						res = PopinfoHelper.getStringResource(this.list, "popinfo_today");
						editStr = res;
					} else {
						// Moving the sent date forward one day and landing on today means it was
						// sent yesterday; Calendar rolls over month and year ends, so Dec 31
						// becomes Jan 1.
						now.add(Calendar.DAY_OF_MONTH, 1);
						if ((now.get(Calendar.YEAR) == year) &&
								(now.get(Calendar.MONTH) == month) &&
								(now.get(Calendar.DAY_OF_MONTH) == day)) {
							res = PopinfoHelper.getStringResource(this.list, "popinfo_yesterday");
							editStr = res;
						} else {
							// Anything older is formatted using the popinfo_date string resource
							// as the date pattern.
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									PopinfoHelper.getStringResource(this.list, "popinfo_date"));
							editStr = dateFormat.format(time);
						}
					}
				}
				
				((TextView)child).setText(editStr);
			}
			// Stores the row's read column on the row view as a Long tag.
			view.setTag(Long.valueOf(cursor.getLong(
					cursor.getColumnIndex("read"))));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(
					PopinfoHelper.getResourceId(context, "popinfo_list_row", "layout"),
					parent, false);
			bindView(view, context, cursor);
			return view;
		}
	}
	
	private ListView listView;
	private Cursor cursor;
	private BroadcastReceiver updateReceiver;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int id;
		
		// 1.意図チェック
		this.category = getIntent().getStringExtra(EXTRA_CATEGORY);
		
		// 2.コンテンツsetView
		if (this.category != null) {
			// For example, category news looks up the layout popinfo_list_news; a missing layout
			// gives id 0 and falls back to popinfo_list.
			id = PopinfoHelper.getResourceId(this, "popinfo_list_" + this.category, "layout");
		} else {
			id = 0;
		}
		if (id == 0) {
			setContentView(PopinfoHelper.getResourceId(this, "popinfo_list", "layout"));
		} else {
			setContentView(id);
		}
		
		// 3.ビューの取得
		this.listView = (ListView)(this.findViewById(
				getResources().getIdentifier("list", "id", "android")));
		// The layout must contain views with the platform ids list and empty; the empty view shows
		// while the cursor has no rows.
		this.listView.setEmptyView(this.findViewById(
				getResources().getIdentifier("empty", "id", "android")));
		
		// ヘッダビューの追加
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The header is added only in landscape and before setAdapter, which older ListView
			// versions require; passing false makes it unselectable.
			id = PopinfoHelper.getResourceId(this, "popinfo_list_header", "layout");
			if (id > 0) {
				View header = getLayoutInflater().inflate(id, null);
				this.listView.addHeaderView(header, null, false);
			}
		}
		
		// カテゴリタイトルの表示
		this.allCategory = null;
		if (this.category != null) {
			try {
				// Any failure looking up the category title is swallowed, leaving the list_header
				// text as the layout has it.
				String title = PopinfoHelper.getFormattedStringResource(this,
						"popinfo_category_" + this.category, new Object[]{null});
				if (title != null) {
					TextView textView = (TextView)this.findViewById(
							PopinfoHelper.getResourceId(this, "list_header", "id"));
					if (textView != null) {
						textView.setText(title);
					}
				}
			} catch (Exception e) {
			}
		} else {
			this.allCategory = true;
		}
		
		// 4.カーソルの生成
		String sortOrder = null;
		String selection = null;
		String[] selectionArgs = null;
		if (this.category == null) {
			// Without a category, the row cap is appended to the sort order, so a count of 50
			// gives sent DESC LIMIT 50. A category query has no cap and a null sort order, so the
			// provider's default sent DESC applies.
			sortOrder = String.format("%s DESC LIMIT %d",
					"sent",
					Preferences.getMessagesNum(this));
			this.cursor = getContentResolver().query(
					Popinfo.MessageColumns.buildMessagesUri(this),
					null,
					selection,
					null,
					sortOrder);
		} else {
			selection = "category=?";
			selectionArgs = new String[]{category};
			this.cursor = getContentResolver().query(
					Popinfo.MessageColumns.buildMessagesUri(this),
					null,
					selection,
					selectionArgs,
					sortOrder);
		}
		
		// 5.アダプタに関連付け
		MessageCursorAdapter adapter = new MessageCursorAdapter(this, this, this.cursor);
		this.listView.setAdapter(adapter);
		
		// 6.リスナ
		this.listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id passed here is the row's _id as supplied by CursorAdapter, sent as a
				// string; header rows shift position but not id.
				Intent intent = new Intent(PopinfoList.this, PopinfoMessageView.class);
				intent.putExtra("id", String.valueOf(id));
				int flags = intent.getFlags();
				flags = flags | Intent.FLAG_ACTIVITY_NEW_TASK;
				intent.setFlags(flags);
				startActivity(intent);
			}
		});
		
		// 7.アイコン
		View child = this.findViewById(PopinfoHelper.getResourceId(this, "icon", "id"));
		if (child != null) {
			ImageView iv = (ImageView)(child);
			// loadIcon gets null here, whereas rows pass each message's icon value.
			PopinfoHelper.loadIcon(this, iv, null);
		}
		
		// 8.タイトル
		child = this.findViewById(PopinfoHelper.getResourceId(this, "title", "id"));
		if (child != null) {
			((TextView)child).setText(PopinfoHelper.getFormattedStringResource(this,
					"popinfo_list_title", PopinfoHelper.getAppName(this)));
		}
		
		// 通知のクリア
		NotificationManager notificationManager;
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only those for this category.
		notificationManager.cancelAll();
		
		// リスト情報の更新
		Popinfo.updateListData(this);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		
		if (this.cursor != null) {
			this.cursor.close();
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		
		// Paired with onResume, so updates are received only while the list is in the foreground;
		// clearing the field prevents a second unregister.
		if (this.updateReceiver != null) {
			unregisterReceiver(this.updateReceiver);
			this.updateReceiver = null;
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		
		this.updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (PopinfoList.this.cursor != null) {
					PopinfoList.this.cursor.requery();
				}
			}
		};
		// Only broadcasts from senders holding the package's C2D_MESSAGE permission are delivered,
		// and each one requeries the cursor the adapter shows.
		registerReceiver(
				this.updateReceiver,
				new IntentFilter("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST"), getPackageName() + ".permission.C2D_MESSAGE", null);
	}
}
