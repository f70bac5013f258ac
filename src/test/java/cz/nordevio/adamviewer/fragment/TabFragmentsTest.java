/*
 * Drives the tab screens of the app in Robolectric and checks what each fragment shows and which
 * intents its taps start. Each test first calls open, which launches through the splash with a
 * chosen app "id" extra and opens the tab at a drawer or pager position. open also sets the shared
 * fields mBackend, mMain and mFrag, which click, web and send then use. The order tests also read
 * what the backend replacement recorded.
 */
package cz.nordevio.adamviewer.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.start.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabFragmentsTest {

    /**
     * Prefix of the image URLs in the backend data; the HTML and photo tests append the full-size
     * file names to it.
     */
    private static final String IMG = "http://api.viewer-backend.example/img/";

    private BackendServer mBackend;
    private MainActivity mMain;
    private Fragment mFrag;

    /**
     * Must run before the other helpers. The app id selects which app the splash loads, and
     * position is the tab's index in the drawer list or the pager.
     */
    private View open(String app, int position) {
        // Croutons left by an earlier test would otherwise stay in the window and appear in the
        // texts that send collects.
        Crouton.cancelAllCroutons();
        mBackend = AppRunner.backend();
        Intent launch = AppRunner.launchIntent();
        launch.putExtra("id", app);
        mMain = AppRunner.start(launch);
        mFrag = AppRunner.openTab(mMain, position);
        return mFrag.getView();
    }

    /**
     * settle lets up to two seconds of posted work run. The result is the next started activity,
     * or null when the tap started none; reading it removes it from the shadow's queue.
     */
    private Intent click(int id) {
        mFrag.getView().findViewById(id).performClick();
        AppRunner.settle();
        return shadowOf(mMain).getNextStartedActivity();
    }

    /**
     * Link and web view tabs are a WebView themselves, while HTML content blocks contain one under
     * the webView id.
     */
    private WebView web(View view) {
        return (WebView) (view instanceof WebView ? view : view.findViewById(R.id.webView));
    }

    /**
     * Fills the order form's three fields and taps submit. It then snapshots every visible text in
     * the window, croutons included.
     */
    private String send(String name, String phone, String email) {
        ((TextView) mFrag.getView().findViewById(R.id.editName)).setText(name);
        ((TextView) mFrag.getView().findViewById(R.id.editPhone)).setText(phone);
        ((TextView) mFrag.getView().findViewById(R.id.editEmail)).setText(email);
        click(R.id.buttonSubmit);
        String shown = AppRunner.texts(mMain.getWindow().getDecorView()).toString();
        // Cancelling here keeps one send's message out of the next send's snapshot, so each call
        // sees only its own validation text.
        Crouton.cancelAllCroutons();
        return shown;
    }

    /**
     * Gives the message of the latest alert dialog, or null while none has been shown. Tests poll
     * it through waitFor because the server's answer arrives asynchronously.
     */
    private static String alert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void contactShowsItsDetailsAndDialsMailsBrowses() {
        // App 3, tab 1. The texts come in view order: name, address lines, phone, e-mail, then web
        // link.
        assertEquals("[Viewer Cafe, Main Street 1, 110 00 Prague, +420 123 456 789, info@example.com, "
                + "http://api.viewer-backend.example/link.html]", AppRunner.texts(open("3", 1)).toString());
        Intent dial = click(R.id.contact_phone);
        // The dial URI drops the spaces of the shown number, so "+420 123 456 789" becomes
        // "tel:+420123456789".
        assertEquals(Intent.ACTION_DIAL + " tel:+420123456789", dial.getAction() + " " + dial.getDataString());
        assertEquals("mailto:info@example.com", click(R.id.contact_email).getDataString());
        assertEquals("http://api.viewer-backend.example/link.html", click(R.id.contact_web).getDataString());
    }

    @Test
    public void htmlShowsItsContentsAndTheImageOpensFullScreen() {
        LinearLayout content = (LinearLayout) open("1", 5).findViewById(R.id.content_layout);
        // Four content blocks. Children 0 and 3 are HTML rendered with loadDataWithBaseURL, and
        // child 1 holds the tappable image.
        assertEquals(4, content.getChildCount());
        assertTrue(shadowOf(web(content.getChildAt(0))).getLastLoadDataWithBaseURL().data.contains("<h2>About us</h2>"));
        assertTrue(AppRunner.texts(content).contains("Open Monday to Saturday."));
        assertTrue(shadowOf(web(content.getChildAt(3))).getLastLoadDataWithBaseURL().data.contains("roasted in house"));
        content.getChildAt(1).findViewById(R.id.image).performClick();
        // The tap opens an activity whose image_url extra is the full-size rendition, not the one
        // shown inline.
        assertEquals(IMG + "about_full.jpg", shadowOf(mMain).getNextStartedActivity().getStringExtra("image_url"));
    }

    @Test
    public void photoTapOpensPhotoActivityWithTheFullImage() {
        GridView grid = (GridView) open("1", 7).findViewById(R.id.photo_grid);
        assertEquals(4, grid.getAdapter().getCount());
        // Position and id 2 select the third photo, hence photo3_full.jpg in the extra.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IMG + "photo3_full.jpg", intent.getStringExtra("image_url"));
    }

    @Test
    public void orderIsSentAndThanked() {
        open("1", 8);
        send("Jan Novak", "+420 777 111 222", "jan@example.com");
        AppRunner.waitFor(() -> "Thank you for your order. We will call you back.".equals(alert()));
        // The backend keeps the fields of each order post; the first entry is this test's only
        // post.
        Map<String, String> sent = mBackend.received("order").get(0);
        assertEquals("Jan Novak +420 777 111 222 jan@example.com", sent.get("name") + " " + sent.get("phone") + " " + sent.get("email"));
    }

    @Test
    public void orderChecksNameThenPhoneThenEmailAndSendsNothing() {
        open("1", 8);
        assertTrue(send("", "777111222", "jan@example.com").contains("Please enter your name."));
        // The phone and e-mail are both invalid here, yet only the phone message appears. This
        // shows the checks stop at the first failing field, in the order name, phone, e-mail.
        assertTrue(send("Jan", "x", "x").contains("Please enter your phone number."));
        assertTrue(send("Jan", "777111222", "jan@").contains("Please enter a valid e-mail."));
        // Failed validation leaves the submit button visible, so the user can retry.
        assertEquals(View.VISIBLE, mFrag.getView().findViewById(R.id.buttonSubmit).getVisibility());
        assertTrue(mBackend.received("order").isEmpty());
    }

    @Test
    public void orderShowsTheServersError() {
        open("1", 8);
        // A name of two spaces gets past the app's check and reaches the server. The server trims
        // each required field and rejects it with "Missing required field: name", shown in an
        // alert titled Error.
        send("  ", "777111222", "jan@example.com");
        AppRunner.waitFor(() -> "Missing required field: name".equals(alert()));
        assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The test expects the rejected post not to be recorded.
        assertTrue(mBackend.received("order").isEmpty());
    }

    @Test
    public void linkShowsItsPage() {
        assertEquals("http://api.viewer-backend.example/link.html", shadowOf(web(open("1", 11))).getLastLoadedUrl());
    }

    @Test
    public void webviewShowsTheTabsHtml() {
        assertEquals("<html><body><h1>Opening hours</h1><p>Mon\u2013Fri 10:00\u201322:00<br/>Sat 12:00\u201323:00</p></body></html>",
                shadowOf(web(open("1", 13))).getLastLoadDataWithBaseURL().data);
    }
}
