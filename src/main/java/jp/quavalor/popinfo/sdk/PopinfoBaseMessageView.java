/*
 * Message detail activity built on PopinfoActivity. It loads the message whose id came in the
 * intent from the content provider, copies its columns into the intent extras and into the
 * parent's url and category, marks it read, records a view event and passes it to onMessageLoaded.
 * When the row is missing, loadMessage either shows an error dialog, if messages were already
 * received, or fetches messages behind the shared progress dialog and queries again. onCreate
 * clears notifications and broadcasts a request to close the popup, and saved instance state keeps
 * the category values across recreation.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import jp.quavalor.popinfo.sdk.tracking.Message2;

public class PopinfoBaseMessageView extends PopinfoActivity
{
    /**
     * This class's own category and all-categories flag, written to the saved state; the parent
     * keeps separate private copies that the list button uses.
     */
    private String  category     = null;
    private Boolean categoryAll  = null;
    /**
     * Set to this in onCreate so the background task's callback can reach the activity.
     */
    Activity        activity     = null;

    /**
     * Hook for subclasses, called once the message has been copied into the intent, marked read
     * and recorded.
     */
    protected void onMessageLoaded(Message2 message)
    {
    }

    /**
     * Returns false with no side effects when no row has the current id. On success the extras are
     * written before the callback is notified, so the callback sees the complete intent.
     */
    final boolean queryMessage()
    {
        String selection = "_id = " + getMessageId();
        Cursor cursor = getContentResolver().query(Popinfo.MessageColumns.buildMessagesUri(this), null, selection, null, null);

        boolean success = false;
        if (cursor.moveToFirst())
        {
            Message2 message = new Message2();
            Intent intent = getIntent();

            message.id = Long.toString(getMessageId());
            message.icon = cursor.getString(cursor.getColumnIndex("icon"));
            message.shop = cursor.getString(cursor.getColumnIndex("shop"));
            message.title = cursor.getString(cursor.getColumnIndex("title"));
            message.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
            message.content = cursor.getString(cursor.getColumnIndex("content"));
            message.url = cursor.getString(cursor.getColumnIndex("url"));
            message.category = cursor.getString(cursor.getColumnIndex("category"));
            message.sent = cursor.getLong(cursor.getColumnIndex("sent"));

            intent.putExtra("icon", message.icon);
            intent.putExtra("shop", message.shop);
            intent.putExtra("title", message.title);
            intent.putExtra("content-type", message.contentType);
            intent.putExtra("content", message.content);

            // setupViews reads the url stored here: an empty string disables open_url, a non-empty
            // one enables it.
            setUrl(message.url);
            intent.putExtra("url", getUrl());

            intent.putExtra("time", message.sent);

            intent.putExtra("category", message.category);
            setCategory(message.category);

            CallbackDispatcher.notifyMessageViewAppeared(this, intent);

            PopinfoMessageProvider.updateReadFlag(this, message.id, 1);
            EventTracker.recordEvent(this, "_view", message.id);
            this.onMessageLoaded(message);

            success = true;
        }
        cursor.close();

        return success;
    }

    /**
     * Queries locally first. A miss after messages were once received means the id is unknown, so
     * DialogFactory is called with 8 and nothing is fetched. Otherwise the fetch runs in the
     * background, the query is repeated and setupViews runs again, so the buttons see the loaded
     * url.
     */
    protected final void loadMessage()
    {
        if (queryMessage())
        {
            return;
        }

        if (Preferences.getBoolean(this, "popinfo_messages_received"))
        {
            if (Popinfo.isDebugEnabled(this))
            {
                Log.e("popinfo", "Message not found with id: " + getMessageId());
            }
            DialogFactory.createDialog(this, 8);
        }
        else
        {
            // Stored through setDialog so the parent's onPause and onResume can hide and reshow it
            // while the fetch runs.
            setDialog(DialogFactory.createDialog(this, 4));

            new AsyncTask()
            {
                @Override
                protected Object doInBackground(Object... args)
                {
                    return PopinfoHelper.fetchAndStoreMessages(PopinfoBaseMessageView.this) != null;
                }

                @Override
                protected void onPostExecute(final Object result)
                {
                    final boolean fetched = (Boolean) result;
                    dismissDialog();

                    if (fetched)
                    {
                        if (!queryMessage())
                        {
                            if (Popinfo.isDebugEnabled(activity))
                            {
                                Log.e("popinfo", "Message not found with id: " + getMessageId());
                            }
                            DialogFactory.createDialog(activity, 8);
                        }
                        // Runs even when the second query still finds nothing, rebinding the
                        // buttons for the current messageId and url.
                        setupViews();
                    }
                    else
                    {
                        DialogFactory.createDialog(PopinfoBaseMessageView.this, 7);
                    }
                }

            }.execute((Void) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;

        // In popup-only mode it launches the main activity and returns, skipping the rest of
        // setup.
        if (MetaDataReader.getBoolean(this, "POPINFO_POPUP_ONLY"))
        {
            PopinfoHelper.launchMainActivity(this);
            return;
        }

        // Only a fresh start clears notifications and asks the popup to close; after recreation
        // the category values come from the saved bundle.
        if (savedInstanceState == null)
        {
            category = getIntent().getStringExtra("category");

            this.categoryAll = getIntent().getBooleanExtra("category_all", false);
            // Passes the flag to the parent, where dismissWithChoice uses it to drop the category
            // filter.
            this.setCategoryAll(categoryAll);

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

            Intent intent = new Intent("jp.quavalor.popinfo.sdk.intent.FINISH_POPUP");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        else
        {
            category = savedInstanceState.getString("category");
            categoryAll = savedInstanceState.getBoolean("category_all", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("category", category);
        outState.putBoolean("category_all", categoryAll);
    }
}
