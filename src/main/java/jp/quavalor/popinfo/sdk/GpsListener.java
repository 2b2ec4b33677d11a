/*
 * Location listener for the GPS provider that takes the first fix it receives.
 */
package jp.quavalor.popinfo.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsListener implements LocationListener {
	final LocationRequester requester;
	
	GpsListener(final LocationRequester requester) {
		this.requester = requester;
	}
	
    /**
     * cancel runs first and removes both listeners and the pending timeout, so no other result
     * follows; the fix is final whatever its accuracy.
     */
    @Override
    public final void onLocationChanged(Location location) {
        requester.cancel();
        
        // 精度に関係なくコールバック
        requester.callback.onReceiveLocation(requester, location, true);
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
