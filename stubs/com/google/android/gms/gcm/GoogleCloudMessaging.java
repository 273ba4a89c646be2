package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (Play services, not served): hands out a registration id
 * for this app instance and forgets it on unregister. No message is ever delivered.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        if (registrationId == null) registrationId = UUID.randomUUID().toString();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
