/*
 * Default behavior for the SDK's callback hooks. Most hooks are empty, and three supply defaults:
 * the message screen class, URL handling in segment web views, and opening the message list.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONArray;

import jp.quavalor.popinfo.sdk.tracking.ListButton;

public class PopinfoBaseCallback
{
    public Class<?> updateMessageActivity(Context context)
    {
        return PopinfoMessageView.class;
    }

    /**
     * Returns true when it has handled the navigation itself. A non-http(s) scheme such as tel: is
     * passed to an external viewer, and an http(s) URL that differs from the intent's url extra
     * finishes the activity. Only the exact url extra returns false, so the web view goes on to
     * load it.
     */
    public boolean onSegmentViewUrlChanging(Activity activity, WebView view, String url)
    {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        else
        {
            Intent intent = activity.getIntent();
            if (!TextUtils.equals(url, intent.getStringExtra("url")))
            {
                activity.finish();
                return true;
            }
        }

        return false;
    }

    public void onMessageViewAppeared(Activity activity, Intent intent)
    {
    }

    public void onSegmentViewAppearing(Activity activity, Intent intent)
    {
    }

    public void onInitializationStarted(Context context)
    {
    }

    public void onInitializationEnded(Context context, boolean success, boolean containsMessages)
    {
    }

    public void onReceivedGetInfoResponse(Context context, JSONArray array)
    {
    }

    public void onReceivedPushMessage(Context context, Intent intent)
    {
    }

    /**
     * Opens the list with CLEAR_TOP and adds the category extra only when a filter is set, so a
     * null filter starts the list without a category extra.
     */
    public void onListButtonClicked(Context context, ListButton button)
    {
        Intent intent = new Intent(context, PopinfoList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (button.categoryFilter != null)
        {
            intent.putExtra("category", button.categoryFilter);
        }
        context.startActivity(intent);
    }

    public void onPreferenceChanged(Context context, String key, Object value)
    {
    }

    public void onUserRegistered(Context context, String userId)
    {
    }
}
