// Stand-in for outside code that no registry serves: Google Play services' ConnectionResult.
// Only the member the app uses.
package com.google.android.gms.common;

public class ConnectionResult {

	/** The result code for "Play services are there and usable". */
	public static final int SUCCESS = 0;
}
