// Stand-in for outside code that no registry serves: Google Play services' InstanceID (the push
// host's token service). Only the members the app calls. A token is a random string made for
// this install, kept in its own prefs file until deleted; nothing goes over the network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid.stand-in";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/** The token of this install for the sender and scope, made on the first call. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		synchronized (InstanceID.class) {
			String key = authorizedEntity + "|" + scope;
			String token = prefs.getString(key, null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(key, token).commit();
			}
			return token;
		}
	}

	/** Forgets the token, so the next getToken makes a new one. */
	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		synchronized (InstanceID.class) {
			prefs.edit().remove(authorizedEntity + "|" + scope).commit();
		}
	}
}
