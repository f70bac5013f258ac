/*
 * Robolectric tests of the form tab that fill its inputs the way a user would, submit, and check
 * the fields the backend recorded, the dialogs and the after-send state across tab rebuilds.
 * Shared fields hold the backend, the activity, the form fragment, its root view and the tab
 * position. open sets all of them, and rebuild re-reads form and root, so any helper touching root
 * must run after open. Voucher state is stored in AppPreferences under the id 1, which lets a
 * rebuild show a stored voucher or the only-once text. Photo tests answer the chooser's
 * activity-for-result with a camera file or a gallery cursor.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.start.AppRunner;
import cz.nordevio.adamviewer.util.AppPreferences;
import cz.nordevio.adamviewer.view.DropdownButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {

    /**
     * Set by open and again after a backend restart; send reads the recorded requests from it.
     */
    private BackendServer backend;
    private MainActivity main;
    /**
     * Reassigned by each rebuild, so helpers always act on the fragment and view the tab shows
     * now.
     */
    private FormFragment form;
    private View root;
    /**
     * Tab index of the form, reused by rebuild to return to it.
     */
    private int position;

    // The full form from the drawer: every item shows, is filled like a user does and reaches the backend.
    @Test
    public void sendsEveryItemTypeAndShowsOnlyOnceText() throws Exception {
        // Tab 9 is the single-response form, whose after-send text is the only-once message.
        open(9);
        assertEquals(Arrays.asList("Contact form", "Write to us", "Fill in the form and we will get back to you.",
                "Your name *", "Message *", "Your website", "E-mail *", "Number of people", "Preferred date",
                "Preferred time", "How did you find us? *", "Friends", "Internet", "Newspaper", "Topic", "Question",
                "Attach a photo", "Send", "* required fields"), AppRunner.texts(root));
        // Fills EditTexts in view-tree order: name, message, website, e-mail and people count,
        // matching the label order above.
        fill("Jan", "Hello", "ab.cz", "jan@example.com", "4");
        // The first DropdownButton opens the date picker and the second the time picker.
        List<DropdownButton> pickers = all(root, DropdownButton.class);
        pickers.get(0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.FEBRUARY, 29);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickers.get(1).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // Clicks the second option of the first radio group; i110 carries what this choice sends.
        all(root, RadioGroup.class).get(0).getChildAt(1).performClick();
        all(root, Spinner.class).get(0).setSelection(2);
        // Item 1 of the chooser is the gallery, asserted by the ACTION_PICK it starts for result.
        ShadowActivity.IntentForResult pick = choosePhoto(1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 8x8 PNG is written so the gallery answer points at a readable file whose length
        // can be compared with photo_bytes.
        File picture = new File(main.getFilesDir(), "pick.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        galleryAnswers(pick, picture, "content://gallery.test/1");
        Map<String, String> got = send(1);
        assertEquals("Jan|Hello|http://ab.cz|jan@example.com|4|2024-02-29|9:05|1002|1013|" + picture.length(),
                got.get("i103") + "|" + got.get("i104") + "|" + got.get("i105") + "|" + got.get("i106") + "|"
                        + got.get("i107") + "|" + got.get("i108") + "|" + got.get("i109") + "|" + got.get("i110")
                        + "|" + got.get("i111") + "|" + got.get("photo_bytes"));
        // i112 is only required to be present; its value is not compared.
        assertTrue(got.get("i112") != null);
        assertEquals("Thank you, the form was sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After a successful send, the single-response form shows the only-once text in the
        // WebView and hides its inputs.
        assertTrue(web().contains("Thank you, you have already sent this form."));
        assertEquals(View.GONE, root.findViewById(R.id.content).getVisibility());
    }

    // Multi response: the voucher shows, survives a rebuild, and "use" brings the form back for good.
    @Test
    public void voucherOfMultiResponseFormGivesTheFormBack() {
        // Tab 10 is the multi-response form.
        open(10);
        fill("Jan", "jan@example.com");
        send(1);
        // The voucher HTML sent back carries VIEW10 and is loaded into the WebView.
        assertTrue(web().contains("VIEW10"));
        assertEquals("Use voucher", ((android.widget.Button) root.findViewById(R.id.after_send_button)).getText());
        // Rebuilding the tab shows the voucher is restored from storage, not just kept by the old
        // fragment.
        rebuild();
        assertEquals(View.VISIBLE, root.findViewById(R.id.after_send_layout).getVisibility());
        // For a multi-response form, confirming the voucher hides the after-send layout and shows
        // the inputs again, and a second rebuild checks this lasts.
        use();
        rebuild();
        assertEquals(View.GONE, root.findViewById(R.id.after_send_layout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.content).getVisibility());
    }

    // Single response: a stored voucher is restored, and "use" turns it into the only-once text for good.
    @Test
    public void usedVoucherOfSingleResponseFormStaysOnlyOnceText() {
        open(9);
        // Stores a voucher for id 1 directly, as if a send had happened, so the rebuild must
        // restore it.
        AppPreferences.setPreferences(main, AppPreferences.Pref.VOUCHER, 1, "<p>CODE1</p>");
        rebuild();
        assertTrue(web().contains("CODE1"));
        use();
        rebuild();
        assertTrue(web().contains("Thank you, you have already sent this form."));
        // Once used, the single-response form hides the voucher button as well as the inputs.
        assertEquals(View.GONE, root.findViewById(R.id.after_send_button).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.content).getVisibility());
    }

    // A required item left empty gets the server's error in the error dialog; the form is not marked used.
    @Test
    public void errorAnswerShowsDialogAndKeepsForm() {
        open(9);
        // Submits with nothing filled in.
        submit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        assertEquals("Required item missing: Your name", shadowOf(dialog).getMessage());
        assertEquals(View.VISIBLE, root.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonSubmit).getVisibility());
        assertEquals("", AppPreferences.getPreferences(main, AppPreferences.Pref.VOUCHER_USED, 1));
        // The rejected submit must not show up among the forms the backend received.
        assertEquals(0, backend.received("form").size());
    }

    // With no connection the no-internet error shows and the form stays unused, to be sent once the backend is back.
    @Test
    public void noConnectionShowsErrorAndKeepsFormUnused() {
        open(9);
        // The backend is stopped only after the form has loaded, so only the submit fails.
        AppRunner.stopBackend();
        // The website is left empty, and clicking the first radio option supplies the required
        // choice.
        fill("Jan", "Hi", "", "jan@example.com");
        all(root, RadioGroup.class).get(0).getChildAt(0).performClick();
        submit();
        assertEquals("No internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", AppPreferences.getPreferences(main, AppPreferences.Pref.VOUCHER_USED, 1));
        // A backend is fetched again and the fields retyped. send(1) expects this to be the first
        // form the returned backend recorded, since the failed attempt never arrived.
        backend = AppRunner.backend();
        fill("Jan", "Hi", "", "jan@example.com");
        assertEquals("Jan", send(1).get("i103"));
    }

    // Urls with a scheme or none at all go as typed; an unpicked date goes empty.
    @Test
    public void urlWithSchemeAndUnpickedDate() {
        open(9);
        String[] urls = {"https://a.example", "http://b.example", ""};
        // Each round submits once more, so round i reads the (i+1)-th recorded request; the third
        // round reads index 2.
        for (int i = 0; i < urls.length; i++) {
            // An accented message checks that non-ASCII text arrives unchanged.
            fill("Jan", "Dobrý den", urls[i], "jan@example.com");
            all(root, RadioGroup.class).get(0).getChildAt(0).performClick();
            Map<String, String> got = send(i + 1);
            assertEquals("Dobrý den", got.get("i104"));
            assertEquals(urls[i], got.get("i105"));
            // No date is picked in any round, so i108 must go as an empty string.
            assertEquals("", got.get("i108"));
        }
    }

    // A camera photo: one that cannot be read leaves the form working, one turned by its EXIF (270) is stored upright.
    @Test
    public void cameraPhotoUnreadableOrTurned() throws Exception {
        open(9);
        // Item 0 of the chooser is the camera, whose intent names its output file through
        // EXTRA_OUTPUT.
        ShadowActivity.IntentForResult shot = choosePhoto(0);
        File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Deleting the file before the result arrives makes the photo unreadable; the test only
        // needs the activity to cope and carry on.
        photo.delete();
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        shot = choosePhoto(0);
        // The second shot's JPEG is written at the path taken from the first shot's intent, 8 wide
        // and 4 high, then tagged as turned by 270.
        ExifInterface exif = new ExifInterface(jpeg(photo, 8, 4).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
        exif.saveAttributes();
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Only the bounds are decoded. An 8x4 image turned by 270 degrees reads 4 wide and 8 high,
        // which shows the file was rewritten upright.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), size);
        assertEquals("4x8", size.outWidth + "x" + size.outHeight);
    }

    // A gallery photo whose file ends in .jpeg is sent.
    @Test
    public void sendsAJpegFromTheGallery() throws Exception {
        open(9);
        fill("Jan", "Hi", "", "jan@example.com");
        all(root, RadioGroup.class).get(0).getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = choosePhoto(1);
        // Writes an 8x8 JPEG; photo_bytes must equal its length on disk.
        File picture = jpeg(new File(main.getFilesDir(), "pick.jpeg"), 8, 8);
        galleryAnswers(pick, picture, "content://gallery.test/2");
        assertEquals("" + picture.length(), send(1).get("photo_bytes"));
    }

    /**
     * Opens the photo chooser through button1, clicks the given list item and returns the
     * activity-for-result it started: 0 for the camera, 1 for the gallery.
     */
    private ShadowActivity.IntentForResult choosePhoto(int item) {
        root.findViewById(R.id.button1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    // The gallery hands back a content uri whose DATA column is the picture's path.
    private void galleryAnswers(ShadowActivity.IntentForResult pick, File picture, String contentUri) {
        Uri uri = Uri.parse(contentUri);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{picture.getPath()}});
        // The shadow content resolver answers queries on this uri with the one-row cursor, so the
        // form can turn the uri into the file path.
        shadowOf(main.getContentResolver()).setCursor(uri, cursor);
        // Delivers RESULT_OK with the uri as data to the pending pick request.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Writes a width by height JPEG at quality 100 into file and returns that same file.
     */
    private static File jpeg(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /**
     * Fetches the backend, starts MainActivity and shows the form at tab through rebuild; every
     * test calls it first.
     */
    private void open(int tab) {
        backend = AppRunner.backend();
        main = AppRunner.start(AppRunner.launchIntent());
        position = tab;
        rebuild();
    }

    /**
     * Sets the first values.length EditTexts in tree order. An empty string clears a field, and
     * later fields keep whatever they held.
     */
    private void fill(String... values) {
        List<EditText> edits = all(root, EditText.class);
        for (int i = 0; i < values.length; i++) {
            edits.get(i).setText(values[i]);
        }
    }

    /**
     * Submits and returns the count-th form the backend recorded, counting from 1, so send(2)
     * reads index 1.
     */
    private Map<String, String> send(final int count) {
        submit();
        return backend.received("form").get(count - 1);
    }

    private void submit() {
        root.findViewById(R.id.buttonSubmit).performClick();
        // Waits until the submit button is visible again, which this helper treats as the end of
        // the send.
        AppRunner.waitFor(() -> root.findViewById(R.id.buttonSubmit).getVisibility() == View.VISIBLE);
    }

    private void rebuild() {
        // Opening tab 0 first means the form tab is opened anew rather than left as it is.
        AppRunner.openTab(main, 0);
        form = (FormFragment) AppRunner.openTab(main, position);
        root = form.getView();
    }

    /**
     * Clicks the after-send button, confirms the alert with its positive button, then lets queued
     * work run.
     */
    private void use() {
        root.findViewById(R.id.after_send_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
    }

    private String web() {
        // Returns the HTML last loaded into the WebView through loadDataWithBaseURL.
        return shadowOf((WebView) root.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Collects views of type depth-first, parent before children, so list indexes follow the order
     * views appear in the layout.
     */
    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The ViewGroup check sits in the loop condition, so a plain view ends the recursion with
        // no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
