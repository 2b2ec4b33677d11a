/*
 * Stores the user's answer to the location question, then closes the first-run chain by reporting
 * that initialization has ended and marking the SDK active. These are the same final calls
 * DialogFactory makes when no location question is needed.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    LocationPermissionClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int buttonId) {
        // Location and Wi-Fi use follow one answer: true only for the positive button, false for
        // any other.
        Preferences.putBoolean(this.activity, "popinfo_location_enabled", DialogInterface.BUTTON_POSITIVE == buttonId);
        Preferences.putBoolean(this.activity, "popinfo_wifi_enabled", DialogInterface.BUTTON_POSITIVE == buttonId);
        Preferences.putBoolean(this.activity, "popinfo_agreement_location", true);
        Preferences.putBoolean(this.activity, "popinfo_agreement_analytics", MetaDataReader.getBoolean(this.activity, "POPINFO_USES_ANALYTICS"));
        Preferences.putBoolean(this.activity, "popinfo_agreement_wifi", MetaDataReader.getBoolean(this.activity, "POPINFO_USES_WIFI"));
        CallbackDispatcher.notifyInitializationEnded(this.activity);
        Popinfo.markActive(this.activity);
    }
}
