// Stand-in for outside code that no registry serves: Google Play services' GcmListenerService
// (where the push host hands a message to the app). Only the member the app overrides.
// A message is delivered as the host would: startService with an Intent for the subclass whose
// extras are the message's data, plus the sender as the extra "from". Each message is handed to
// onMessageReceived(from, data) on a worker thread, one at a time, and the service stops itself
// when the last one is done.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** Called on a worker thread for each message the host delivers. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public final int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null) {
						Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
						String from = data.getString("from");
						data.remove("from");
						onMessageReceived(from, data);
					}
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
}
