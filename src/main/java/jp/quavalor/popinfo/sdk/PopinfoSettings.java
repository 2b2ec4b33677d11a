/*
 * Builds the push-settings screen from an XML preference resource, then wires or removes each
 * entry according to stored flags and manifest metadata. The push, location and Wi-Fi toggles send
 * the new value to the server on a background task. When the reply arrives, the checkbox is kept
 * or reverted, and the callback dispatcher is told only on success. The static dialog field holds
 * the progress dialog shared by these tasks and by the pause and resume hooks. Categories left
 * without children are removed at the end of setup.
 */
package jp.quavalor.popinfo.sdk;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public final class PopinfoSettings extends PreferenceActivity {

	/**
	 * Progress dialog of the request in flight, or null when none. It is static, so it is shared
	 * by every instance of the screen and is read by each task's completion step.
	 */
	static AlertDialog dialog;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int resId = PopinfoHelper.getResourceId(this, "popinfo_prefs", "xml");
		addPreferencesFromResource(resId);

		Preference serviceEnabled = findPreference("popinfo_enabled");
		if (serviceEnabled != null) {
			serviceEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					// Before registration nothing is sent to the server. Enabling only sets the
					// local flag and is accepted, while disabling is refused with dialog 11 and
					// the checkbox stays as it was.
					if (!Preferences.isRegistered(PopinfoSettings.this)) {
						if ((Boolean) newValue) {
							Preferences.setEnabled(PopinfoSettings.this, true);
							CallbackDispatcher.notifyPreferenceChanged(PopinfoSettings.this, preference.getKey(), true);
							Popinfo.markActive(PopinfoSettings.this);
							return true;
						} else {
							DialogFactory.createDialog(PopinfoSettings.this, 11);
							return false;
						}
					}

					// In the registered case, dialog 9 stays up while the request runs and is
					// dismissed in onPostExecute.
					dialog = DialogFactory.createDialog(PopinfoSettings.this, 9);
					final Object newValueHolder = newValue;
					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							return ApiClient.updateUser(PopinfoSettings.this, "push_enabled", newValueHolder);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// This reads the static field, so it closes whichever dialog is
							// current, including one that onResume recreated.
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							dialog = null;

							// Returning true below has already stored the new value. On success it
							// is set again and reported; on failure dialog 10 is shown and the
							// checkbox is flipped back, so a rejected switch to false leaves it
							// checked.
							if (result) {
								((CheckBoxPreference) preference).setChecked((Boolean) newValueHolder);
								CallbackDispatcher.notifyPreferenceChanged(PopinfoSettings.this, preference.getKey(), newValueHolder);
							} else {
								DialogFactory.createDialog(PopinfoSettings.this, 10);
								((CheckBoxPreference) preference).setChecked(!(Boolean) newValueHolder);
							}

							Popinfo.markActive(PopinfoSettings.this);
						}
					};
					task.execute((Void) null);

					// The change is accepted at once, so the checkbox moves before the server
					// answers.
					return true;
				}
			});
		}

		// When this stored flag is true, the update-interval entry is dropped from its category.
		if (Preferences.getBoolean(this, "popinfo_c2dm_available")) {
			Preference getInfoInterval = findPreference("popinfo_getinfo_interval");
			PreferenceCategory category = (PreferenceCategory) findPreference("popinfo_settings");
			if (getInfoInterval != null && category != null) {
				category.removePreference(getInfoInterval);
			}
		}

		Preference showSegmentSettings = findPreference("popinfo_segment_settings");
		if (showSegmentSettings != null) {
			// The segment entry stays only if this metadata flag is set; otherwise it is removed
			// from its category.
			if (MetaDataReader.getBoolean(this, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
				showSegmentSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if (Preferences.isRegistered(PopinfoSettings.this)) {
							Popinfo.showSegmentSettings(PopinfoSettings.this);
						} else {
							DialogFactory.createDialog(PopinfoSettings.this, 11);
						}
						return true;
					}
				});
			} else {
				PreferenceCategory category = (PreferenceCategory) findPreference("popinfo_settings");
				if (category != null) {
					category.removePreference(showSegmentSettings);
				}
			}
		}

		// The popup toggle stays only when metadata marks popups as optional.
		if (!MetaDataReader.getBoolean(this, "POPINFO_POPUP_IS_OPTIONAL")) {
			Preference popupEnabled = findPreference("popinfo_popup_enabled");
			PreferenceCategory category = (PreferenceCategory) findPreference("popinfo_receive");
			if (popupEnabled != null && category != null) {
				category.removePreference(popupEnabled);
			}
		}

		// The location and Wi-Fi toggles follow the same request-and-revert flow as the push
		// toggle. The difference is that an unregistered user is refused with dialog 11 whatever
		// the new value is.
		if (MetaDataReader.usesLocation(this)) {
			Preference locationEnabled = findPreference("popinfo_location_enabled");
			if (locationEnabled != null) {
				locationEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(final Preference preference, Object newValue) {
						if (!Preferences.isRegistered(PopinfoSettings.this)) {
							DialogFactory.createDialog(PopinfoSettings.this, 11);
							return false;
						}

						dialog = DialogFactory.createDialog(PopinfoSettings.this, 9);
						final Object newValueHolder = newValue;
						AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								return ApiClient.updateUser(PopinfoSettings.this, "location_enabled", newValueHolder);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								dialog = null;

								if (result) {
									((CheckBoxPreference) preference).setChecked((Boolean) newValueHolder);
									CallbackDispatcher.notifyPreferenceChanged(PopinfoSettings.this, preference.getKey(), newValueHolder);
								} else {
									DialogFactory.createDialog(PopinfoSettings.this, 10);
									((CheckBoxPreference) preference).setChecked(!(Boolean) newValueHolder);
								}

								Popinfo.markActive(PopinfoSettings.this);
							}
						};
						task.execute((Void) null);

						return true;
					}
				});
			}
		} else {
			// Without location use, the whole location entry is removed from the root screen.
			Preference locationSettings = findPreference("popinfo_location");
			if (locationSettings != null) {
				getPreferenceScreen().removePreference(locationSettings);
			}
		}

		if (MetaDataReader.getBoolean(this, "POPINFO_USES_WIFI")) {
			Preference wifiEnabled = findPreference("popinfo_wifi_enabled");
			if (wifiEnabled != null) {
				wifiEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(final Preference preference, Object newValue) {
						if (!Preferences.isRegistered(PopinfoSettings.this)) {
							DialogFactory.createDialog(PopinfoSettings.this, 11);
							return false;
						}

						dialog = DialogFactory.createDialog(PopinfoSettings.this, 9);
						final Object newValueHolder = newValue;
						AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								return ApiClient.updateUser(PopinfoSettings.this, "wifi_enabled", newValueHolder);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								dialog = null;

								if (result) {
									((CheckBoxPreference) preference).setChecked((Boolean) newValueHolder);
									CallbackDispatcher.notifyPreferenceChanged(PopinfoSettings.this, preference.getKey(), newValueHolder);
								} else {
									DialogFactory.createDialog(PopinfoSettings.this, 10);
									((CheckBoxPreference) preference).setChecked(!(Boolean) newValueHolder);
								}

								Popinfo.markActive(PopinfoSettings.this);
							}
						};
						task.execute((Void) null);

						return true;
					}
				});
			}
		} else {
			Preference wifiSettings = findPreference("popinfo_wifi");
			if (wifiSettings != null) {
				getPreferenceScreen().removePreference(wifiSettings);
			}
		}

		Preference aboutToken = findPreference("popinfo_about_token");
		if (aboutToken != null) {
			aboutToken.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					DialogFactory.createDialog(PopinfoSettings.this, 12);
					return true;
				}
			});
		}

		// Remove categories that ended up empty
		for (int i = getPreferenceScreen().getPreferenceCount() - 1; i >= 0; i--) {
			// Iterating from the last index means a removal shifts only entries that have already
			// been checked.
			Preference preference = getPreferenceScreen().getPreference(i);
			if (preference instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory) preference;
				if (category.getPreferenceCount() == 0) {
					getPreferenceScreen().removePreference(preference);
				}
			}
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Pausing only dismisses the dialog and keeps the reference, which marks a request as
		// still in flight.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// A kept but hidden dialog means a request is still pending, so a fresh dialog 9 replaces
		// it. The task's onPostExecute then dismisses this new one.
		if (dialog != null && !dialog.isShowing()) {
			dialog = DialogFactory.createDialog(this, 9);
		}
	}
}
