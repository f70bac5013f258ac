/*
 * Robolectric tests of the feedback screen opened from the options menu. One test rates, types and
 * submits in the default app, then checks the confirmation dialog and the fields the backend
 * recorded. The other starts a second app under the cs locale qualifier and checks that the menu
 * item shows an information dialog and no FeedBackFragment. Each test asks AppRunner for the
 * backend before it starts MainActivity.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.start.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedBackFragmentTest {

    // The menu's feedback shows the app's questions; the answers reach the backend and its answer shows.
    @Test
    public void feedbackIsSentAndAnswered() {
        // The handle is kept so the recorded feedback request can be read back at the end.
        final BackendServer backend = AppRunner.backend();
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        AppRunner.openTab(main, 0);
        assertTrue(AppRunner.selectMenuItem(AppRunner.optionsMenu(main), "Feedback"));
        Fragment f = AppRunner.shownFragment(main);
        // The texts are compared as an ordered list, so a reordered, missing or extra question
        // fails here.
        assertEquals(Arrays.asList("Your opinion", "How do you like the app?", "How do you rate our service?",
                "What should we improve?", "Send feedback"), AppRunner.texts(f.getView()));
        // Children of the questions layout follow the question order. Child 0 is the first rating
        // question and child 2 the free-text one, while child 1 is left untouched on purpose.
        ViewGroup questions = (ViewGroup) f.getView().findViewById(R.id.feedback_questions_layout);
        ((RatingBar) questions.getChildAt(0).findViewById(R.id.question_rating)).setRating(4);
        ((EditText) questions.getChildAt(2).findViewById(R.id.question_et)).setText("More jazz");
        f.getView().findViewById(R.id.buttonSubmit).performClick();
        // The thank-you dialog only exists once the backend has answered, so the latest alert is
        // polled rather than read right after the click.
        AppRunner.waitFor(() -> "Thank you for your feedback.".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("Feedback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Map<String, String> sent = backend.received("feedback").get(0);
        // q1 to q3 follow the question order: the rating 4 goes as "4", the untouched second
        // rating as "0" and the text exactly as typed.
        assertEquals(Arrays.asList("4", "0", "More jazz"), Arrays.asList(sent.get("q1"), sent.get("q2"), sent.get("q3")));
    }

    // App 2 (Czech) has no feedback: its menu item shows the "not available" dialog instead.
    @Test
    @Config(qualifiers = "cs")
    public void feedbackNotAvailable() {
        AppRunner.backend();
        // The extra id "2" makes the activity start the second app rather than the default one.
        MainActivity main = AppRunner.start(AppRunner.launchIntent().putExtra("id", "2"));
        AppRunner.openTab(main, 1);
        assertTrue(AppRunner.selectMenuItem(AppRunner.optionsMenu(main), "Hodnocení"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Informace", shadowOf(dialog).getTitle());
        assertEquals("Hodnocení není pro tuto aplikaci dostupné.", shadowOf(dialog).getMessage());
        // The dialog replaces the screen, so the fragment shown must not be a FeedBackFragment.
        assertFalse(AppRunner.shownFragment(main) instanceof FeedBackFragment);
    }
}
