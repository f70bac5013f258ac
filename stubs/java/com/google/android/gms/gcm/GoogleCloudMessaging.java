// Stand-in for the push service client of Google Play services (play-services-gcm,
// com.google.android.gms.gcm.GoogleCloudMessaging), which is not served by the package registries
// this build uses. It hands out tokens it makes itself from the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /** The token for the given sender ids: the same senders get the same token. */
    public String register(String... senderIds) throws IOException {
        return "stub-" + String.join(",", senderIds);
    }
}
