package cz.nordevio.adamviewer.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.activity.SplashActivity;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.util.AppPreferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user starts it, inside Robolectric: the backend replacement on its loopback
 * address, SplashActivity, and the MainActivity that the splash starts. Used by the start command
 * (StartApp) and by the tests.
 */
public class AppRunner {

    private static BackendServer sBackend;

    /**
     * Starts the backend replacement once per JVM (reloading its data), or again after stop. Also
     * points AppPreferences' shared handle at this run's application.
     */
    public static BackendServer backend() {
        new AppPreferences(RuntimeEnvironment.getApplication());
        try {
            if (sBackend == null) {
                sBackend = BackendServer.start(System.getProperty("backend.data"), System.getProperty("backend.address"),
                        System.getProperty("backend.keystore"), "changeit");
            } else {
                sBackend.resetData();
            }
            return sBackend;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void stopBackend() {
        if (sBackend != null) {
            sBackend.stop();
            sBackend = null;
        }
    }

    /** Runs the main looper until the condition holds, for network answers and tasks. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Starts SplashActivity with the given intent and returns the intent it starts next. */
    public static Intent startSplash(Intent launch) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        final SplashActivity activity = splash.get();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null || activity.isFinishing();
            }
        });
        return next[0];
    }

    /** The whole start: splash, then the MainActivity it opens, with its first screen loaded. */
    public static MainActivity start(Intent launch) {
        Intent next = startSplash(launch);
        if (next == null) {
            throw new AssertionError("the splash closed without opening MainActivity");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static Intent launchIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /**
     * Opens the tab as a user does: a tap on its drawer row (the drawer opened first), or a swipe
     * of the tab strip's pager. Returns the fragment that shows it.
     */
    public static Fragment openTab(MainActivity main, int position) {
        View tabsLayout = main.findViewById(R.id.tabs_layout);
        if (tabsLayout.getVisibility() == View.VISIBLE) {
            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            pager.setCurrentItem(position, false);
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f != null && f.getArguments() != null && f.getArguments().getInt("position", -1) == position) {
                    return f;
                }
            }
            return null;
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Robolectric draws no frames, so the drawer's closing slide is stepped here as drawing would.
        for (int i = 0; i < 100 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        settle();
        return shownFragment(main);
    }

    /** Drags the list down far enough to start its refresh, as a finger does. */
    public static PullToRefreshListView pullDown(PullToRefreshListView ptr) {
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 850; y += 10) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 50 + y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 950, 0));
        return ptr;
    }

    /** The fragment in the screen's container (drawer content or drill-down container). */
    public static Fragment shownFragment(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f != null ? f : main.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    /** The options menu that the action bar shows for the current screen. */
    public static Menu optionsMenu(Activity activity) {
        return findActionMenu(activity.getWindow().getDecorView()).getMenu();
    }

    private static ActionMenuView findActionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = findActionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the visible menu item with the title, on the bar or in a submenu; false when none shows. */
    public static boolean selectMenuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                settle();
                return true;
            }
            if (item.isVisible() && item.hasSubMenu() && selectMenuItem(item.getSubMenu(), title)) {
                return true;
            }
        }
        return false;
    }

    /** Lets animations, transactions and posted work finish. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews below the view, in order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** What a user sees: activity, action bar title, the drawer's or tabs' titles, the shown screen. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(activity.getClass().getSimpleName()).append('\n');
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            sb.append("action bar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        }
        View tabsLayout = activity.findViewById(R.id.tabs_layout);
        if (tabsLayout != null && tabsLayout.getVisibility() == View.VISIBLE) {
            sb.append("tab strip: ").append(texts(activity.findViewById(R.id.tabs))).append('\n');
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            sb.append("shown tab: ").append(pager.getCurrentItem()).append('\n');
        } else {
            ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                titles.addAll(texts(row));
            }
            sb.append("drawer: ").append(titles).append('\n');
        }
        sb.append("screen: ").append(texts(activity.findViewById(R.id.fragment_container)));
        sb.append(texts(activity.findViewById(R.id.drawer_content)));
        if (tabsLayout != null && tabsLayout.getVisibility() == View.VISIBLE) {
            int shown = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
            for (Fragment f : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f != null && f.getArguments() != null && f.getArguments().getInt("position", -1) == shown) {
                    sb.append(texts(f.getView()));
                }
            }
        }
        return sb.toString();
    }
}
