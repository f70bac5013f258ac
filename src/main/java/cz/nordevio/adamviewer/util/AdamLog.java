package cz.nordevio.adamviewer.util;

import android.util.Log;

/**
 * The app's logging entry point; delegates to android.util.Log. A null message is logged as
 * "null" instead of making the platform logger throw.
 */
public final class AdamLog {

    private AdamLog() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
