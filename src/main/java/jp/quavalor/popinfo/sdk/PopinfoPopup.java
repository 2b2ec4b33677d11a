/*
 * Shows a title-less popup with an icon and a message from the launching intent's extras, where
 * the message is Base64 text that PopinfoHelper decodes. A new intent to the running popup rebinds
 * the same views. A finish broadcast closes it; its receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public final class PopinfoPopup extends PopinfoActivity {
	/**
	 * Only broadcasts from holders of the package's C2D_MESSAGE permission reach it, given the
	 * registration in onCreate.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(PopinfoHelper.getResourceId(this, "popinfo_popup", "layout"));
		this.bindIntent(getIntent());
		
		registerReceiver(
				this.finishReceiver,
				new IntentFilter("jp.quavalor.popinfo.sdk.intent.FINISH_POPUP"),
				getPackageName() + ".permission.C2D_MESSAGE",
				null);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.finishReceiver);
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the shown icon and message with the new intent's extras.
		this.bindIntent(intent);
	}
	
	private void bindIntent(Intent intent) {
		View child = this.findViewById(PopinfoHelper.getResourceId(this, "icon", "id"));
		if (child != null) {
			ImageView iv = (ImageView)(child);
			PopinfoHelper.loadIcon(this, iv, intent.getStringExtra("icon"));
		}
		
		child = this.findViewById(PopinfoHelper.getResourceId(this, "message", "id"));
		if (child != null) {
			((TextView)child).setText(
					PopinfoHelper.decodeBase64String(intent.getStringExtra("message")));
		}
	}
}
