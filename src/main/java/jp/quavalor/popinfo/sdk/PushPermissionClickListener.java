package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class PushPermissionClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    PushPermissionClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int buttonId) {
        // The positive button (allow) enables push and any other button disables it. Either way
        // the push answer is recorded and step 2 follows.
        Preferences.setEnabled(this.activity, DialogInterface.BUTTON_POSITIVE == buttonId);
        Preferences.putBoolean(this.activity, "popinfo_agreement_push", true);
        DialogFactory.createDialog(this.activity, 2);
    }
}
