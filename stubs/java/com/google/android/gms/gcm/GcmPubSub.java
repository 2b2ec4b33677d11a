// Stand-in for outside code that no registry serves: Google Play services' GcmPubSub (topic
// subscriptions on the push host). Only the member the app calls; a plain stand-in: the stand-in
// host has no topics, so a subscription changes nothing.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

	private static final GcmPubSub INSTANCE = new GcmPubSub();

	public static GcmPubSub getInstance(Context context) {
		return INSTANCE;
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
	}
}
