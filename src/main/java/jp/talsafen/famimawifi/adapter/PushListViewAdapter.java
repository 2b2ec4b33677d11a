/*
 * Shows push notifications from a supplied list, one row per PushInfo with its title, the first
 * ten characters of its push time and a new-mark icon for unread items. Rows are reused through
 * convertView, and a ListItemView holder kept in the view tag means findViewById runs only when a
 * row is first inflated.
 */
package jp.talsafen.famimawifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.PushInfo;

public class PushListViewAdapter extends BaseAdapter {
	private List<PushInfo> listItems;
	private LayoutInflater listContainer;

	public PushListViewAdapter(Context context, List<PushInfo> pushInfoList) {
		listContainer = LayoutInflater.from(context);
		// The list is kept by reference, so changes the caller makes to it show up on the next
		// getCount and getView.
		this.listItems = pushInfoList;
	}

	static class ListItemView {
		public TextView title;
		public TextView time;
		public ImageView newIcon;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ListItemView listItemView = null;

		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.fragment_push_item,
					null);
			listItemView = new ListItemView();
			listItemView.title = (TextView) convertView
					.findViewById(R.id.push_title);
			listItemView.time = (TextView) convertView
					.findViewById(R.id.push_time);
			listItemView.newIcon = (ImageView) convertView
					.findViewById(R.id.new_push_icon);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		PushInfo pushInfo = listItems.get(position);
		listItemView.title.setText(pushInfo.getPush_title());
		// Needs a push time of at least ten characters; a shorter or null value throws while the
		// row is built.
		listItemView.time.setText(pushInfo.getPush_time().substring(0, 10));
		// Only the read flag "0" shows the icon; null or any other value hides it, and INVISIBLE
		// keeps its space in the row.
		if ("0".equals(pushInfo.getRead_flag())) {
			listItemView.newIcon.setVisibility(View.VISIBLE);
		} else {
			listItemView.newIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

}
