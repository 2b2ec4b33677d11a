/*
 * Shows the popup text of a received push message in a dialog-style activity, taking the PushInfo
 * from the launching intent. onCreate registers a broadcast receiver, binds the views, fills them
 * from the PushInfo and only then wires the buttons, so showUI and the listeners can rely on
 * fields set by initView. The detail button hands the same PushInfo on to PushDetailActivity and
 * closes this screen. The close button or any key press just closes it. onDestroy clears the
 * shared SystemUtil.hasDialog flag and unregisters the receiver registered in onCreate.
 */
package jp.talsafen.famimawifi.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.talsafen.famimawifi.HomeEventBroadcastReceiver;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.SystemUtil;

public class NotificationDialogActivity extends Activity {
	private static final String TAG = "NotificationDialogActivity";
	private PushInfo mPushInfo;

	private TextView notification_dialog_content_text;
	private Button notification_dialog_show_btn;
	private Button notification_dialog_close_btn;
	private HomeEventBroadcastReceiver homeEventBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_dialog);
		// The receiver listens for ACTION_CLOSE_SYSTEM_DIALOGS and is created here and
		// unregistered in onDestroy, so it lives exactly as long as this activity.
		registerReceiver();
		initView();
		// Must follow initView, because it reads mPushInfo and the views that initView fills in.
		showUI();
		setListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not just back, closes the dialog before the event is passed on.
		finish();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		// Resets the static flag in SystemUtil so other code sees that no push dialog is open any
		// more.
		SystemUtil.hasDialog = false;
		Log.i(TAG, "プッシュダイアログ有無区分: " + SystemUtil.hasDialog);
		unregisterReceiver(homeEventBroadcastReceiver);
		super.onDestroy();
	}

	private void registerReceiver() {
		homeEventBroadcastReceiver = new HomeEventBroadcastReceiver();
		registerReceiver(homeEventBroadcastReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private void initView() {
		mPushInfo = (PushInfo) getIntent().getSerializableExtra(
				FMConst.IN_PUSH_INFO);

		notification_dialog_content_text = (TextView) findViewById(R.id.notification_dialog_content_text);
		notification_dialog_show_btn = (Button) findViewById(R.id.notification_dialog_show_btn);
		notification_dialog_close_btn = (Button) findViewById(R.id.notification_dialog_close_btn);
	}

	private void showUI() {
		// The button's label is changed to notification_showDetil only when the push has a title;
		// otherwise the label from the layout is kept.
		if (mPushInfo.getPush_title() != null) {
			notification_dialog_show_btn
					.setText(R.string.notification_showDetil);
		}

		notification_dialog_content_text.setText(mPushInfo.getPush_popup());
	}

	private void setListener() {

		notification_dialog_show_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(NotificationDialogActivity.this,
						PushDetailActivity.class);
				// The detail screen opens in a new task that is kept out of the recent-apps list,
				// and it receives the same PushInfo this dialog showed.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra(FMConst.IN_PUSH_INFO, mPushInfo);

				startActivity(intent);
				finish();
			}
		});
		notification_dialog_close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Returning true consumes every touch that no view handled, so tapping outside the buttons
		// does nothing.
		return true;
	};
}
