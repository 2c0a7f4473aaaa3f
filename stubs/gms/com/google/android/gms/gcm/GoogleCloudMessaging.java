/*
 * Plain stand-in for Google Cloud Messaging: register() gives a new registration id for the
 * sender ids; no push message is ever delivered.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		// A new object each call, whereas GCM hands out one shared instance.
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0)
			throw new IOException("No sender id");
		return "gcm-" + UUID.randomUUID();
	}
}
