// Stand-in for Google Cloud Messaging: registration hands out a token made of the package name and a per-process random id,
// or fails as the service does when it cannot be reached while unavailable is set (tests).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PROCESS_ID = UUID.randomUUID().toString();

	public static boolean unavailable;

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (unavailable)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return packageName + ":" + PROCESS_ID;
	}
}
