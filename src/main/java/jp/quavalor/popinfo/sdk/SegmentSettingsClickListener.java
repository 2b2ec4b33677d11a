/*
 * Opens the segment settings screen when OK is pressed on the segment dialog that DialogFactory
 * shows for id 3.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class SegmentSettingsClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    SegmentSettingsClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface interfaceDialog, int which) {
        Popinfo.showSegmentSettings(this.activity);
    }
}
