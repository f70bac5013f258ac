/*
 * Checks the push features across a start: the registration token reaching the backend, the
 * Notifications menu listing the app's messages, and a launch from a push showing its message.
 * dialogTexts reads the visible texts of the dialog fragment registered under
 * PushMessageDialogFragment.TAG. It requires that such a fragment exists.
 */
package cz.nordevio.adamviewer.fragment.dialog;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.start.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushMessageDialogFragmentTest {

    private static List<String> dialogTexts(MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PushMessageDialogFragment.TAG);
        return AppRunner.texts(dialog.getDialog().getWindow().getDecorView());
    }

    // The start registers for push, and the token reaches the backend.
    @Test
    public void registrationTokenReachesBackend() throws Exception {
        final BackendServer backend = AppRunner.backend();
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        // Registration happens off the main thread after the start, so the test polls until the
        // backend has recorded a push post.
        AppRunner.waitFor(() -> !backend.received("push").isEmpty());
        // The expected token is whatever register returns for the same sender id in this
        // environment.
        assertEquals(GoogleCloudMessaging.getInstance(main).register("1234567890"), backend.received("push").get(0).get("token"));
    }

    // The menu's push list shows the app's push messages with their dates.
    @Test
    public void pushListShowsAppMessages() {
        AppRunner.backend();
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        // The menu item is found by title among the visible items, or in a submenu, and tapped.
        assertTrue(AppRunner.selectMenuItem(AppRunner.optionsMenu(main), "Notifications"));
        // The dialog's title comes first, then a date and message pair for each push message, then
        // the OK button's text.
        assertEquals(Arrays.asList("Notifications", "2025-06-01 10:00:00", "The summer terrace is open!",
                "2025-06-08 09:00:00", "New lunch menu from Monday.", "2025-06-18 12:00:00",
                "Jazz evening this Friday at 7 pm.", "OK"), dialogTexts(main));
    }

    // A start from a push shows its message, at creation and when it reaches a running MainActivity,
    // where the second message replaces the first dialog.
    @Test
    public void startFromPushShowsMessage() {
        AppRunner.backend();
        // The message and date extras go onto the launch intent, and the splash passes them on to
        // MainActivity.
        MainActivity main = AppRunner.start(AppRunner.launchIntent().putExtra("message", "Hello").putExtra("date", "2025-07-01 08:00:00"));
        assertEquals(Arrays.asList("Notifications", "2025-07-01 08:00:00", "Hello", "OK"), dialogTexts(main));
        // startSplash yields the intent the splash would start next. The test hands it to the
        // already running MainActivity as a new intent.
        Intent next = AppRunner.startSplash(AppRunner.launchIntent().putExtra("message", "Again").putExtra("date", "2025-07-02 09:00:00"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next);
        AppRunner.settle();
        assertEquals(Arrays.asList("Notifications", "2025-07-02 09:00:00", "Again", "OK"), dialogTexts(main));
        // Only one visible dialog with the push layout may remain, so the second message replaced
        // the first dialog instead of stacking on it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.push_messages_layout) != null).count());
    }
}
