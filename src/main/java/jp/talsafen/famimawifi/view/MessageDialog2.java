/*
 * Confirmation dialog drawn from the fragment_confirm_dialog2 layout, with a message, an optional
 * title and two buttons. Values from the constructor and setters are read only in show(), so they
 * must be set before it. Both buttons dismiss the dialog unless a listener replaces that
 * behaviour. The context must be a BaseActivity, and show() does nothing while that activity is
 * finishing.
 */
package jp.talsafen.famimawifi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.ui.BaseActivity;

/**
 * ダイアログ2
 */

public class MessageDialog2 extends AlertDialog {
    private String message;
    private String messageTitle;
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;
    private Context context;

    public MessageDialog2(Context context, String message) {
        super(context);
        this.message = message;
        this.context = context;
    }
    /**
     * Returns this for chaining; the listener replaces the default dismiss, so it should dismiss
     * the dialog itself where needed.
     */
    public MessageDialog2 setPositiveClickListener(View.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
        return this;

    }
    /**
     * Returns this for chaining; a null or unset listener leaves the cancel button with a default
     * that only dismisses.
     */
    public MessageDialog2 setNegativeClickListener(
            View.OnClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
        return this;
    }
    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }
    @Override
    public void show() {
        // The cast throws ClassCastException for a Context that is not a BaseActivity.
        BaseActivity activity = (BaseActivity) context;
        if (!activity.isFinishing()) {
            // Content goes in after super.show(), since AlertDialog installs its own layout on the
            // first show and would overwrite anything set before.
            super.show();
            setCanceledOnTouchOutside(false);
            Window window = getWindow();
            window.setContentView(R.layout.fragment_confirm_dialog2);
            TextView textView = (TextView) window
                    .findViewById(R.id.confirm_dialog_text);
            textView.setText(message);
            TextView title = (TextView) window
                    .findViewById(R.id.dialog_title_text);
            Button confirmButton = (Button) window
                    .findViewById(R.id.dialog_confirm_btn);
            Button cancelButton = (Button) window
                    .findViewById(R.id.dialog_cancel_btn);
            // The title view becomes visible only when a title was set; otherwise the layout
            // decides.
            if (messageTitle != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(messageTitle);
            }
            if (positiveClickListener == null) {
                positiveClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MessageDialog2.this.dismiss();
                    }
                };
            }
            confirmButton.setOnClickListener(positiveClickListener);
            // The cancel button is always wired: without a listener it gets one that just
            // dismisses, stored in the field for later show() calls.
            if (negativeClickListener == null) {
                negativeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MessageDialog2.this.dismiss();
                    }
                };
            }
            cancelButton.setOnClickListener(negativeClickListener);
        }
    }
}
