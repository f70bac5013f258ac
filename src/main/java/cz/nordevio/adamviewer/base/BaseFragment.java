/*
 * Base fragment that renders `Content` items into a `LinearLayout` and builds the action-bar
 * options menu. It also shows croutons, dialogs and toasts, and opens the calendar editor. App
 * data comes from two sources: `getMobileApps` reads through the hosting `BaseFragmentActivity`,
 * while the content and menu builders read `AdamApp.getInstance()` directly. As the
 * `OnJsonResponseListener`, it shows an `AdamResponse` error in a dialog and a Volley error as a
 * toast. `createTabOptionMenu` builds a list of action ids and hands it to `createOptionMenu`.
 * That method shows up to two ids on the action bar, or puts the first there and the rest in a
 * submenu. Nearly every method uses `getActivity()`, so they need the fragment to be attached.
 */
package cz.nordevio.adamviewer.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.listener.OnJsonResponseListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.model.Content;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.view.GraphicsHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Date;

import roboguice.fragment.RoboFragment;

public class BaseFragment extends RoboFragment implements OnJsonResponseListener<AdamResponse> {

    public static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Delegates to the host activity, so it only works while attached to a `BaseFragmentActivity`.
     * It returns whatever that activity holds, which may be null before the data has been loaded.
     */
    public MobileApps getMobileApps(){
        return getBaseActivity().getMobileApps();
    }

    /**
     * Method returns shortcut to mobile's colorSchema (from application's cache).
     * @return ColorSchema
     */
    public ColorSchema getColorSchema(){
        // Call this only once app data is present (see `loadMobileApps`), because a null
        // `MobileApps` makes `getConfig()` throw here.
        MobileApps apps = getMobileApps();
        return apps.getConfig().getColorSchema();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the host never calls `onCreateOptionsMenu` or `onOptionsItemSelected` on
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * The base version only logs a warning; fragments that support refreshing override it.
     */
    public void refreshFragmentContent(){
        AdamLog.w(TAG, "refreshFragmentContent method should be implemented before use!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }



    public BaseFragmentActivity getBaseActivity() {
        // Returns null when detached, and throws `ClassCastException` if the host is not a
        // `BaseFragmentActivity`.
        return  (BaseFragmentActivity) getActivity();
    }

    public AdamApp getAdamApp() {
        // Needs an attached activity; it throws `NullPointerException` otherwise.
        return (AdamApp) getActivity().getApplication();
    }

    /**
     * Chooses a renderer by content type and appends one view per call, so calls in sequence stack
     * the views in order. A type outside these four cases adds nothing, and a null type throws, as
     * Java enum switches do on null.
     */
    public void addContent(Content content, LinearLayout contentView) {
        Log.d("test", "content.getType()-" + content.getType() );
        switch (content.getType()) {
            case html_with_picture:
                addWebViewContentWithImage(content, contentView);
                break;
            case html:
                addWebViewContent(content, contentView);
                break;
            case image:
                addImageContent(content, contentView);
                break;
            case text:
                addTextContent(content, contentView);
                break;
        }
    }

    private void addWebViewContent(Content content, LinearLayout contentView) {
        // The secondary font color is injected as CSS text. It goes both on the wrapper div and on
        // table cells, because a page loaded without a doctype renders in quirks mode, where
        // tables do not inherit the div's color.
        String color = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondaryString();
        WebView webView = new WebView(getActivity());
        webView.setBackgroundColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgSecondary());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient());
        // Neither the web view nor its children can take focus, so adding it does not pull focus
        // from the surrounding layout.
        webView.setDescendantFocusability(WebView.FOCUS_BLOCK_DESCENDANTS);
        webView.setFocusableInTouchMode(false);
        webView.setFocusable(false);
        // The base URL and history URL are null, so the HTML loads with no origin; the content
        // HTML is wrapped unchanged inside the colored div.
        webView.loadDataWithBaseURL(null, "<style>td, th {color: " + color + "}</style>" +
                "<div style='color:" + color + "'>" + content.getHtml() + "</div>", "text/html", "utf-8", null);
        contentView.addView(webView);
    }

    private void addWebViewContentWithImage(Content content, LinearLayout contentView) {

        String color = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondaryString();
        String filePath = getActivity().getFilesDir().getAbsolutePath() + "/bg.jpg";
        WebView webView = new WebView(getActivity());
        webView.setBackgroundColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgSecondary());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setDescendantFocusability(WebView.FOCUS_BLOCK_DESCENDANTS);
        webView.setFocusableInTouchMode(false);
        webView.setFocusable(false);
        // Available height in px is the display height minus the activity's support action bar.
        int height = getHeight(getActivity()) - getBaseActivity().getSupportActionBar().getHeight();
        // Converts the pixel height to CSS pixels, which `WebView` treats as dp, then takes 98
        // percent. Example: 1920 px display minus a 168 px bar at density 3.0 gives 1752 / 3 = 584
        // dp, and 584 * 0.98 = 572.32, truncated to 572.
        float dpHeight = height / getResources().getDisplayMetrics().density;
        height = (int) (dpHeight * 0.98);

        webView.getSettings().setLoadWithOverviewMode(true);
        // The background div is `position: fixed` at the computed height with the image stretched
        // to full width. The content div sits above it with z-index 1, so the text scrolls while
        // the background stays put.
        webView.loadDataWithBaseURL(
                null,
                "<style> div.background {\n" +
                "    background: url('file:///" + filePath + "') repeat;\n" +
                "    background-size: 100% " + height + "px;\n" +
                "    position: fixed;\n" +
                "    z-index: 0;\n" +
                "    left: 0;\n" +
                "    top: 0;\n" +
                "    width: 100%;\n" +
                "    height: " + height + "px;\n" +
                "} td, th {color: " + color + "}</style><div class=\"background\"></div> <div style='top:0; left:0; position: relative; z-index: 1; color:" + color + "'>" + content.getHtml() + "</div>",
                "text/html", "utf-8", null);

            // Scrollbars are drawn over the content at the view's edge rather than taking layout
            // width.
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            contentView.addView(webView);
    }

    @SuppressWarnings("deprecation")
    public static int getHeight(Context mContext){
        int height;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();  // deprecated
        }
        return height;
    }

    /**
     * Converts dp to px, rounding to the nearest pixel by adding 0.5 before truncating. Example: 3
     * dp at density 1.5 is 4.5 + 0.5 = 5.0, giving 5.
     */
    protected int getDpSize(int dps) {
        float scale = this.getResources().getDisplayMetrics().density;
        int px = (int) (dps * scale + 0.5f);
        return px;
    }


    private void addImageContent(Content content, LinearLayout contentView) {
        // Inflating with a null parent ignores the XML root's layout attributes; `addView` then
        // gives the row the `LinearLayout`'s default params.
        View v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_image_content, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.image);

        // Picks the largest variant whose height is at most 2000: full, else medium, else small,
        // whose height is never checked. Example: full 3000 and medium 1500 picks medium; full
        // 3000 and medium 2500 picks small.
        String image = content.getImage().getFull().getUrl();
        if (content.getImage().getFull().getHeight() > 2000) {
            if (content.getImage().getMedium().getHeight() > 2000) {
                image = content.getImage().getSmall().getUrl();
            } else {
                image = content.getImage().getMedium().getUrl();
            }
        }

        // A final copy so the anonymous click listener can capture the chosen URL.
        final String imageFull = image;

        Picasso.with(getActivity()).load(imageFull).into(imageView);

        // A tap opens `PhotoActivity` with the same resolved URL shown inline, not necessarily the
        // full-size image.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("image_url", imageFull);
                startActivity(intent);
            }
        });

        contentView.addView(v);
    }

    private void addTextContent(Content content, LinearLayout contentView) {
        View v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_text_content, null);
        TextView tv = (TextView) v.findViewById(R.id.tv1);
        // Only `getValue()` is shown; the text is set as a plain string.
        tv.setText(content.getValue());
        contentView.addView(v);
    }


    /**
     *  CROUTONS
     **/
    public void showInfoCrouton(String text){
        // The three styles (info, alert, confirm) each come as a string overload and a
        // string-resource overload, and each is attached to the current activity.
        Crouton.makeText(getActivity(), text, Style.INFO).show();
    }

    public void showAlertCrouton(String text) {
        Crouton.makeText(getActivity(), text, Style.ALERT).show();
    }

    public void showConfirmCrouton(String text) {
        Crouton.makeText(getActivity(), text, Style.CONFIRM).show();
    }

    public void showInfoCrouton(int resId){
        Crouton.makeText(getActivity(), resId, Style.INFO).show();
    }

    public void showAlertCrouton(int resId) {
        Crouton.makeText(getActivity(), resId, Style.ALERT).show();
    }

    public void showConfirmCrouton(int resId) {
        Crouton.makeText(getActivity(), resId, Style.CONFIRM).show();
    }

    // simple error dialog
    private void showError(String error){
        // With no activity the builder has nothing to attach to, so the dialog is silently
        // dropped. The title comes from the stored vocabulary key `other_error`, and the button
        // has no listener, so it only dismisses the dialog.
        if(getActivity() != null){
            new AlertDialog.Builder(getActivity())
                    .setTitle(Vocabulary.getFromPreferences(getActivity()).get("other_error"))
                    .setMessage(error)
                    .setNeutralButton("OK", null)
                    .show();
        }
    }

    /**
     * Opens the calendar event editor prefilled with the given values.
     * End time is set as startTime + 2h.
     */
    public void addToCalendar(String title, String description, Date date) {
        // `date` must be non-null. Its epoch milliseconds become the begin time, and the end time
        // is that value plus 7200000 ms.
        long startTime = date.getTime();

        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        // `ACTION_EDIT` with this item MIME type asks a calendar app to open a new-event editor.
        // `startActivity` throws `ActivityNotFoundException` when no app handles it.
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra(CalendarContract.Events.TITLE, title);
        calIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startTime+7200000);
        startActivity(calIntent);
    }

    /**
     * OnJsonResponseListener implementation - in we check and show AdamResponse error only
     * classes which extends BaseFragment can override this method and call super first
     * (all other actions (that has to do that only when AdamResponse has no error) will be below
     * super call: .. super.onResponse(result); ...)
     */
    @Override
    public void onResponse(AdamResponse result) {
        // `result` must be non-null. The `return` ends only this method, so subclasses that call
        // `super` first must check `hasError()` themselves to skip their own work.
        if(result.hasError()){
            showError(result.getError());
            return;
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
        // The toast text comes from the vocabulary key `other_error_no_data`; nothing is shown
        // when detached.
        if(getActivity() != null){
            Toast.makeText(getActivity(), Vocabulary.getFromPreferences(getActivity()).get("other_error_no_data"),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Hands the app data to the listener: the application's copy, or else a download of the
     * stored app's export.
     */
    public void loadMobileApps(OnJsonDownlodListener listener) {
        // When data is already held, the listener is called synchronously before this method
        // returns. Otherwise `AdamClient` fetches from the app URL and calls the listener itself.
        if (getMobileApps() == null) {
            AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), listener);
        } else {
            listener.onJsonDownload(getMobileApps());
        }
    }

    /**
     * The options menu of a tab screen: push list, feedback, and login or logout when the app
     * has a client area.
     */
    public void createTabOptionMenu(Menu menu, MenuInflater inflater) {
        // Clearing first and reinflating `uni_menu` recreates the items and their submenu, so
        // repeated calls start from a fresh menu.
        menu.clear();
        inflater.inflate(R.menu.uni_menu, menu);

        // Order matters, because the first id becomes the action-bar item in submenu mode.
        // Example: with a client there are three ids, so push goes on the bar and feedback plus
        // login or logout go in the submenu. Without a client there are two ids, so push and
        // feedback both show on the bar.
        ArrayList<Integer> menuItems = new ArrayList<Integer>();
        menuItems.add(MainActivity.ACTION_PUSH);
        menuItems.add(MainActivity.ACTION_FEEDBACK);
        if (AdamApp.getInstance().getMobileApps().getClient() != null) {
            if (AdamApp.getInstance().getMobileApps().getClient().isLogged()) {
                menuItems.add(MainActivity.ACTION_CLIENT_LOGOUT);
            } else {
                menuItems.add(MainActivity.ACTION_CLIENT_LOGIN);
            }
        }
        createOptionMenu(menu, menuItems);
    }

    /**OPTIONS MENU CREATION
     * @param menuItems list of options menu item ids
     */
    public void createOptionMenu(Menu menu, ArrayList<Integer> menuItems) {
        // The menu must already contain these four items, as `uni_menu` does; otherwise `findItem`
        // returns null and the calls below throw.
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        MenuItem mi_search = menu.findItem(R.id.action_search_button);
        MenuItem mi_feedback = menu.findItem(R.id.action_feedback_button);
        MenuItem mi_push = menu.findItem(R.id.action_push_button);
        MenuItem mi_menu = menu.findItem(R.id.action_menu_page);

        // Three or more ids switch to the collapsed layout; two or fewer are all shown directly.
        if (menuItems.size() > 2) {

            // set sub menu
            mi_menu.setTitle("")
                    .setIcon(GraphicsHelper.getColoredActionBarIcon(
                            getActivity(), R.drawable.icon_menu,
                            AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                    ));
            mi_search.setVisible(false);
            mi_feedback.setVisible(false);
            mi_push.setVisible(false);
            mi_menu.setVisible(true);

            // important item -> show on action bar
            switch (menuItems.get(0)) {
                case MainActivity.ACTION_FEEDBACK:
                    mi_feedback.setTitle(vocabulary.get("other_action_feedback"))
                            .setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(),
                                    R.drawable.icon_feedback,
                                    AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                            ));
                    mi_feedback.setVisible(true);
                    break;
                case MainActivity.ACTION_PUSH:
                    mi_push.setTitle(vocabulary.get("push_list"))
                            .setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(),
                                    R.drawable.icon_notification,
                                    AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                            ));
                    mi_push.setVisible(true);
                    break;
                case MainActivity.ACTION_SEARCH:
                    mi_search.setTitle(vocabulary.get("other_search"))
                            .setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(),
                                    R.drawable.icon_search,
                                    AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                            ));
                    mi_search.setVisible(true);
                    break;
            }

            // rest of items -> show under icon menu
            Menu submenu = mi_menu.getSubMenu();
            int idx = 0;
            // This removes the first id from the caller's own list, so the list passed in is one
            // shorter afterwards.
            menuItems.remove(0);
            // The push, feedback, logout and login ids are added in list order, and each new item
            // gets the next idx as its group and order. The submenu is never cleared, so if this runs
            // repeatedly on the same menu, items are duplicated.
            for (Integer mi : menuItems) {
                if (mi == MainActivity.ACTION_PUSH) {
                    submenu.add(idx, MainActivity.ACTION_PUSH, idx,
                            vocabulary.get("push_list")).setIcon(R.drawable.icon_notification);
                    idx++;
                }
                if (mi == MainActivity.ACTION_FEEDBACK) {
                    submenu.add(idx, MainActivity.ACTION_FEEDBACK, idx,
                            vocabulary.get("other_action_feedback")).setIcon(R.drawable.icon_feedback);
                    idx++;
                }
                if (mi == MainActivity.ACTION_CLIENT_LOGOUT) {
                    submenu.add(idx, MainActivity.ACTION_CLIENT_LOGOUT, idx,
                            vocabulary.get("other_logout")).setIcon(R.drawable.icon_logout);
                    idx++;
                }
                if (mi == MainActivity.ACTION_CLIENT_LOGIN) {
                    submenu.add(idx, MainActivity.ACTION_CLIENT_LOGIN, idx,
                            vocabulary.get("other_login")).setIcon(R.drawable.icon_login);
                    idx++;
                }
            }

        } else {
            // Everything is hidden first, so only the ids in the list end up visible.
            mi_search.setVisible(false);
            mi_feedback.setVisible(false);
            mi_push.setVisible(false);
            mi_menu.setVisible(false);
            // show all items on action bar
            for (Integer mi : menuItems) {
                if (mi == MainActivity.ACTION_SEARCH) {
                    mi_search.setTitle(vocabulary.get("other_search"))
                            .setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(),
                                    R.drawable.icon_search,
                                    AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                            ));
                    mi_search.setVisible(true);
                }
                if (mi == MainActivity.ACTION_FEEDBACK) {
                    mi_feedback.setTitle(vocabulary.get("other_action_feedback"))
                            .setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(),
                                    R.drawable.icon_feedback,
                                    AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                            ));
                    mi_feedback.setVisible(true);
                }
                if (mi == MainActivity.ACTION_PUSH) {
                    mi_push.setTitle(vocabulary.get("push_list"))
                            .setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(),
                                    R.drawable.icon_notification,
                                    AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()
                            ));
                    mi_push.setVisible(true);
                }
                if (mi == MainActivity.ACTION_CLIENT_LOGOUT || mi == MainActivity.ACTION_CLIENT_LOGIN) {
                    // Login and logout have no predefined item, so one is added to the top-level
                    // menu with group and order 0. It uses an uncolored icon and appears only if
                    // there is room.
                    menu.add(0, mi, 0, vocabulary.get(mi == MainActivity.ACTION_CLIENT_LOGOUT ? "other_logout" : "other_login"))
                            .setIcon(mi == MainActivity.ACTION_CLIENT_LOGOUT ? R.drawable.icon_logout : R.drawable.icon_login)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
    }
}
