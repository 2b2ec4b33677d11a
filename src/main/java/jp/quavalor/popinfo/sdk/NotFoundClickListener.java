package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the host activity. It is used by the non-cancelable message-not-found dialog (id 8).
 */
final class NotFoundClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    NotFoundClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int into) {
        this.activity.finish();
    }
}
