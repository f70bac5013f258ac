package cz.nordevio.adamviewer.start;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.nordevio.adamviewer.activity.MainActivity;

/**
 * The start command (see README): the app started as a user starts it, in Robolectric, with the
 * backend replacement running. It prints the screen it ends on. -Dstart.id=N starts the app N
 * (the launcher's "id" extra); -Dstart.offline=true starts a second time with the backend stopped.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppRunner.backend();
        Intent launch = AppRunner.launchIntent();
        if (System.getProperty("start.id") != null) {
            launch.putExtra("id", System.getProperty("start.id"));
        }
        MainActivity main = AppRunner.start(launch);
        System.out.println("=== start ===\n" + AppRunner.describe(main));

        if (Boolean.getBoolean("start.offline")) {
            AppRunner.stopBackend();
            main = AppRunner.start(launch);
            System.out.println("=== second start, backend stopped ===\n" + AppRunner.describe(main));
        }
    }
}
