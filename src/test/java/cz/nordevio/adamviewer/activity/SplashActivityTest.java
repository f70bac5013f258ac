/*
 * Runs the splash-to-main launch path under Robolectric against the fake backend that AppRunner
 * provides, and reads the results as AppRunner.describe text, dialogs or started intents. setUp
 * starts the backend before each test. Some tests stop the backend part-way through to reach the
 * offline and error branches. The nested SplashActivity subclasses swap the viewer string or the
 * dictionary step, so one build can check variant splash screens and a dictionary failure.
 * Asynchronous work is awaited with waitFor or settle before anything is asserted.
 */
package cz.nordevio.adamviewer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.start.AppRunner;
import cz.nordevio.adamviewer.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Set in setUp; viewerVariants reads the requests this server recorded.
     */
    private BackendServer backend;
    /**
     * Shared launch intent without extras; where an extra is needed, it goes on a freshly
     * requested intent instead of this field.
     */
    private final Intent launch = AppRunner.launchIntent();

    @Before
    public void setUp() {
        // Runs before every test, so each one begins with a reachable backend and stops it itself
        // when it needs offline behaviour.
        backend = AppRunner.backend();
    }

    @Test
    public void startShowsTheAppInTheDrawerOrTheTabStrip() {
        // The default launch must list the drawer items and show the news headline.
        String screen = AppRunner.describe(AppRunner.start(launch));
        assertTrue(screen, screen.contains("drawer: [NEWS, GALLERY,") && screen.contains("Summer terrace is open"));
        // An "id" extra of "3" picks another app whose navigation is a tab strip rather than a
        // drawer, while the same headline must still appear.
        screen = AppRunner.describe(AppRunner.start(AppRunner.launchIntent().putExtra("id", "3")));
        assertTrue(screen, screen.contains("tab strip: [News, Contact, About us]") && screen.contains("Summer terrace is open"));
    }

    @Test
    @Config(qualifiers = "cs-rCZ")
    public void firstOnlineStartLoadsLanguagesDictionaryAndTheLanguagesApp() {
        // With the cs-rCZ qualifier the first online start also stores the language list and the
        // Czech dictionary, then switches to the app for that language.
        String screen = AppRunner.describe(AppRunner.start(launch));
        // The language list is kept base64-serialized in preferences, so it is deserialized before
        // its two entries are counted.
        Object languages = AppPreferences.deserializeBase64(AppPreferences.getPreferences(RuntimeEnvironment.getApplication(), AppPreferences.Pref.LANGUAGES));
        assertEquals(2, ((List) languages).size());
        assertEquals("Jste přihlášeni", Vocabulary.getFromPreferences(RuntimeEnvironment.getApplication()).get("client_you_were_logged_in"));
        // The stored app URL must have switched to the export for the chosen language.
        assertEquals("https://api.example/export/2.json?platform=android", AdamApp.getInstance().getUrl());
        assertTrue(screen, screen.contains("drawer: [NOVINKY"));
    }

    @Test
    public void cachedStartWithoutBackendAndNoDataErrorDialog() {
        // With no backend and nothing cached, the splash has no data to load.
        AppRunner.stopBackend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the error key text as it is.
        assertEquals("other_downloading_xml_error", shadowOf(dialog).getMessage().toString());
        // Pressing OK must finish the splash without starting the main activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // One online start fills the cache; with the backend stopped again, the next start has to
        // run from that cache, which loadedOffline confirms.
        AppRunner.backend();
        AppRunner.start(launch);
        AppRunner.stopBackend();
        String screen = AppRunner.describe(AppRunner.start(launch));
        assertTrue(AdamApp.getInstance().getMobileApps().loadedOffline);
        assertTrue(screen, screen.contains("drawer: [NEWS, GALLERY,") && screen.contains("Summer terrace is open"));
    }

    @Test
    public void failedDictionaryOnFirstStartShowsErrorDialog() {
        // DictionaryOffline stops the backend just before the dictionary request, so the export
        // loads but the dictionary fails.
        SplashActivity splash = Robolectric.buildActivity(DictionaryOffline.class, launch).setup().get();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("other_downloading_xml_error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void closingTheDrawerWithoutAPickKeepsTheShownTab() {
        MainActivity main = AppRunner.start(launch);
        Fragment shown = AppRunner.shownFragment(main);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opening and closing the drawer without animation and without picking an item must keep
        // the same fragment instance; assertSame checks identity, not just type.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        AppRunner.settle();
        assertSame(shown, AppRunner.shownFragment(main));
    }

    @Test
    public void viewerVariants() {
        MainActivity main = AppRunner.start(launch);
        // Waits until exactly one push request has reached the backend before the menu is
        // inspected.
        AppRunner.waitFor(() -> backend.received("push").size() == 1);
        // A standalone MenuBuilder takes the options items so they can be looked up by id.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Log out", menu.findItem(R.id.action_logout).getTitle());

        // The Mh variant returns a different viewer string, which changes the splash subtitle and
        // removes the logout item from its main screen.
        SplashActivity splash = splash(Mh.class);
        assertEquals("Made with our app builder", ((TextView) splash.findViewById(R.id.tv1)).getText().toString());
        // The main activity is built from the intent the variant splash started, so it carries
        // whatever the variant put into it.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_logout));

        // For the Ok variant both the splash text and its typeface change; the shadow's family
        // name shows which font asset was loaded.
        TextView text = (TextView) splash(Ok.class).findViewById(R.id.tv1);
        assertEquals("www.example.com", text.getText().toString());
        assertEquals("fonts/neuropol.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
    }

    /**
     * Builds a variant splash and waits until it has started its next activity; peek leaves that
     * intent in place for a later getNextStartedActivity.
     */
    private SplashActivity splash(Class<? extends SplashActivity> variant) {
        SplashActivity splash = Robolectric.buildActivity(variant, launch).setup().get();
        AppRunner.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    // SplashActivity with another "viewer" string, as a variant build would have
    public static class Mh extends SplashActivity {
        /**
         * Created on first use and reused on every later call.
         */
        private Resources resources;

        /**
         * Package-private so that Ok can override it; the wrapped getString asks this method for
         * R.string.viewer.
         */
        String viewer() {
            return "mh";
        }

        @Override
        public Resources getResources() {
            if (resources == null) {
                final Resources base = super.getResources();
                // The wrapper shares the base assets, metrics and configuration, so every other
                // resource resolves as before.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.viewer ? viewer() : base.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    // The export arrives, then the backend goes away before the dictionary is fetched.
    public static class DictionaryOffline extends SplashActivity {
        @Override
        void loadDictionary() {
            AppRunner.stopBackend();
            super.loadDictionary();
        }
    }

    /**
     * Reuses the resource wrapper from Mh and changes only the returned viewer string.
     */
    public static class Ok extends Mh {
        @Override
        String viewer() {
            return "ok";
        }
    }
}
