package cz.nordevio.adamviewer.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.model.Config;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.Helper;

import roboguice.activity.RoboActionBarActivity;

/**
 * Base of the app's activities: an AppCompat activity with RoboGuice view injection, access to
 * the loaded app data, the coloured action bar, fragment switching and simple dialogs.
 */
public class BaseFragmentActivity extends RoboActionBarActivity {

    public static final String TAG = BaseFragmentActivity.class.getSimpleName();

    /**
     * Navigation of the main screen: a tab strip or a side drawer.
     */
    public enum UIType {
        TABS, DRAWER
    }

    private UIType mUIType;

    /**
     * The app data held by the application, or null while nothing is loaded.
     */
    public MobileApps getMobileApps() {
        return ((AdamApp) getApplication()).getMobileApps();
    }

    public UIType getUIType() {
        return mUIType;
    }

    public void setUIType(UIType uiType) {
        mUIType = uiType;
    }

    /**
     * Colours the action bar with the primary background colour and shows the app logo (when one
     * was loaded) and the title in the primary font colour. In drawer mode the home button opens
     * the drawer, so it is enabled and shows the drawer icon (black on light colours).
     */
    public void setupActionBar(Config config, UIType uiType) {
        ActionBar actionBar = getSupportActionBar();
        ColorSchema colorSchema = config.getColorSchema();
        actionBar.setBackgroundDrawable(new ColorDrawable(colorSchema.getBgPrimary()));

        Drawable logo = ((AdamApp) getApplication()).getLogo();
        if (logo != null) {
            actionBar.setLogo(logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        SpannableString title = new SpannableString(getTitle());
        title.setSpan(new ForegroundColorSpan(colorSchema.getFontPrimary()), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        actionBar.setDisplayShowTitleEnabled(true);

        boolean drawer = uiType == UIType.DRAWER;
        actionBar.setDisplayHomeAsUpEnabled(drawer);
        actionBar.setHomeButtonEnabled(drawer);
        if (drawer) {
            int indicator = Helper.grayscaleOneColor(colorSchema.getBgPrimary()) > 190
                    ? R.drawable.ic_navigation_drawer_black : R.drawable.ic_navigation_drawer;
            actionBar.setHomeAsUpIndicator(indicator);
        }
    }

    /**
     * Shows the fragment in the content area of the current navigation. With addToBackStack the previous fragment
     * comes back on Back (drill-down); without it the fragment simply replaces the current one
     * (switching tabs). The state-loss-tolerant commit allows calls from network callbacks that
     * arrive while the activity is stopping.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The drawer's own content area in drawer mode, so the drawer layout hands it the touches.
        transaction.replace(getUIType() == UIType.DRAWER ? R.id.drawer_content : R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * A dialog with the title, the message and an OK button that closes it.
     */
    public void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, null);
    }

    /**
     * A dialog with the title, the message and an OK button that runs the listener. With a
     * listener the dialog cannot be cancelled, so the listener always decides what happens next.
     */
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
        if (isFinishing()) {
            AdamLog.w(TAG, "Dialog not shown, activity is finishing: " + title);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        if (listener != null) {
            builder.setCancelable(false);
        }
        builder.show();
    }
}
