// Stand-in for outside code that no registry serves: the Piwik analytics SDK's PiwikApplication.
// Only the members the app calls; it sends nothing over the network.
package org.piwik.sdk;

import android.app.Application;

/**
 * An Application that gives out one shared {@link Tracker}, made from the settings the subclass
 * returns.
 */
public abstract class PiwikApplication extends Application {

	private Tracker tracker;

	/** The Piwik server's tracking URL. */
	public abstract String getTrackerUrl();

	/** The site id on that server. */
	public abstract Integer getSiteId();

	/** The auth token sent with each request, or null. */
	public String getAuthToken() {
		return null;
	}

	/** The shared tracker, made on the first call. */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker(getTrackerUrl(), getSiteId());
		}
		return tracker;
	}
}
