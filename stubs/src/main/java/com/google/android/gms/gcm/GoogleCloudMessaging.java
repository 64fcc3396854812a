// Stand-in for Google Cloud Messaging: registration hands out a token made of the package name and a per-process random id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PROCESS_ID = UUID.randomUUID().toString();

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		return packageName + ":" + PROCESS_ID;
	}
}
