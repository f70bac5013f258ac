// Stand-in for the Crashlytics crash reporting SDK (com.crashlytics.android.Crashlytics), which is
// not served by the package registries this build uses. Crash reporting is off: start() only logs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Legacy static entry point. Nothing is reported; the call is logged once per start.
     */
    public static void start(Context context) {
        Log.i(TAG, "Crash reporting is off (stand-in) for "
                + (context != null ? context.getPackageName() : "unknown package"));
    }
}
