// Stand-in for outside code that no registry serves: Google Play services' GcmPubSub (topic
// subscriptions on the push host). Only the member the app calls; it keeps the subscriptions in
// memory and sends nothing.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

	private static final GcmPubSub INSTANCE = new GcmPubSub();

	private final Set<String> subscriptions = new HashSet<String>();

	public static GcmPubSub getInstance(Context context) {
		return INSTANCE;
	}

	/** Subscribes the token to a topic of the form "/topics/name". */
	public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		if (registrationToken == null || registrationToken.isEmpty()) {
			throw new IllegalArgumentException("Invalid token: " + registrationToken);
		}
		if (topic == null || !topic.startsWith("/topics/")) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		subscriptions.add(registrationToken + " " + topic);
	}
}
