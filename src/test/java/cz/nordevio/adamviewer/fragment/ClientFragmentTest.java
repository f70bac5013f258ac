/*
 * Covers client login and logout through the main menu and through ClientActivity. A successful
 * login and a logout each end the process with status 2, which exitStatus captures by turning
 * System.exit into an exception. Before exiting, the app schedules an alarm, and restart reads
 * back the intent stored in it. Whether a later start counts as logged in depends on the client
 * stored in preferences and on whether the backend accepts its key.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.ClientActivity;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.activity.SplashActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.model.Client;
import cz.nordevio.adamviewer.start.AppRunner;
import cz.nordevio.adamviewer.util.AppPreferences;

import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_CLIENT_LOGIN;
import static cz.nordevio.adamviewer.activity.MainActivity.ACTION_CLIENT_LOGOUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientFragmentTest {

    /**
     * Wrong credentials show this text, as a toast in the fragment and in an alert dialog in
     * ClientActivity.
     */
    private static final String WRONG = "Wrong e-mail or password";
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = AppRunner.backend();
    }

    @Test
    public void loginLoggedInStartAndLogout() {
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        select(main, ACTION_CLIENT_LOGIN, "Log in");
        View view = AppRunner.shownFragment(main).getView();
        login(view, "wrong");
        AppRunner.waitFor(() -> WRONG.equals(ShadowToast.getTextOfLatestToast()));
        // The never-true wait keeps the loop running until the exit after the successful login
        // propagates.
        assertEquals(2, exitStatus(() -> {
            login(view, "secret");
            AppRunner.waitFor(() -> false);
        }));
        // A successful login stores a client with a non-empty key.
        assertFalse(storedClient().getKey().isEmpty());

        // Starting from the restart intent greets the client and marks them as logged in.
        MainActivity next = AppRunner.start(restart());
        assertEquals("You are logged in", ShadowToast.getTextOfLatestToast());
        assertTrue(AdamApp.getInstance().getMobileApps().getClient().isLogged());
        assertEquals(2, exitStatus(() -> select(next, ACTION_CLIENT_LOGOUT, "Log out")));
        assertNull(storedClient());
        // Logout schedules a restart that opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), restart().getComponent().getClassName());
    }

    @Test
    public void unknownTokenAndOfflineLoggedInStart() {
        // A stored client whose key the backend does not know still leaves the menu offering Log
        // in.
        Client client = new Client();
        client.setId("1");
        client.setKey("unknown-token");
        AppPreferences.setObjectPreferences(RuntimeEnvironment.getApplication(), AppPreferences.Pref.CLIENT_DATA, client);
        assertEquals("Log in", menu(AppRunner.start(AppRunner.launchIntent())).findItem(ACTION_CLIENT_LOGIN).getTitle());
        // An offline start with that stored client still loads the cached data.
        AppRunner.stopBackend();
        AppRunner.start(AppRunner.launchIntent());
        assertTrue(AdamApp.getInstance().getMobileApps().loadedOffline);
    }

    @Test
    public void clientActivityLogin() {
        AppRunner.start(AppRunner.launchIntent());
        // Built on its own after a normal start, so app data is already loaded.
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        View view = activity.findViewById(android.R.id.content);
        login(view, "wrong");
        AppRunner.waitFor(() -> WRONG.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        login(view, "secret");
        AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The backend recorded the e-mail sent with the login.
        assertEquals("jan@example.com", backend.received("login").get(0).get("email"));
    }

    // Without app data yet (the login screen downloads it then), its menu still builds, with no feedback.
    @Test
    public void menuWithoutAppData() {
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        select(main, ACTION_CLIENT_LOGIN, "Log in");
        // App data is cleared after the login screen opens; the menu must still build, with
        // feedback hidden.
        AdamApp.getInstance().setMobileApps(null);
        assertFalse(menu(main).findItem(R.id.action_feedback_button).isVisible());
    }

    // A login that gets no answer says so.
    @Test
    public void loginWithoutConnectionShowsError() {
        MainActivity main = AppRunner.start(AppRunner.launchIntent());
        select(main, ACTION_CLIENT_LOGIN, "Log in");
        // The backend stops after the login screen has opened, so the login request gets no
        // answer.
        AppRunner.stopBackend();
        login(AppRunner.shownFragment(main).getView(), "secret");
        AppRunner.waitFor(() -> "No data available.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Menu menu(MainActivity main) {
        Menu menu = new MenuBuilder(main);
        // Fills the menu through the activity's panel callback, the way the framework builds the
        // options menu.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static void select(MainActivity main, int id, String title) {
        MenuItem item = menu(main).findItem(id);
        assertEquals(title, item.getTitle());
        // Dispatches through onMenuItemSelected, as a real tap on the item would.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppRunner.settle();
    }

    private static void login(View view, String password) {
        ((EditText) view.findViewById(R.id.login_edit)).setText("jan@example.com");
        ((EditText) view.findViewById(R.id.login_password_edit)).setText(password);
        view.findViewById(R.id.login_confirm).performClick();
    }

    private static Client storedClient() {
        return (Client) AppPreferences.getObjectPreferences(RuntimeEnvironment.getApplication(), AppPreferences.Pref.CLIENT_DATA, Client.class);
    }

    /**
     * Reads the intent saved in the pending intent of the next scheduled alarm.
     */
    private static Intent restart() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    }

    /**
     * Runs the action with exit turned into Exit and walks the cause chain, because the exit may
     * arrive wrapped; it returns the status, rethrows any other exception, and returns -1 if no
     * exit happened.
     */
    private static int exitStatus(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads allow everything, so that only exit is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Exit) {
                    return ((Exit) t).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(old);
        }
        return -1;
    }

    /**
     * Subclasses SecurityException so checkExit can throw it, and carries the exit status.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }
}
