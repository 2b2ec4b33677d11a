package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the host activity. It is used by the non-cancelable error dialogs (ids 7, 8 and 13).
 */
final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    FinishActivityClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
