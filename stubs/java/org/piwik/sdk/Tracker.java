// Stand-in for outside code that no registry serves: the Piwik analytics SDK's Tracker.
// Only the members the app calls; a plain stand-in that lets the app run: it sends nothing.
package org.piwik.sdk;

public class Tracker {

	Tracker(String trackerUrl, Integer siteId) {
	}

	public Tracker setDispatchInterval(long dispatchInterval) {
		return this;
	}

	public Tracker setUserId(String userId) {
		return this;
	}

	public Tracker setScreenTitle(String screenTitle) {
		return this;
	}

	public Tracker trackEvent(String category, String action, String label) {
		return this;
	}

	public Tracker trackEvent(String category, String action, String label, Integer value) {
		return this;
	}
}
