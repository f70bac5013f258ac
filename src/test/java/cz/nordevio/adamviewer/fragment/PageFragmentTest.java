/*
 * Robolectric tests of the list tabs and the page screens opened from them. They cover row texts,
 * banner and image clicks, pull-to-refresh, search filtering, position mapping, calendar intents
 * and the blog adapter's row types. open sets mMain, which tap and the tests read afterwards, so
 * every test calls open first. Rows are compared as the toString of each row's text list, so a row
 * without text reads "[]".
 */
package cz.nordevio.adamviewer.fragment;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.adapter.BlogListAdapter;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.start.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageFragmentTest {

    private MainActivity mMain;

    /**
     * Fetches the backend, starts MainActivity and returns the fragment shown for tab.
     */
    private Fragment open(int tab) {
        AppRunner.backend();
        mMain = AppRunner.start(AppRunner.launchIntent());
        return AppRunner.openTab(mMain, tab);
    }

    /**
     * The inner ListView of the PullToRefreshListView holds the adapter and the header views.
     */
    private static ListView list(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.list)).getRefreshableView();
    }

    /**
     * Builds each adapter row with no convertView and turns its texts into one string, so the
     * result follows adapter positions, headers included.
     */
    private static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add(AppRunner.texts(lv.getAdapter().getView(i, null, lv)).toString());
        }
        return rows;
    }

    /**
     * performItemClick takes an adapter position, headers included, with the id equal to the
     * position; the fragment shown afterwards is returned.
     */
    private Fragment tap(ListView lv, int position) {
        lv.performItemClick(null, position, position);
        AppRunner.settle();
        return AppRunner.shownFragment(mMain);
    }

    private static void type(Fragment f, String text) {
        ((EditText) f.getView().findViewById(R.id.search_et)).setText(text);
    }

    /**
     * Polls until the view has a drawable, which is how these tests wait for images loaded in the
     * background.
     */
    private static void waitForImage(final ImageView image) {
        AppRunner.waitFor(() -> image.getDrawable() != null);
    }

    // The list tab from the start: banner, pull-to-refresh, a page with all content types and its photo, search, leaving a page before its image.
    @Test
    public void pageTabFromStart() {
        Fragment tab = open(0);
        final PullToRefreshListView ptr = (PullToRefreshListView) tab.getView().findViewById(R.id.list);
        ListView lv = list(tab);
        assertEquals(Arrays.asList("[]", "[Summer terrace is open, Enjoy your coffee outside, 10:00 1.6.2025]",
                "[New lunch menu, Fresh meals every weekday, 11:30 10.6.2025]",
                "[Jazz evening, Live music on Friday, 19:00 20.6.2025]", "[]"), rows(lv));
        ImageView banner = (ImageView) tab.getView().findViewById(R.id.banner);
        waitForImage(banner);
        banner.performClick();
        // The banner click starts an intent whose data is the banner's link.
        assertEquals("http://api.viewer-backend.example/link.html", shadowOf(mMain).getNextStartedActivity().getDataString());

        // The adapter is kept so the finished refresh can be shown to have installed a different
        // one.
        Object adapter = lv.getAdapter();
        pull(ptr);
        assertTrue(lv.getAdapter() != adapter);

        // Position 1 is the first news row, since position 0 is the empty first row.
        View page = tap(lv, 1).getView();
        assertEquals(Arrays.asList("Summer terrace is open", "1.6.2025 10:00", "Come and see us, we look forward to your visit."),
                AppRunner.texts(page));
        // This page offers no add-to-calendar row.
        assertEquals(View.GONE, page.findViewById(R.id.layout_add_to_calendar).getVisibility());
        ViewGroup content = (ViewGroup) page.findViewById(R.id.content);
        // The content holds four blocks: HTML, HTML with a background, an image, and a fourth not
        // checked here.
        assertEquals(4, content.getChildCount());
        assertTrue(html(content, 0).contains("summer terrace"));
        assertTrue(html(content, 1).contains("class=\"background\"") && html(content, 1).contains("New seats"));
        // Tapping the content image starts the photo screen with its full-size url in image_url.
        content.getChildAt(2).findViewById(R.id.image).performClick();
        assertEquals("http://api.viewer-backend.example/img/terrace_full.jpg",
                shadowOf(mMain).getNextStartedActivity().getStringExtra("image_url"));
        // findViewById returns the first R.id.image in the tree. Its url differs from the content
        // image's, so it is a separate image on the page.
        ImageView image = (ImageView) page.findViewById(R.id.image);
        waitForImage(image);
        image.performClick();
        Intent photo = shadowOf(mMain).getNextStartedActivity();
        assertEquals("http://api.viewer-backend.example/img/news1_full.jpg", photo.getStringExtra("image_url"));
        // Builds the PhotoActivity from that intent and waits until it shows the picture.
        waitForImage((ImageView) Robolectric.buildActivity(PhotoActivity.class, photo).setup().get().findViewById(R.id.photo_image));

        mMain.onBackPressed();
        AppRunner.settle();
        tab = AppRunner.shownFragment(mMain);
        // onCreatePanelMenu fills a MenuBuilder with the real options items, so the search action
        // can be selected directly.
        MenuBuilder menu = new MenuBuilder(mMain);
        mMain.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_search_button));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.search_layout).getVisibility());
        type(tab, "lunch");
        // One match leaves three rows: the matching row and the empty rows around it.
        assertEquals(3, list(tab).getAdapter().getCount());
        list(tab).performItemClick(null, 1, 1);
        Fragment left = AppRunner.shownFragment(mMain);
        assertEquals("New lunch menu", ((TextView) left.getView().findViewById(R.id.title)).getText().toString());
        // Back is pressed while the page's image may still be loading.
        mMain.onBackPressed();
        ImageView late = new ImageView(mMain);
        // Loading the same url into a spare ImageView shows when that image has arrived.
        Picasso.with(mMain).load("http://api.viewer-backend.example/img/news2_full.jpg").into(late);
        waitForImage(late);
        AppRunner.settle();
        // waitFor serves here as a plain one-second pause, giving any late callback time to run.
        long until = System.currentTimeMillis() + 1000;
        AppRunner.waitFor(() -> System.currentTimeMillis() > until);
        // The page that was left must be detached from the activity by now.
        assertEquals(null, left.getActivity());
    }

    /**
     * Starts a pull-down refresh, asserts it began, then waits for it to end.
     */
    private static void pull(PullToRefreshListView ptr) {
        AppRunner.pullDown(ptr);
        assertTrue(ptr.isRefreshing());
        AppRunner.waitFor(() -> !ptr.isRefreshing());
    }

    // A refresh that the server refuses ends and keeps the list.
    @Test
    public void refusedRefresh() {
        Fragment tab = open(2);
        // Points the app at an export the server refuses, so the refresh fails.
        AdamApp.getInstance().setUrl("https://api.example/export/99.json?platform=android");
        pull((PullToRefreshListView) tab.getView().findViewById(R.id.list));
        // Still four rows: the failed refresh keeps the old list.
        assertEquals(4, list(tab).getAdapter().getCount());
    }

    /**
     * Returns the HTML last loaded into the i-th content child, which must be a WebView.
     */
    private static String html(ViewGroup content, int i) {
        return shadowOf((WebView) content.getChildAt(i)).getLastLoadDataWithBaseURL().data;
    }

    // modern_list: the first page is the header (tapped it opens page 0, with add-to-calendar) and the rows hold the rest.
    @Test
    public void modernListHeader() {
        ListView lv = list(open(2));
        assertEquals(Arrays.asList("[]", "[Wine tasting, Local wines with cheese]", "[Quiz night, Teams of up to four, 20:00]", "[]"), rows(lv));
        // Two header views come before the adapter's own rows.
        assertEquals(2, lv.getHeaderViewsCount());
        Fragment page = tap(lv, 1);
        assertEquals(0, page.getArguments().getInt("pagePosition"));
        page.getView().findViewById(R.id.layout_add_to_calendar).performClick();
        Intent event = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Wine tasting", event.getStringExtra(CalendarContract.Events.TITLE));
        mMain.onBackPressed();
        AppRunner.settle();
        // After going back, position 2 opens page 1, because row positions run one ahead of page
        // indexes.
        assertEquals(1, tap(list(AppRunner.shownFragment(mMain)), 2).getArguments().getInt("pagePosition"));
    }

    // Search matches title or subtitle in any case, drops the header, maps rows back to pages; empty restores all.
    @Test
    public void searchFiltersAndMapsPositions() {
        Fragment tab = open(2);
        // Upper-case FOUR matches the lower-case subtitle word, so matching ignores case.
        type(tab, "FOUR");
        assertEquals(Arrays.asList("[]", "[Quiz night, Teams of up to four, 20:00]", "[]"), rows(list(tab)));
        type(tab, "");
        assertEquals(Arrays.asList("[]", "[Wine tasting, Local wines with cheese]", "[Quiz night, Teams of up to four, 20:00]", "[]"), rows(list(tab)));
        type(tab, "quiz");
        // With one match shown, position 1 still opens page 1, the match's index in the full list.
        assertEquals(1, tap(list(tab), 1).getArguments().getInt("pagePosition"));
    }

    // blog: per page the title, header image, html and image contents, then the date row (blank for show_time no).
    @Test
    public void blogRowOrder() {
        ListView lv = list(open(3));
        // Header views make the ListView wrap the blog adapter in a HeaderViewListAdapter.
        BlogListAdapter blog = (BlogListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        List<String> types = new ArrayList<String>();
        for (BlogListAdapter.BlogItem item : blog.getData()) {
            types.add(item.getType().name());
        }
        assertEquals(Arrays.asList("title", "headerImage", "html", "image", "date", "title", "headerImage", "html", "date"), types);
        // Item 4 is the first page's date row, and the item itself keeps its date.
        assertEquals("3.5.2025 08:00", blog.getItem(4).getDate());
        // The row built for that item still shows nothing in tv1.
        assertEquals("", ((TextView) blog.getView(4, null, lv).findViewById(R.id.tv1)).getText().toString());
    }
}
