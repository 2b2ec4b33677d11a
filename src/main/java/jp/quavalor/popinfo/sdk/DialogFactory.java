/*
 * Builds and shows an SDK dialog chosen by an integer id, and returns the shown dialog or null.
 * Ids 0, 1 and 2 form the first-run chain. At each step the code either shows a dialog whose click
 * listener calls createDialog with the next id, or moves straight on to the next id itself, so
 * each path ends at step 2. There the code reports that initialization has ended and marks the SDK
 * active. The other ids are one-shot progress, error and information dialogs, all shown on the
 * given Activity.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.WindowManager;
import android.widget.EditText;

final class DialogFactory {
    DialogFactory() {
    }

    /**
     * Returns null in three cases: step 2 finishes without a dialog, id has no case, or the window
     * rejects the dialog. Callers that keep the result, for example to dismiss a progress dialog,
     * must check for null. For ids 0 and 1 the result is the dialog that a later step actually
     * showed.
     */
    static AlertDialog createDialog(Activity activity, int id) {
        AlertDialog dialog;
        try {
            switch (id) {
                case 0:
                    // Reported at the start of the chain. Its counterpart,
                    // notifyInitializationEnded, runs at the end of step 2, either here or from
                    // LocationPermissionClickListener.
                    CallbackDispatcher.notifyInitializationStarted(activity);
                    if (MetaDataReader.usesLocation(activity) && !MetaDataReader.getBoolean(activity, "POPINFO_SKIP_INIT_AGREEMENT")) {
                        // Suffixes are added in a fixed order. With both the analytics and Wi-Fi
                        // flags set, the key becomes
                        // popinfo_init_agreement_message_analytics_wifi; with only Wi-Fi set, it
                        // becomes popinfo_init_agreement_message_wifi.
                        String key = "popinfo_init_agreement_message";
                        if (MetaDataReader.getBoolean(activity, "POPINFO_USES_ANALYTICS")) {
                            key = key + "_analytics";
                        }
                        if (MetaDataReader.getBoolean(activity, "POPINFO_USES_WIFI")) {
                            key = key + "_wifi";
                        }
                        // The dialog cannot be cancelled and has one button, so the only way on is
                        // OK, which continues to step 1.
                        dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_information", "string")).setMessage(PopinfoHelper.getResourceId(activity, key, "string")).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, new AgreementClickListener(activity)).show();
                    } else {
                        // When location is not used, or POPINFO_SKIP_INIT_AGREEMENT is set, step 1
                        // runs at once and its dialog becomes the result.
                        dialog = createDialog(activity, 1);
                    }
                    return dialog;
                case 1:
                    // When isPushOptedOut returns false, the push question is skipped and the
                    // chain goes on to step 2.
                    if (!Preferences.isPushOptedOut(activity)) {
                        dialog = createDialog(activity, 2);
                        return dialog;
                    }
                    String key;
                    if (Preferences.getBoolean(activity, "popinfo_popup_enabled")) {
                        key = "popinfo_init_push_message";
                    } else {
                        key = "popinfo_init_push_message_no_popup";
                    }
                    // One listener serves both buttons: it stores the answer from the button id
                    // and then opens step 2.
                    PushPermissionClickListener listener = new PushPermissionClickListener(activity);
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_init_push_title", "string")).setMessage(PopinfoHelper.getFormattedStringResource(activity, key, PopinfoHelper.getAppName(activity))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, listener).setNegativeButton(PopinfoHelper.getStringResource(activity, "popinfo_init_dont_allow"), listener).show();
                    return dialog;
                case 2:
                    if (Preferences.needsAgreement(activity)) {
                        LocationPermissionClickListener locationListener = new LocationPermissionClickListener(activity);
                        key = "popinfo_init_location_message";
                        if (MetaDataReader.getBoolean(activity, "POPINFO_USES_WIFI")) {
                            key = "popinfo_init_location_message_wifi";
                        }
                        dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_init_location_title", "string")).setMessage(PopinfoHelper.getFormattedStringResource(activity, key, PopinfoHelper.getAppName(activity))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, locationListener).setNegativeButton(PopinfoHelper.getStringResource(activity, "popinfo_init_dont_allow"), locationListener).show();
                        return dialog;
                    }
                    // The chain ends here without a location dialog, making the same two calls
                    // that LocationPermissionClickListener makes after an answer.
                    CallbackDispatcher.notifyInitializationEnded(activity);
                    Popinfo.markActive(activity);
                    return null;
                case 3:
                    // The flag is stored before the dialog appears, so it stays set if the user
                    // picks skip or if show throws.
                    Preferences.putBoolean(activity, "popinfo_segment_initialized", true);
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_init_segment_title", "string")).setMessage(PopinfoHelper.getFormattedStringResource(activity, "popinfo_init_segment_message", PopinfoHelper.getAppName(activity))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, new SegmentSettingsClickListener(activity)).setNegativeButton(PopinfoHelper.getResourceId(activity, "popinfo_init_skip", "string"), null).show();
                    return dialog;
                case 4:
                    // Progress dialogs (ids 4, 5 and 9) have no buttons, so the caller must keep
                    // the returned dialog in order to dismiss it.
                    dialog = ProgressDialog.show(activity, null, PopinfoHelper.getStringResource(activity, "popinfo_receiving"));
                    return dialog;
                case 5:
                    dialog = ProgressDialog.show(activity, null, PopinfoHelper.getStringResource(activity, "popinfo_message_connecting"));
                    return dialog;
                case 6:
                    // With ids 6, 10 and 11, OK only dismisses the dialog; with 7, 8 and 13 it
                    // finishes the activity.
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_message_error_network", "string")).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
                    return dialog;
                case 7:
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_message_error_network", "string")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(android.R.string.ok, new FinishActivityClickListener(activity)).show();
                    return dialog;
                case 8:
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_message_not_found", "string")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(android.R.string.ok, new FinishActivityClickListener(activity)).show();
                    return dialog;
                case 9:
                    dialog = ProgressDialog.show(activity, null, PopinfoHelper.getStringResource(activity, "popinfo_saving"));
                    return dialog;
                case 10:
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_saving_failed", "string")).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
                    return dialog;
                case 11:
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_information", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_not_registered", "string")).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
                    return dialog;
                case 12:
                    // The field shows the stored popinfo_id, and the hint appears when that value
                    // is empty.
                    EditText editText = new EditText(activity);
                    editText.setText(Preferences.getOptionalString(activity, "popinfo_id"));
                    editText.setHint(PopinfoHelper.getResourceId(activity, "popinfo_about_no_token", "string"));
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_about_token_title", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_about_token_message", "string")).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).create();
                    // The field is attached between create() and show(), with 8 pixels of spacing
                    // on the left and right and none above or below.
                    dialog.setView(editText, 8, 0, 8, 0);
                    dialog.show();
                    return dialog;
                case 13:
                    dialog = new AlertDialog.Builder(activity).setTitle(PopinfoHelper.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoHelper.getResourceId(activity, "popinfo_webview_error", "string")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(android.R.string.ok, new FinishActivityClickListener(activity)).show();
                    return dialog;
                default:
                    return null;
            }
        } catch (WindowManager.BadTokenException e) {
            return null;
        }
    }
}
