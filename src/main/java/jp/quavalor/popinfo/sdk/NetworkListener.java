/*
 * Location listener for the network provider that can hold back a coarse fix while GPS keeps
 * trying.
 */
package jp.quavalor.popinfo.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class NetworkListener implements LocationListener {
	final LocationRequester requester;
	private final boolean retryIfInaccurate;
	
	NetworkListener(final LocationRequester requester, final boolean retryIfInaccurate) {
		this.requester = requester;
		this.retryIfInaccurate = retryIfInaccurate;
	}
	
    @Override
    public final void onLocationChanged(Location location) {
        boolean isFinalResults;
        // With retryIfInaccurate, a 150 m fix against the 100 m limit is kept in lastLocation and
        // reported as not final. Only the network listener is removed, so GPS and the timeout keep
        // running.
        if (!retryIfInaccurate || location.getAccuracy() <= requester.accuracyLimit) {
	        requester.cancel();
	        isFinalResults = true;
        } else {
            // 精度が荒い場合でもCallbackするが、requester.request()を継続
            requester.lastLocation = location;
            requester.locationManager.removeUpdates(requester.networkListener);
        	isFinalResults = false;
        }
        requester.callback.onReceiveLocation(requester, location, isFinalResults);
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
