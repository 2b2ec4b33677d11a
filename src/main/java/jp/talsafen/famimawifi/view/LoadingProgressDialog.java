/*
 * Modal loading dialog showing an animated image and a message. createDialog builds the dialog
 * with its theme and layout and stores it in a static field. The other methods then act on that
 * stored dialog rather than on the instance they are called on. So createDialog must run first,
 * and the most recently created dialog is the one they change.
 */
package jp.talsafen.famimawifi.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.talsafen.famimawifi.R;

/**
 * Description:ロード中Dialog
 */

public class LoadingProgressDialog extends Dialog {

    /**
     * Holds the last dialog from createDialog; each call replaces it.
     */
    private static LoadingProgressDialog loadingProgressDialog;

    private LoadingProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static LoadingProgressDialog createDialog(Context context) {
        loadingProgressDialog = new LoadingProgressDialog(context, R.style.CustomProgressDialog);
        loadingProgressDialog.setContentView(R.layout.loading_progress_dialog);
        WindowManager.LayoutParams layoutParams = loadingProgressDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Back dismisses the dialog even after initStart makes it non-cancelable; returning false
        // also leaves the key event to default handling.
        loadingProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        return loadingProgressDialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (loadingProgressDialog == null) {
            return;
        }
        // Starts the frame animation set as loading_image's background on each focus change, once
        // the window is attached; the cast requires that background to be an AnimationDrawable.
        ImageView imageView = (ImageView) loadingProgressDialog
                .findViewById(R.id.loading_image);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
    }

    public void setMessage(String message) {
        // Works before or after show, because createDialog already set the content view holding
        // loading_text.
        TextView loadingText = (TextView) loadingProgressDialog.findViewById(R.id.loading_text);
        loadingText.setText(message);
    }

    public void initStart(String message) {
        // setCancelable(false) blocks ordinary back-press and outside-touch cancel, but the key
        // listener still dismisses on back.
        loadingProgressDialog.setCancelable(false);
        loadingProgressDialog.setMessage(message);
        loadingProgressDialog.show();
    }
}
