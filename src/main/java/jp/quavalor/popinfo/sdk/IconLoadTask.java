/*
 * Downloads one icon into the app's private file cache on a background thread. Then, on the UI
 * thread, it either redraws the ImageView from that cache through PopinfoHelper.loadIcon and asks
 * PopinfoService to refresh the widget, or shows the error icon.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * 指定したURLからアイコンをダウンロードし、指定したImageViewに表示します。
 */
final class IconLoadTask extends AsyncTask {
    private final Context context;
    private final String url;
    private final ImageView imageView;
    IconLoadTask (final Context context, final String url,
            final ImageView imageView) {
        super();
        this.context = context;
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    protected final Object doInBackground(Object... values) {
        return PopinfoHelper.downloadIconToCache(context, url);
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
        // The result is the Boolean from downloadIconToCache. True means the cache file now
        // exists, so loadIcon takes its cached-file branch instead of starting another task.
        if ((Boolean)result) {
            PopinfoHelper.loadIcon(context, imageView, url);
            PopinfoHelper.sendServiceAction(context,
                    "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
        } else {
            imageView.setImageResource(PopinfoHelper.getResourceId(context,
                    "popinfo_error_icon", "drawable"));
        }
    }
}
