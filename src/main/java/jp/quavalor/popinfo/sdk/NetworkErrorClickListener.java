package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the host activity. It is used by the non-cancelable network error dialog (id 7).
 */
final class NetworkErrorClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    NetworkErrorClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int into) {
        this.activity.finish();
    }
}
