/*
 * Drives MainActivity's options menu against the fake backend. Items are selected by title on a
 * page tab and on a form tab. Logout is run with System.exit turned into an exception, so the test
 * can check what the app clears. splitRule calls BaseFragment.createOptionMenu directly with
 * chosen item ids and compares a compact text rendering of the result, which shows which items sit
 * on the bar and which go into the overflow submenu.
 */
package cz.nordevio.adamviewer.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.fragment.ClientFragment;
import cz.nordevio.adamviewer.fragment.FeedBackFragment;
import cz.nordevio.adamviewer.fragment.dialog.PushMessageDialogFragment;
import cz.nordevio.adamviewer.start.AppRunner;
import cz.nordevio.adamviewer.util.AppPreferences;

import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_CLIENT_LOGIN;
import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_CLIENT_LOGOUT;
import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_FEEDBACK;
import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_PUSH;
import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_SEARCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    /**
     * Returns whether an item with that title was found and chosen, which lets the loop expect
     * false for Search on the form tab.
     */
    private static boolean select(MainActivity main, String title) {
        return AppRunner.selectMenuItem(AppRunner.optionsMenu(main), title);
    }

    // Search, push list, feedback and login each open their screen from a page tab and a form tab.
    @Test
    public void itemsOpenTheirScreens() {
        AppRunner.backend();
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        // Position 0 holds a page tab and position 9 a form tab.
        for (int position : new int[]{0, 9}) {
            Fragment tab = AppRunner.openTab(main, position);
            // Search exists only on the page tab, and choosing it makes that tab's search layout
            // visible.
            assertEquals(position == 0, select(main, "Search"));
            assertEquals(position == 0, tab.getView().findViewById(R.id.search_layout) != null
                    && tab.getView().findViewById(R.id.search_layout).getVisibility() == View.VISIBLE);
            assertTrue(select(main, "Notifications"));
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PushMessageDialogFragment.TAG)).dismiss();
            assertTrue(select(main, "Feedback"));
            assertTrue(AppRunner.shownFragment(main) instanceof FeedBackFragment);
            // Back leaves the feedback screen and returns to the tab before the next item is
            // tried.
            main.onBackPressed();
            assertTrue(select(main, "Log in"));
            assertTrue(AppRunner.shownFragment(main) instanceof ClientFragment);
            main.onBackPressed();
            // Lets the back navigation finish before the next round opens another tab.
            AppRunner.settle();
        }
    }

    // A logged-in client's "Log out" clears the client and ends the process, from a page and a form tab.
    @Test
    public void logoutEndsTheSession() {
        AppRunner.backend();
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        // The previous manager is restored in finally, so later tests exit normally.
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so that only exit is stopped; checkExit turns exit
        // into a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            select(main, "Log in");
            View login = AppRunner.shownFragment(main).getView();
            ((EditText) login.findViewById(R.id.login_edit)).setText("jan@example.com");
            ((EditText) login.findViewById(R.id.login_password_edit)).setText("secret");
            login.findViewById(R.id.login_confirm).performClick();
            try {
                // A condition that is never true keeps the loop pumping until the exit after login
                // surfaces; the catch then ends the wait on any RuntimeException.
                AppRunner.waitFor(() -> false);
            } catch (RuntimeException exited) {
            }
            // The client saved by the login is kept, then written back before each round because
            // logout clears it.
            String client = AppPreferences.getPreferences(main, AppPreferences.Pref.CLIENT_DATA);
            for (int position : new int[]{0, 9}) {
                AppPreferences.setPreferences(main, AppPreferences.Pref.CLIENT_DATA, client);
                // A fresh start reads the restored client, so the menu offers Log out.
                main = AppRunner.start(AppRunner.launchIntent());
                AppRunner.openTab(main, position);
                try {
                    select(main, "Log out");
                    // Reached only when Log out returns without calling exit.
                    fail("no exit");
                } catch (SecurityException exited) {
                }
                // Logout leaves an empty string in place of the client data.
                assertEquals("", AppPreferences.getPreferences(main, AppPreferences.Pref.CLIENT_DATA));
            }
        } finally {
            System.setSecurityManager(old);
        }
    }

    // Two or fewer items all go on the bar; with more, the first goes on the bar and the rest in the submenu.
    @Test
    public void splitRule() {
        AppRunner.backend();
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        // The page tab's fragment receives explicit item ids in shown below.
        BaseFragment page = (BaseFragment) AppRunner.openTab(main, 0);
        // With two ids, both appear on the bar in the order given.
        assertEquals("Search;Notifications;", shown(main, page, ACTION_SEARCH, ACTION_PUSH));
        assertEquals("Notifications;Log in;", shown(main, page, ACTION_PUSH, ACTION_CLIENT_LOGIN));
        // With four ids the first stays on the bar and the other three go into the bracketed
        // submenu.
        assertEquals("Search;[Notifications;Feedback;Log out;]",
                shown(main, page, ACTION_SEARCH, ACTION_PUSH, ACTION_FEEDBACK, ACTION_CLIENT_LOGOUT));
        assertEquals("Notifications;[Feedback;Log in;]", shown(main, page, ACTION_PUSH, ACTION_FEEDBACK, ACTION_CLIENT_LOGIN));
    }

    /**
     * uni_menu is inflated afresh on each call, so every case starts from the same items before
     * createOptionMenu applies the ids.
     */
    private static String shown(MainActivity main, BaseFragment fragment, Integer... ids) {
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.uni_menu, menu);
        fragment.createOptionMenu(menu, new ArrayList<Integer>(Arrays.asList(ids)));
        return texts(menu);
    }

    /**
     * Visible items become "title;" and a submenu is rendered recursively inside brackets, while
     * hidden items drop out; one bar item plus a two-item submenu gives "A;[B;C;]".
     */
    private static String texts(Menu menu) {
        String s = "";
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                s += item.hasSubMenu() ? "[" + texts(item.getSubMenu()) + "]" : item.getTitle() + ";";
            }
        }
        return s;
    }
}
