/*
 * Exercises ChatFragment against the fake backend. Tab 14 is a sectioned chat that is entered
 * through its section list and has reply threads; tab 15 shows a flat message list. The helpers
 * read list rows as text through the header-wrapped adapter, fill and submit the post form and
 * wait for the dialog it produces, and poll until a posted text appears. Every post is checked
 * again through the fields the backend recorded for "chat".
 */
package cz.nordevio.adamviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.backend.BackendServer;

import static cz.nordevio.adamviewer.start.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private BackendServer mBackend;
    private MainActivity mMain;

    @Before
    public void setUp() {
        // A fresh backend and main activity are set up for each test.
        mBackend = backend();
        mMain = start(launchIntent());
    }

    private static ListView list(View v) {
        // The pull-to-refresh widget wraps the actual ListView, and getRefreshableView returns it.
        return ((PullToRefreshListView) v.findViewById(R.id.list)).getRefreshableView();
    }

    private View tap(ListView list, int position) {
        // Builds the row view and clicks it the way a user would, then settles and returns the
        // view of whichever fragment is now shown.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        return shownFragment(mMain).getView();
    }

    private View section(int tab) {
        // Tab 14 opens on a section list, so its first section is tapped; any other tab shows its
        // messages directly.
        return tab == 14 ? tap((ListView) openTab(mMain, 14).getView().findViewById(R.id.sections_list), 0) : openTab(mMain, tab).getView();
    }

    private static List<String> rows(View v) {
        // The ListView's adapter also carries header rows; the wrapped adapter counts only the
        // message rows.
        ListAdapter a = ((HeaderViewListAdapter) list(v).getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            out.addAll(texts(a.getView(i, null, list(v))));
        }
        return out;
    }

    private AlertDialog post(View v, String nick, String title, String content) {
        // The form fields are hidden until this button is pressed.
        v.findViewById(R.id.buttonSetMessageLayoutVisible).performClick();
        ((EditText) v.findViewById(R.id.nicmame_et)).setText(nick);
        ((EditText) v.findViewById(R.id.title_et)).setText(title);
        ((EditText) v.findViewById(R.id.content_et)).setText(content);
        // Cleared so the wait below sees only the dialog from this submission.
        ShadowAlertDialog.reset();
        v.findViewById(R.id.submit_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void waitForRow(View v, String text) {
        // rows is read again on every poll, so this returns once the reloaded list holds the text.
        waitFor(() -> rows(v).contains(text));
    }

    @Test
    public void postsMessageInSectionAndKeepsNickname() {
        ChatFragment chat = (ChatFragment) openTab(mMain, 14);
        // Each section name is followed by its message count, matching the two messages in the
        // first section.
        assertEquals(Arrays.asList("General", "2", "Events", "1"), texts(chat.getView()));
        View v = tap((ListView) chat.getView().findViewById(R.id.sections_list), 0);
        // Each message row gives nickname, time, title, content and reply count.
        assertEquals(Arrays.asList("Anna", "09:15 2.6.2025", "Hello", "Is the terrace open on Sundays?", "1",
                "Tom", "16:40 3.6.2025", "Great cake", "The cheesecake was excellent!", "0"), rows(v));
        assertEquals("Message sent.", shadowOf(post(v, "Jana", "Cakes", "Bake to order?")).getMessage());
        waitForRow(v, "Bake to order?");
        Map<String, String> got = mBackend.received("chat").get(0);
        // The post carries the nickname, the title and the id of the section it was sent from.
        assertEquals(Arrays.asList("Jana", "Cakes", "1"), Arrays.asList(got.get("nickname"), got.get("title"), got.get("section_id")));
        // The form opened next is prefilled with the nickname used for the last post.
        assertEquals("Jana", ((TextView) tap(list(v), 1).findViewById(R.id.nicmame_et)).getText().toString());
    }

    @Test
    public void replyThreadShowsAndTakesReplies() {
        // Position 1 in the header-wrapped list is the first message; tapping it opens that
        // message's reply thread.
        View thread = tap(list(section(14)), 1);
        assertEquals(Arrays.asList("Anna", "09:15 2.6.2025", "Hello", "Is the terrace open on Sundays?", "1",
                "Viewer Cafe", "10:00 2.6.2025", "Re: Hello", "Yes, every day from noon."), rows(thread));
        post(thread, "Jana", "Re", "Thanks!");
        waitForRow(thread, "Thanks!");
        // A reply carries the id of the message it answers.
        assertEquals("1", mBackend.received("chat").get(0).get("message_id"));
    }

    @Test
    public void photoIsSentUnlessCancelled() throws Exception {
        View v = section(14);
        // Creates a media store entry and writes an 8×8 PNG to the file path the store reports, so
        // the picker reads real image bytes.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "pic.png");
        Uri uri = mMain.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Cursor gallery = mMain.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        gallery.moveToFirst();
        File file = new File(gallery.getString(0));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
        TextView picker = (TextView) v.findViewById(R.id.button_image_picker);
        picker.performClick();
        // Dialog item 1 starts the gallery pick intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // An OK result with no data intent leaves no picture: the button keeps its label and the
        // preview stays hidden.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Add picture", picker.getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.iv1).getVisibility());
        // In round 0 the picker is clicked again after picking, which removes the picture, so that
        // post goes out without a photo; round 1 posts with the photo.
        for (int round = 0; round < 2; round++) {
            picker.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(View.VISIBLE, v.findViewById(R.id.iv1).getVisibility());
            if (round == 0) {
                picker.performClick();
                assertEquals("Add picture", picker.getText().toString());
            }
            post(v, "Jana", "Pic", "Photo " + round);
            waitForRow(v, "Photo " + round);
        }
        // A post that had a photo resets the picker afterwards.
        assertEquals("Add picture", picker.getText().toString());
        post(v, "Jana", "Pic", "No photo");
        waitForRow(v, "No photo");
        List<Map<String, String>> got = mBackend.received("chat");
        assertNull(got.get(0).get("photo"));
        // The second post's photo_bytes equals the PNG size that was written.
        assertEquals("" + png.size(), got.get(1).get("photo_bytes"));
        assertNull(got.get(2).get("photo_bytes"));
    }

    // Leaving while a post or a reload is on its way is quiet; the reloaded data serves the next opening.
    @Test
    public void leavingWhilePostingOrReloading() {
        View v = section(14);
        // An empty post is submitted, and the screen is left at once.
        v.findViewById(R.id.buttonSetMessageLayoutVisible).performClick();
        v.findViewById(R.id.submit_button).performClick();
        mMain.onBackPressed();
        // The detached view still gets the answer; the wait ends when its submit button shows
        // again.
        waitFor(() -> v.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
        pull(section(14));
        // The current app data is captured so the wait can detect when the reload replaces it.
        Object apps = AdamApp.getInstance().getMobileApps();
        mMain.onBackPressed();
        waitFor(() -> AdamApp.getInstance().getMobileApps() != apps);
        assertTrue(rows(section(14)).contains("Great cake"));
    }

    // A refresh that the server refuses ends.
    @Test
    public void refusedRefreshEnds() {
        View v = section(14);
        // Points the app at an export the backend refuses.
        AdamApp.getInstance().setUrl("https://api.example/export/99.json?platform=android");
        PullToRefreshListView ptr = pull(v);
        // The pull starts refreshing, and the refusal must then end it.
        assertTrue(ptr.isRefreshing());
        waitFor(() -> !ptr.isRefreshing());
    }

    private static PullToRefreshListView pull(View v) {
        return pullDown((PullToRefreshListView) v.findViewById(R.id.list));
    }

    @Test
    public void flatChatFollowsItsSwitches() {
        View tree = section(14);
        for (int id : new int[]{R.id.nicmame_et, R.id.title_et, R.id.image_picker_layout}) {
            assertEquals(View.VISIBLE, tree.findViewById(id).getVisibility());
        }
        View flat = section(15);
        for (int id : new int[]{R.id.nicmame_et, R.id.title_et, R.id.image_picker_layout}) {
            assertEquals(View.GONE, flat.findViewById(id).getVisibility());
        }
        assertEquals(Arrays.asList("18:30 20.5.2025", "Lovely place, friendly staff."), rows(flat));
        // Tapping a message in the flat chat opens no thread, so the same view stays shown.
        assertSame(flat, tap(list(flat), 1));
    }

    @Test
    public void errorAnswerShowsErrorDialog() {
        View v = section(15);
        // Empty fields give an error dialog, the form stays open and the backend records no chat
        // post.
        AlertDialog dialog = post(v, "", "", "");
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The message is empty", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.new_message_layout).getVisibility());
        assertTrue(mBackend.received("chat").isEmpty());
    }
}
