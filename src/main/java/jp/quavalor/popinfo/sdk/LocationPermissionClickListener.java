package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    LocationPermissionClickListener(Activity argActivity) {
        this.activity = argActivity;
    }

    /**
     * The positive button (-1) turns on location and wifi, and any other button turns both off.
     * The location agreement is always recorded. Analytics and wifi agreements follow the manifest
     * switches.
     */
    @Override
    public final void onClick(DialogInterface dialog, int buttonId) {
        boolean z;
        boolean z2 = true;
        Preferences.putBoolean(this.activity, "popinfo_location_enabled", -1 == buttonId);
        Activity activity = this.activity;
        if (-1 == buttonId) {
            z = true;
        } else {
            z = false;
        }
        Preferences.putBoolean(activity, "popinfo_wifi_enabled", z);
        Preferences.putBoolean(this.activity, "popinfo_agreement_location", true);
        Preferences.putBoolean(this.activity, "popinfo_agreement_analytics", MetaDataReader.getBoolean(this.activity, "POPINFO_USES_ANALYTICS"));
        Activity activity2 = this.activity;
        String str = "popinfo_agreement_wifi";
        if (!MetaDataReader.getBoolean(this.activity, "POPINFO_USES_WIFI")) {
            z2 = false;
        }
        Preferences.putBoolean(activity2, str, z2);
        // Ends the chain when the location dialog was shown. Step 2 does the same when it was
        // skipped.
        CallbackDispatcher.notifyInitializationEnded(this.activity);
        Popinfo.markActive(this.activity);
    }
}
