// Stand-in for outside code that no registry serves: the Piwik analytics SDK's Tracker.
// Only the members the app calls; it keeps the tracked events in memory and sends nothing.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the screen title, user id and events that the app tracks. Each event is kept as
 * "category|action|label|value|userId|screenTitle".
 */
public class Tracker {

	private final String trackerUrl;
	private final Integer siteId;
	private final String authToken;
	private long dispatchInterval;
	private String userId;
	private String screenTitle;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	Tracker(String trackerUrl, Integer siteId, String authToken) {
		this.trackerUrl = trackerUrl;
		this.siteId = siteId;
		this.authToken = authToken;
	}

	/** Seconds between dispatches (kept only; this stand-in dispatches nothing). */
	public Tracker setDispatchInterval(long dispatchInterval) {
		this.dispatchInterval = dispatchInterval;
		return this;
	}

	public Tracker setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public Tracker setScreenTitle(String screenTitle) {
		this.screenTitle = screenTitle;
		return this;
	}

	public Tracker trackEvent(String category, String action, String label) {
		return trackEvent(category, action, label, null);
	}

	public Tracker trackEvent(String category, String action, String label, Integer value) {
		events.add(category + "|" + action + "|" + label + "|" + value + "|" + userId + "|" + screenTitle);
		return this;
	}

	/** The events tracked so far, oldest first (for a run or a test to read). */
	public List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}
}
