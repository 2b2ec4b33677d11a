/*
 * Receives results from a requester; isFinalResults false means a better fix may still follow.
 */
package jp.quavalor.popinfo.sdk;

import android.location.Location;

interface LocationCallback {
	void onReceiveLocation(final LocationRequester requester, final Location location,
			final boolean isFinalResults);
	void onTimeout(final LocationRequester requester);
}
