/*
 * Stand-in for the push service's client (Google Cloud Messaging), which Maven Central does not
 * serve. Only the members that GCMHelper calls; register answers a registration id of its own
 * making and sends nothing anywhere.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns at once; the real client blocks on the network.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IllegalArgumentException("no sender id");
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
