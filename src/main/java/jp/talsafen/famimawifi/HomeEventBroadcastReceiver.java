package jp.talsafen.famimawifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Homeキーの押下を受信する。 <br>
 * Registered at run time by a dialog activity for ACTION_CLOSE_SYSTEM_DIALOGS; when the Home key
 * closed the system dialogs (extra "reason" = "homekey"), it finishes that activity, which is the
 * context the receiver is called with.
 */
public class HomeEventBroadcastReceiver extends BroadcastReceiver {

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
				&& SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))
				&& context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
