// Stand-in for the push service client of Google Play services (play-services-gcm,
// com.google.android.gms.gcm.GoogleCloudMessaging), which is not served by the package registries
// this build uses. It hands out tokens it makes itself, one per sender id, kept for the process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final Map<String, String> mTokens = new HashMap<String, String>();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Returns the token for the given sender ids. The same senders get the same token again
     * within the process. Throws when no usable sender id is given, as the real service does.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder key = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            if (key.length() > 0) {
                key.append(',');
            }
            key.append(senderId.trim());
        }
        String sender = key.toString();
        String token = mTokens.get(sender);
        if (token == null) {
            token = "stub-" + sender + "-" + UUID.randomUUID();
            mTokens.put(sender, token);
        }
        return token;
    }
}
