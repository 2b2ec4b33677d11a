/*
 * Base activity for the message screens. It reads the message id from the launching intent and
 * binds whichever optional buttons its layout has, looking them up by resource name on every
 * start. It also opens the message URL. resolveAndOpen calls openLink at once when url is set;
 * otherwise it first fetches messages in the background and reads the url column from the
 * provider. openLink resolves click-tracking links to their redirect target in a background task
 * before handing the result to openUrl. One static progress dialog is shared by all instances:
 * each task sets and later clears it, onPause dismisses and clears it, and onResume reshows it if
 * it is set but hidden.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.tracking.ListButton;

public class PopinfoActivity extends Activity
{
    /**
     * Static, so every instance of this class and its subclasses shares it; holds the progress
     * dialog of the running background task, or null when there is none.
     */
    static AlertDialog dialog                  = null;

    /**
     * Parsed from the string extra id; -1 means no message, which disables the open_url and show
     * buttons in setupViews.
     */
    long               messageId               = -1;

    /**
     * Link of the current message: null means not known yet, so resolveAndOpen fetches it, while
     * an empty string means the message has no link and open_url is disabled.
     */
    String url;

    /**
     * Category handed to the list screen by dismissWithChoice; categoryAll stays null until
     * setCategoryAll is called, and null counts as false.
     */
    private String               category    = "";
    private Boolean              categoryAll = null;

    /**
     * setupViews runs on every onStart, so the null check there keeps this receiver from being
     * registered twice; onDestroy unregisters it.
     */
    private BroadcastReceiver    wifiReceiver = null;

    protected static void setDialog(AlertDialog dialog)
    {
        PopinfoActivity.dialog = dialog;
    }

    /**
     * Dismisses only a visible dialog but always clears the field, so onResume has nothing to
     * reshow.
     */
    protected static void dismissDialog()
    {
        if ((dialog != null) && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Reports the list-button click with the current category. The filter is null when the
     * all-categories flag is true: category food with categoryAll true gives filter null, while
     * categoryAll null or false gives filter food. The activity finishes after the callback has
     * been dispatched.
     */
    protected final void dismissWithChoice()
    {
        ListButton button = new ListButton();
        button.category = this.category;
        button.categoryFilter = (categoryAll != null) && categoryAll.booleanValue() ? null : category;

        CallbackDispatcher.notifyListButtonClicked(this, button);

        this.finish();
    }

    /**
     * Sends an ACTION_VIEW intent for the URL; if no activity handles it, the
     * ActivityNotFoundException is caught and an alert showing the formatted error with the URL
     * appears instead.
     */
    final void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try
        {
            this.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            String message = PopinfoHelper.getFormattedStringResource(this, "popinfo_message_error_open_url", url);
            new AlertDialog.Builder(this)
                            .setTitle(PopinfoHelper.getResourceId(this, "popinfo_error", "string"))
                            .setMessage(message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
        }
    }

    /**
     * If openLink finds no URL (url is null), shows a progress dialog and fetches messages off the
     * main thread, then reads the url column for messageId. A non-empty url is opened through
     * openLink; an empty or missing one disables open_url, and a failed fetch calls DialogFactory
     * with 6.
     */
    protected final void resolveAndOpen()
    {
        if (!openLink())
        {
            dialog = DialogFactory.createDialog(this, 4);

            // The URL is not known yet: fetch the messages first, then read it from the provider.
            new AsyncTask()
            {
                @Override
                protected Object doInBackground(Object... args)
                {
                    // The fetch result is only tested for null, which gives onPostExecute a
                    // Boolean.
                    return PopinfoHelper.fetchAndStoreMessages(PopinfoActivity.this) != null;
                }

                @Override
                protected void onPostExecute(final Object result)
                {
                    final boolean fetched = (Boolean) result;
                    // onPostExecute runs on the main thread, and the shared dialog is dismissed
                    // and cleared there before any other dialog or activity starts.
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    dialog = null;

                    if (fetched)
                    {
                        // Matches the single row whose _id equals the numeric message id.
                        final String selection = "_id = " + messageId;

                        Cursor cursor = getContentResolver().query(
                                        Popinfo.MessageColumns.buildMessagesUri(PopinfoActivity.this), null, selection, null,
                                        null);

                        // If no row matches, url keeps its earlier value, which is null on this
                        // path because openLink returned false.
                        if (cursor.moveToFirst())
                        {
                            url = cursor.getString(cursor.getColumnIndex("url"));
                        }
                        cursor.close();

                        if (!TextUtils.isEmpty(url))
                        {
                            openLink();
                        }
                        else
                        {
                            // With no link there is nothing to open, so open_url is disabled if
                            // the layout has it.
                            View v = findViewById(PopinfoHelper.getResourceId(PopinfoActivity.this, "open_url", "id"));
                            if (v != null)
                            {
                                v.setEnabled(false);
                            }
                        }
                    }
                    else
                    {
                        DialogFactory.createDialog(PopinfoActivity.this, 6);
                    }
                }

            }.execute((Void) null);
        }
    }

    /**
     * Returns true whenever url is non-null, even though opening may finish later in a background
     * task or fail; only a null url gives false. URLs on the click-tracking host are resolved
     * first, and every other URL, an empty one included, goes straight to openUrl.
     */
    final boolean openLink()
    {
        boolean opened = false;

        if (url != null)
        {
            if (url.startsWith("http://click.tracking.example/") || url.startsWith("https://click.tracking.example/"))
            {
                // Captures the URL as it is now, so later changes to the url field do not affect
                // this task.
                final String targetUrl = url;

                dialog = DialogFactory.createDialog(this, 5);

                // Click-tracking links are resolved to their redirect target before being opened.
                new AsyncTask()
                {
                    // Sends the request with redirects turned off, so the Location header of the
                    // tracking server's response can be read; any exception, or a response without
                    // that header, gives null.
                    private String fetchRedirect()
                    {
                        String location = null;

                        try
                        {
                            URL url = new URL(targetUrl);
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            // Without this, HttpURLConnection would follow the redirect itself and
                            // the Location header of the first response would be lost.
                            con.setInstanceFollowRedirects(false);
                            con.connect();
                            location = con.getHeaderField("Location");
                        }
                        catch (Exception e)
                        {
                            location = null;
                        }

                        return location;
                    }

                    @Override
                    protected Object doInBackground(Object... args)
                    {
                        return fetchRedirect();
                    }

                    @Override
                    protected void onPostExecute(Object result)
                    {
                        String location = (String) result;

                        if (dialog != null && dialog.isShowing())
                        {
                            dialog.dismiss();
                        }
                        dialog = null;

                        // No redirect target was found, so nothing is opened and DialogFactory is
                        // called with 6.
                        if (location == null)
                        {
                            DialogFactory.createDialog(PopinfoActivity.this, 6);
                        }
                        else
                        {
                            openUrl(location);
                        }
                    }

                }.execute((Void) null);
            }
            else
            {
                openUrl(url);
            }

            opened = true;
        }

        return opened;
    }

    /**
     * A missing extra leaves messageId unchanged, so a new intent without an id keeps the previous
     * one; a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    private void loadMessageId()
    {
        String id = getIntent().getStringExtra("id");
        if (id != null)
        {
            messageId = Long.parseLong(id);
        }
    }

    /**
     * Shows the hint view only while getHintOptions returns suggestions; runs on resume, on Wi-Fi
     * state broadcasts and after hints are switched off.
     */
    private void updateHintVisibility()
    {
        View v = findViewById(PopinfoHelper.getResourceId(this, "hint", "id"));
        if (v == null)
        {
            return;
        }

        v.setVisibility(getHintOptions() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns null unless popinfo, location and location hints are all enabled; the checks
     * short-circuit in that order. It then adds a hint for each location provider the device has
     * but is turned off (GPS only in GPS mode) and one for Wi-Fi being off. If no hint applies it
     * returns null; otherwise the dont-show-again entry goes last, so network off and Wi-Fi off
     * give three items.
     */
    final String[] getHintOptions()
    {
        boolean popinfoEnabled = Preferences.getBoolean(this, "popinfo_enabled");
        boolean locationEnabled = popinfoEnabled && Preferences.isLocationEnabled(this);
        boolean locationHintEnabled = locationEnabled && Preferences.getBoolean(this, "popinfo_location_hint_enabled");
        if (!locationHintEnabled)
        {
            return null;
        }

        List<String> items = new ArrayList<String>();

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A null provider means the device lacks it, so no hint is offered for something the user
        // cannot enable.
        if ((lm.getProvider("network") != null) && !lm.isProviderEnabled("network"))
        {
            items.add(PopinfoHelper.getStringResource(this, "popinfo_hint_network"));
        }
        if ((lm.getProvider("gps") != null) && !lm.isProviderEnabled("gps") && Preferences.usesGpsMode(this))
        {
            items.add(PopinfoHelper.getStringResource(this, "popinfo_hint_gps"));
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled())
        {
            items.add(PopinfoHelper.getStringResource(this, "popinfo_hint_wifi"));
        }

        if (items.size() == 0)
        {
            return null;
        }

        // The click handler in setupViews treats any option that matches none of the other hint
        // strings as this entry.
        items.add(PopinfoHelper.getStringResource(this, "popinfo_hint_dont_show_again"));
        return items.toArray(new String[0]);
    }

    protected final long getMessageId()
    {
        return messageId;
    }

    protected final void setUrl(String url)
    {
        this.url = url;
    }

    protected final void setCategoryAll(boolean value)
    {
        categoryAll = value;
    }

    protected final String getUrl()
    {
        return url;
    }

    protected final void setCategory(String category)
    {
        this.category = category;
    }

    /**
     * Binds each optional view found by resource name and skips each one that is missing, so a
     * layout may contain any subset of them. Runs on every onStart, and the message view also
     * calls it after a background fetch, so listeners are simply set again.
     */
    protected final void setupViews()
    {
        View v = findViewById(PopinfoHelper.getResourceId(this, "app_name", "id"));
        if (v instanceof TextView)
        {
            ((TextView) v).setText(PopinfoHelper.getAppName(this));
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "goto_main", "id"));
        if (v != null)
        {
            // Offers the main-activity shortcut only when this is not a child activity and the
            // manifest metadata names a main activity class; otherwise the view is hidden.
            if (!isChild() && MetaDataReader.getString(this, "POPINFO_MAIN_ACTIVITY_CLASS") != null)
            {
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PopinfoHelper.launchMainActivity(PopinfoActivity.this);
                    }
                });
            }
            else
            {
                v.setVisibility(View.GONE);
            }
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "settings", "id"));
        if (v != null)
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = null;
                    // Opens either the SDK's own settings screen or the system sync settings,
                    // carrying this SDK's provider authority.
                    if (MetaDataReader.getBoolean(PopinfoActivity.this, "POPINFO_POPUP_SETTINGS"))
                    {
                        intent = new Intent(PopinfoActivity.this, PopinfoSettings.class);
                    }
                    else
                    {
                        String key = "";
                        // The extra key that carries the authority depends on the platform
                        // version: android:settings:id from ICE_CREAM_SANDWICH on, authorities
                        // before it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            key = "android:settings:id";
                        }
                        else
                        {
                            key = "authorities";
                        }

                        intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                        Bundle args = new Bundle();
                        args.putString(key, CallbackDispatcher.getAuthority(PopinfoActivity.this));
                        intent.putExtras(args);
                    }

                    startActivity(intent);
                }
            });
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "hint", "id"));
        if (v != null)
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Options are built at click time, so they match the current radio states, not
                    // those at setup.
                    final String[] hints = getHintOptions();
                    new AlertDialog.Builder(PopinfoActivity.this)
                                    .setTitle(PopinfoHelper.getStringResource(PopinfoActivity.this, "popinfo_hint_title"))
                                    .setItems(hints, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The array holds only strings, so options are matched
                                            // by their localized text. The last branch is the
                                            // dont-show-again entry: it turns hints off for good
                                            // and hides the hint view.
                                            String option = hints[which];

                                            if (option.equals(PopinfoHelper.getStringResource(PopinfoActivity.this, "popinfo_hint_network"))
                                                            || option.equals(PopinfoHelper.getStringResource(PopinfoActivity.this, "popinfo_hint_gps")))
                                            {
                                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            }
                                            else if (option.equals(PopinfoHelper.getStringResource(PopinfoActivity.this, "popinfo_hint_wifi")))
                                            {
                                                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                                // Turns Wi-Fi on directly; the state broadcast that
                                                // follows refreshes the hint view through
                                                // wifiReceiver.
                                                wm.setWifiEnabled(true);
                                            }
                                            else
                                            {
                                                Preferences.putBoolean(PopinfoActivity.this,
                                                                "popinfo_location_hint_enabled", false);
                                                updateHintVisibility();
                                            }
                                        }
                                    })
                                    .show();
                }
            });

            if (wifiReceiver == null)
            {
                wifiReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        updateHintVisibility();
                    }
                };
                registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            }
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "goto_list", "id"));
        if (v != null)
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismissWithChoice();
                }
            });
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "open_url", "id"));
        if (v != null)
        {
            // Enabled for a known message whose URL is either still unknown (null, fetched on
            // click) or non-empty; an empty string means there is no link.
            if ((messageId >= 0) && ((url == null) || (url.length() != 0)))
            {
                v.setEnabled(true);
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The event is recorded before resolving, so it is logged even if opening
                        // fails later.
                        EventTracker.recordEvent(PopinfoActivity.this, "_openurl", Long.toString(messageId));
                        resolveAndOpen();
                    }
                });
            }
            else
            {
                v.setEnabled(false);
            }
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "show", "id"));
        if (v != null)
        {
            if (messageId >= 0)
            {
                v.setEnabled(true);
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

                        EventTracker.recordEvent(PopinfoActivity.this, "_push", Long.toString(messageId));

                        // The callback supplies the message screen class; FLAG_ACTIVITY_CLEAR_TOP
                        // removes activities above an existing instance of it in the task.
                        Class<?> messageActivityClass = CallbackDispatcher.getMessageActivityClass(PopinfoActivity.this);

                        Intent intent = new Intent(PopinfoActivity.this, messageActivityClass);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("id", String.valueOf(messageId));
                        // src records where the view was opened from: _popup for the popup
                        // subclass, otherwise the simple name of the concrete class.
                        intent.putExtra("src", (PopinfoActivity.this instanceof PopinfoPopup) ? "_popup" : PopinfoActivity.this.getClass().getSimpleName());
                        startActivity(intent);

                        finish();
                    }
                });
            }
            else
            {
                v.setEnabled(false);
            }
        }

        v = findViewById(PopinfoHelper.getResourceId(this, "finish", "id"));
        if (v != null)
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    /**
     * Only the message id is read here; views are bound later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadMessageId();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (wifiReceiver != null)
        {
            unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * setIntent makes later getIntent calls, loadMessageId's included, see this intent instead of
     * the one that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        loadMessageId();
    }

    /**
     * Hides and forgets the shared dialog while the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        dismissDialog();
    }

    /**
     * Reshows the shared dialog if it is set but hidden, and refreshes the hint view because radio
     * settings may have changed while paused.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if ((dialog != null) && !dialog.isShowing())
        {
            dialog.show();
        }

        updateHintVisibility();
    }

    /**
     * Binding runs on every start, so it is repeated whenever the activity comes back into view.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        setupViews();
    }
}
