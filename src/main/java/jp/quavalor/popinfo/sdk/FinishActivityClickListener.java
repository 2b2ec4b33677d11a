package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the host activity. It is used by the non-cancelable webview error dialog (id 13).
 */
final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    FinishActivityClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int into) {
        this.activity.finish();
    }
}
