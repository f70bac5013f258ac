// Stand-in for the Crashlytics crash reporting SDK (com.crashlytics.android.Crashlytics), which is
// not served by the package registries this build uses. Crash reporting is off.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
    }
}
