/*
 * Lets callers run a version check through the usual task-and-listener pattern, but doInBackground
 * makes no request and always yields an empty string, which onPostExecute hands straight to the
 * listener; cancellation also reports an empty string.
 */
package jp.talsafen.famimawifi.task;

/**
 * アプリのバージョンチェック
 */
public class VersionUpdateCheckTask extends AbstractHttpAsyncTask<String, Object, String> {

    public static final String TAG = "VersionUpdateCheckTask";

    public interface VersionUpdateCheckListener {

        void onVersionUpdateCheckCompleted(String result);

    }

    VersionUpdateCheckListener listener;

    public VersionUpdateCheckTask(VersionUpdateCheckListener listener) {
        super();
        this.listener = listener;
    }


    @Override
    protected String doInBackground(String... params) {
        // チェックは行わず、常に空文字を返す
        return "";
    }

    @Override
    protected void onCancelled() {

        listener.onVersionUpdateCheckCompleted("");
    }

    @Override
    protected void onPostExecute(String diff) {

        listener.onVersionUpdateCheckCompleted(diff);
    }

}
