/*
 * Moves the first-run dialog chain from the agreement notice (step 0 in DialogFactory) to the push
 * permission step (step 1) when OK is pressed.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class AgreementClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    AgreementClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DialogFactory.createDialog(this.activity, 1);
    }
}
