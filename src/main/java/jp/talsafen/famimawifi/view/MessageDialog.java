/*
 * Confirmation dialog drawn from the fragment_confirm_dialog layout, with a message, an optional
 * title, a confirm button and an optional cancel button. The constructor and setters only store
 * values, and show() builds the view from them, so every setter must be called before show() to
 * take effect. The context must be a BaseActivity, and nothing appears while that activity is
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
 * ダイアログ
 */

public class MessageDialog extends AlertDialog {
    private String message;
    private String messageTitle;
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;
    /**
     * Kept for the BaseActivity cast in show(); any other Context makes that cast throw
     * ClassCastException.
     */
    private Context context;

    public MessageDialog(Context context, String message) {
        super(context);
        this.message = message;
        this.context = context;
    }
    /**
     * Returns this for chaining. A supplied listener replaces the default that dismisses, so it
     * must dismiss the dialog itself where that is wanted.
     */
    public MessageDialog setPositiveClickListener(View.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
        return this;

    }
    /**
     * Setting this is what makes the cancel button visible in show(); while it is null the button
     * keeps whatever visibility the layout gives it.
     */
    public MessageDialog setNegativeClickListener(
            View.OnClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
        return this;
    }
    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }
    @Override
    public void show() {
        BaseActivity activity = (BaseActivity) context;
        if (!activity.isFinishing()) {
            // The custom layout is installed after super.show(), because AlertDialog sets up its
            // own content during the first show and would replace a layout set earlier.
            super.show();
            setCanceledOnTouchOutside(false);
            Window window = getWindow();
            window.setContentView(R.layout.fragment_confirm_dialog);
            TextView textView = (TextView) window
                    .findViewById(R.id.confirm_dialog_text);
            textView.setText(message);
            TextView title = (TextView) window
                    .findViewById(R.id.dialog_title_text);
            Button confirmButton = (Button) window
                    .findViewById(R.id.dialog_confirm_btn);
            Button cancelButton = (Button) window
                    .findViewById(R.id.dialog_cancel_btn);
            // The title view is made visible only when a title was set; otherwise its visibility
            // comes from the layout.
            if (messageTitle != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(messageTitle);
            }
            if (positiveClickListener == null) {
                // The default is written back into the field, so later show() calls reuse it.
                positiveClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MessageDialog.this.dismiss();
                    }
                };
            }
            confirmButton.setOnClickListener(positiveClickListener);
            if (negativeClickListener != null) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(negativeClickListener);
            }
        }
    }
}
