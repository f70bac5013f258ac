/*
 * Main screen that builds its navigation from the MobileApps configuration. When the application
 * holds no configuration, it restores one from the Gson JSON that onSaveInstanceState keeps in
 * preferences. The config's navigation value chooses between two layouts: a ViewPager with a
 * sliding tab strip, or a drawer whose item clicks set mCurrentPosition so that the drawer's close
 * shows the matching fragment through showFragment. mTabTypes, filled in onCreate, maps each
 * position to a tab type and must be set before any showFragment call. Push message extras open a
 * dialog, options menu titles matched against vocabulary strings drive feedback, push list, login
 * and logout, and static helpers gzip and ungzip strings.
 */
package cz.nordevio.adamviewer.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.adapter.AdamPagerAdapter;
import cz.nordevio.adamviewer.adapter.DrawerAdapter;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.fragment.ChatFragment;
import cz.nordevio.adamviewer.fragment.ChatSectionFragment;
import cz.nordevio.adamviewer.fragment.ClientFragment;
import cz.nordevio.adamviewer.fragment.ContactFragment;
import cz.nordevio.adamviewer.fragment.FeedBackFragment;
import cz.nordevio.adamviewer.fragment.FormFragment;
import cz.nordevio.adamviewer.fragment.HtmlFragment;
import cz.nordevio.adamviewer.fragment.LinkFragment;
import cz.nordevio.adamviewer.fragment.OrderFragment;
import cz.nordevio.adamviewer.fragment.PageFragment;
import cz.nordevio.adamviewer.fragment.PhotoFragment;
import cz.nordevio.adamviewer.fragment.ReservationFragment;
import cz.nordevio.adamviewer.fragment.WebViewFragment;
import cz.nordevio.adamviewer.fragment.dialog.InfoDialogFragment;
import cz.nordevio.adamviewer.fragment.dialog.PushMessageDialogFragment;
import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.model.Config;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.AppPreferences;
import cz.nordevio.adamviewer.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import roboguice.inject.InjectView;

public class MainActivity extends BaseFragmentActivity {

    public static final int
            ACTION_SEARCH = 104,
            ACTION_CLIENT_LOGIN = 105,
            ACTION_CLIENT_LOGOUT = 106,
            ACTION_FEEDBACK = 100,
            ACTION_PUSH = 102,
            ACTION_ADAM_LOGOUT = 103;
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @InjectView(R.id.drawer_layout)
    private DrawerLayout mDrawerLayout;

    @InjectView(R.id.drawer_view)
    private ViewGroup mDrawerView;

    @InjectView(R.id.drawer_list)
    private ListView mDrawerList;

    @InjectView(R.id.pager)
    private ViewPager mPager;

    @InjectView(R.id.tabs)
    private PagerSlidingTabStrip mTabs;

    /**
     * Same view as mDrawerLayout, held as a plain View so its visibility can be switched against
     * tabsLayout.
     */
    @InjectView(R.id.drawer_layout)
    private View drawerLayout;

    @InjectView(R.id.tabs_layout)
    private View tabsLayout;

    /**
     * Position in the tab list of the drawer entry currently shown; it starts at 0, so setupDrawer
     * first shows the first tab.
     */
    private int mCurrentPosition;

    /**
     * While true, onDrawerClosed leaves the fragment as it is. An item click clears the flag
     * unless the same entry was picked, and every close sets it back.
     */
    private boolean mSkipShowFragment = true;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerAdapter mDrawerAdapter;

    /**
     * Index of the last contact tab, because getTabsType overwrites it on each match.
     */
    private int mContactTabPosition;

    /**
     * Tab type for each position, in the same order as getTabList; showFragment indexes it
     * directly.
     */
    private Tab.Type.Name[] mTabTypes;

    /**
     * Configuration this activity works from; onSaveInstanceState writes it to preferences as
     * JSON.
     */
    MobileApps mobileApps;

    @Override
    public void onResume() {
           super.onResume();

        // When the application has lost its MobileApps, it is rebuilt from the saved JSON and
        // handed back to the application; an empty or missing string leaves it unset.
        if(getMobileApps() == null) {
            String      mobileAppsStr = AppPreferences.getPreferences(this, AppPreferences.Pref.MOBILE_APP);
            if (mobileAppsStr != null && mobileAppsStr.length() > 0) {
                mobileApps = (new Gson()).fromJson(mobileAppsStr, MobileApps.class);
                ((AdamApp) getApplication()).setMobileApps(mobileApps);
            }}


        Bundle intent_extras=null;
        if(getIntent()!= null) {
            intent_extras = getIntent().getExtras();
        }

        // A notifyId extra is only logged here.
        if(intent_extras!= null && intent_extras.containsKey("cz.nordevio.adamviewer.notifyId")){
            Log.d("test","clicked");
        }

    }

    /**
     * Gzips the string's bytes, encoded in the platform default charset, and returns them, or null
     * on IOException. The initial buffer size is only a hint, since the stream grows as needed.
     */
    public static  byte[] compress(String string) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(string.getBytes());
            gos.close();
            byte[] compressed = os.toByteArray();
            os.close();
            return compressed;
        } catch(IOException e) {
            return null;
        }
    }
    /**
     * Reads in 32-byte chunks and decodes the collected bytes at the end, so a multi-byte
     * character split across chunks stays whole. Returns null when the input is not valid gzip.
     */
    public static  String decompress(byte[] compressed) {
        String decompressed=null;
        try {
            final int BUFFER_SIZE = 32;
            ByteArrayInputStream is = new ByteArrayInputStream(compressed);
            GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
            ByteArrayOutputStream string = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            for(int bytesRead;
                (bytesRead = gis.read(data)) != -1; ) {
                string.write(data, 0, bytesRead);
            }
            gis.close();
            is.close();
            // Decodes with the platform default charset, the same one compress encodes with.
            return string.toString();
        } catch(IOException e) {
        }
        // Reached only after an IOException, so it returns the null set above.
        return decompressed;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save this each time before the activity gets saved
        if(mobileApps==null){
            Log.d("test","mobileApps je null");
        } else {
            String      mobileAppsStr = (new Gson()).toJson(mobileApps);
            AppPreferences.setPreferences(this, AppPreferences.Pref.MOBILE_APP, mobileAppsStr);
        }
        super.onSaveInstanceState(savedInstanceState);
    }



    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

        // The application's copy wins; the JSON in preferences is used only when that copy is
        // null.
        mobileApps = getMobileApps();
        if(mobileApps==null) {
            String mobileAppsStr = AppPreferences.getPreferences(this, AppPreferences.Pref.MOBILE_APP);

            if (mobileAppsStr != null && mobileAppsStr.length() > 0) {
                mobileApps = (new Gson()).fromJson(mobileAppsStr, MobileApps.class);
                ((AdamApp) getApplication()).setMobileApps(mobileApps);
            }
        }

        // From here on mobileApps must be non-null, because it is dereferenced without checks.
        // mTabTypes is filled before any UI setup, since setupDrawer ends by calling showFragment,
        // which reads it.
        mTabTypes = getTabsType(mobileApps);
        // Only a navigation value exactly equal to base selects tabs; any other value, including
        // another case of the same word, selects the drawer.
        if(mobileApps.getConfig().getNavigation().equals("base")){
            setUIType(UIType.TABS);
        }
        else{
		    setUIType(UIType.DRAWER);
        }

        // Setup UI
        setupActionBar(mobileApps.getConfig(), getUIType());

        // Only one of the two layouts is visible; the other is set to GONE so that it takes no
        // space.
        if (getUIType() == UIType.TABS) {
            tabsLayout.setVisibility(View.VISIBLE);
            drawerLayout.setVisibility(View.GONE);
            setupTabs(mobileApps);
        } else {
            tabsLayout.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.VISIBLE);
            setupDrawer(mobileApps);
        }

        Intent intent = getIntent();
        // When the launch intent carries a message extra, its text and date extra open the push
        // message dialog.
        if(intent.getStringExtra("message")!=null){
            Log.d("test","intent notification" + intent.getStringExtra("message").toString());
            showPushMessageDialog(intent.getStringExtra("message"),intent.getStringExtra("date"));
        }
        setProgressBarIndeterminateVisibility(false);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in onResume, return this intent
        // and not the original launch intent.
        setIntent(intent);
        Bundle extras = intent.getExtras();

        // An intent without extras is logged and ignored, so it opens no dialog.
        if (extras == null) {
            Log.e("test", "Service onHandleIntent null extras");
            return;
        }

        Log.d("test", "music:" + extras.get("music"));
        if(intent.getStringExtra("message")!=null){
        showPushMessageDialog(intent.getStringExtra("message"),intent.getStringExtra("date"));}
    }

    private void setupTabs(MobileApps mobileApps) {

        // Every page event on the strip and on the pager hides the soft keyboard, so a field
        // focused on one page does not keep the keyboard open over the next page.
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                hideKeyboard();
            }

            @Override
            public void onPageSelected(int i) {
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                hideKeyboard();
            }
        });

        // Titles, types and the tab list all follow getTabList order, so index i in each array
        // describes the same tab.
        AdamPagerAdapter adapter = new AdamPagerAdapter(getSupportFragmentManager(), getTabTitle(mobileApps), getTabsType(mobileApps), getMobileApps().getTabList());

        mPager.setAdapter(adapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                hideKeyboard();
            }

            @Override
            public void onPageSelected(int i) {
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                hideKeyboard();
            }
        });

        // Style tabs
        Config config = mobileApps.getConfig();
        int color = config.getColorSchema().getBgPrimary();
        // Important! Set text color underline color same that indicator little line under tabs

        mTabs.setTextColor(config.getColorSchema().getFontNavigation());

        // On a white primary background, the navigation font color is used for the indicator and
        // the underline so that they stay visible; otherwise the background color itself is used.
        if (ColorSchema.isWhite(color)) {
            mTabs.setIndicatorColor(config.getColorSchema().getFontNavigation());
        } else {
            mTabs.setIndicatorColor(color);
        }

        if (ColorSchema.isWhite(color)) {
            mTabs.setUnderlineColor(config.getColorSchema().getFontNavigation());
        } else {
            mTabs.setUnderlineColor(color);
        }

        // With four or more tabs, expanding is off and each tab keeps its own width; with three or
        // fewer, the tabs share the strip width.
        if(mobileApps.getTabList().size()>3) {
            mTabs.setShouldExpand(false);
        }
        else{
            mTabs.setShouldExpand(true);
        }
         mTabs.setUnderlineHeight(2);

        // Linking the strip to the pager comes last, after the adapter and the styling are in
        // place.
        mTabs.setViewPager(mPager);

    }

    private void setupDrawer(MobileApps mobileApps) {

        Config config = mobileApps.getConfig();
        // The drawer adapter receives the primary background color for its rows.
        mDrawerAdapter = new DrawerAdapter(this, config.getColorSchema().getBgPrimary());

        if (getUIType() == UIType.DRAWER) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // A footer row labelled from the vocabulary opens the info dialog when tapped.
            View footerView = mInflater.inflate(R.layout.item_info, null);
            ((TextView) footerView.findViewById(R.id.aboutapp_tv))
                    .setText(Vocabulary.getFromPreferences(this).get("other_action_info"));
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoDialogFragment dialog = InfoDialogFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), InfoDialogFragment.TAG);
                }
            });

            // The footer is added before setAdapter, which older Android versions require for list
            // footers.
            mDrawerList.addFooterView(footerView);
        } else {

            getActionBar().setDisplayHomeAsUpEnabled(false);
        }

		mDrawerList.setAdapter(mDrawerAdapter);

        int drawerIndicatorDrawable = R.drawable.ic_navigation_drawer;
        // A primary color whose grayscale value is above 190 gets the black drawer icon; a value
        // of exactly 190 keeps the default icon.
        if (Helper.grayscaleOneColor(mobileApps.getConfig().getColorSchema().getBgPrimary()) > 190) {
            drawerIndicatorDrawable= R.drawable.ic_navigation_drawer_black;
        }

        // Titles and icon URLs are parallel arrays indexed by drawer position.
        mDrawerAdapter.setData(getTabTitle(mobileApps));
        mDrawerAdapter.setIconsData(getTabIcons(mobileApps));

        // ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                drawerIndicatorDrawable,
                R.string.drawer_open,
                R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {

				// A fragment swap happens only after the drawer has fully closed, and only when a
				// click on a different entry cleared the flag. Resetting the flag means that
				// opening and closing the drawer without a click changes nothing.
				if (!mSkipShowFragment) {
					showFragment(mCurrentPosition);
				}
				mSkipShowFragment = true;
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				hideKeyboard();
			};
		};

		// Set the drawer toggle as the DrawerListener
        mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mSkipShowFragment = false;
				// Picking the entry already shown just closes the drawer without rebuilding its
				// fragment.
				if (mCurrentPosition == position) {
					mSkipShowFragment = true;
				}

				// The selection is stored before closeDrawer, because onDrawerClosed reads
				// mCurrentPosition later.
				mCurrentPosition = position;

				mDrawerAdapter.setSelectedItem(position);
				mDrawerLayout.closeDrawer(mDrawerView);
			}
		});

		// Shows the fragment for mCurrentPosition, which is 0 on first creation, without waiting
		// for a drawer close; tab mode never reaches this, because there the pager adapter
		// supplies the fragments.
		showFragment(mCurrentPosition);
    }

    /**
     * Any visible instance is dismissed first so only one dialog shows. A message shows alone
     * with its date; without one, the dialog lists the app's push messages.
     */
    private void showPushMessageDialog(String message, String date){
        AdamLog.i(TAG,"showPushMessageDialog");
        // Create and show the dialog.
        PushMessageDialogFragment dialogFragment = (PushMessageDialogFragment) getSupportFragmentManager().findFragmentByTag(PushMessageDialogFragment.TAG);
        if (dialogFragment != null && dialogFragment.isVisible()) {
            // Dialog is already showing
            dialogFragment.dismiss();
        }
        dialogFragment = message != null ? PushMessageDialogFragment.newInstance(message, date) : PushMessageDialogFragment.newInstance();
        dialogFragment.show(getSupportFragmentManager(), PushMessageDialogFragment.TAG);
    }

    /**
     * position must be a valid index into mTabTypes. Each case replaces the content with a new
     * fragment for that position and does not add it to the back stack, and a type without a case
     * leaves the current content unchanged.
     */
    private void showFragment(int position) {
		switch (mTabTypes[position]) {
		case page:
		    replaceFragment(PageFragment.newInstance(position), PageFragment.TAG, false);
			break;
        case contact:
            replaceFragment(ContactFragment.newInstance(position), ContactFragment.TAG, false);
            break;
        case html:
            replaceFragment(HtmlFragment.newInstance(position), HtmlFragment.TAG, false);
            break;
        case reservation:
            replaceFragment(ReservationFragment.newInstance(position), ReservationFragment.TAG, false);
            break;
        case photo:
            replaceFragment(PhotoFragment.newInstance(position), PhotoFragment.TAG, false);
            break;
        case order:
            replaceFragment(OrderFragment.newInstance(position), OrderFragment.TAG, false);
            break;
        case form:
            replaceFragment(FormFragment.newInstance(position), FormFragment.TAG, false);
            break;
        case link:
            replaceFragment(LinkFragment.newInstance(position), LinkFragment.TAG, false);
            break;
        case webview:
            replaceFragment(WebViewFragment.newInstance(position), WebViewFragment.TAG, false);
            break;
        case chat:

            // A chat tab uses ChatFragment when its tree-section flag is set, and otherwise uses
            // ChatSectionFragment with arguments 0 and -1 for this position.
            if(getMobileApps().getTabList().get(position).getChat().isTreeSection()){

                replaceFragment(ChatFragment.newInstance(position), ChatFragment.TAG, false);
            }
            else{
                replaceFragment(ChatSectionFragment.newInstance(0, -1, position), ChatSectionFragment.TAG, false);
            }
            break;
		default:
			break;
		}
	}

	private String[] getTabTitle(MobileApps mobileApps) {
		List<Tab> tabList = mobileApps.getTabList();
		String[] titles = new String[tabList.size()];
        for (int i = 0; i < tabList.size(); i++) {
            titles[i] = tabList.get(i).getName();

        }
		return titles;
	}

	private String[] getTabIcons(MobileApps mobileApps) {
		List<Tab> tabList = mobileApps.getTabList();
		String[] icons = new String[tabList.size()];
		for (int i = 0; i < tabList.size(); i++) {
            // Each tab's type must carry an icon with a full image, because this chain of calls is
            // not null-checked.
            icons[i] = tabList.get(i).getType().getIcon().getFull().getUrl();
		}
		return icons;
	}

	private Tab.Type.Name[] getTabsType(MobileApps mobileApps) {
		List<Tab> tabList = mobileApps.getTabList();
		Tab.Type.Name[] tabTypes = new Tab.Type.Name[tabList.size()];
		for (int i = 0; i < tabList.size(); i++) {
            Tab.Type tabType = tabList.get(i).getType();
            tabTypes[i] = tabType.getName();
            // Remember the contact tab position
            if (tabType.getName().equals(Tab.Type.Name.contact)) {
                mContactTabPosition = i;
            }
		}
		return tabTypes;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.

        if (getUIType() == UIType.DRAWER) {
            // mDrawerToggle is created only by setupDrawer, so tab mode must skip this call.
            mDrawerToggle.syncState();
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        if (getUIType() == UIType.DRAWER) {
            // Same drawer-only guard as in onPostCreate, because the toggle is null in tab mode.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Vocabulary vocabulary = Vocabulary.getFromPreferences(this);
		// In drawer mode, the toggle first consumes the home icon tap that opens or closes the
		// drawer; every other item falls through to the title checks below.
		if (getUIType() != UIType.DRAWER || !mDrawerToggle.onOptionsItemSelected(item)) {
            Log.d("test","item.getItemId():" + item.getItemId());
            // Home pops the top back stack entry at once, undoing fragments added with back stack
            // true, such as login and feedback.
            if(item.getItemId() == android.R.id.home){
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStackImmediate();
            }

            // Items are recognised by comparing their displayed title with vocabulary text. A
            // logout title matches this block and also the one further down, so finish and the
            // info dialog run first, and then the second block clears the data and exits.
            if(item.getTitle().equals(vocabulary.get("other_logout"))){
                finish();
                InfoDialogFragment dialog = InfoDialogFragment.newInstance();
                dialog.show(getSupportFragmentManager(), InfoDialogFragment.TAG);
            }

            if(item.getTitle().equals(vocabulary.get("other_action_feedback"))){

                // When no feedback is configured, an info alert is shown in place of the feedback
                // screen.
                if(getMobileApps().getFeedback() == null){
                    showAlertDialog(vocabulary.get("other_dialog_info"), vocabulary.get("other_feedback_not_available"));
                }
                else {
                    startFeedbackMatcher();
                }

            }
            if(item.getTitle().equals(vocabulary.get("push_list"))){
                // A null message makes the dialog list the push messages and not show a single
                // one.
                showPushMessageDialog(null,null);
            }
            if(item.getTitle().equals(vocabulary.get("other_login"))){
                    // Login opens ClientFragment on the back stack, so home or back returns to the
                    // previous content.
                    replaceFragment(new ClientFragment(), ClientFragment.TAG, true);
            }
            if(item.getTitle().equals(vocabulary.get("other_logout"))){

                // Blanking CLIENT_DATA removes the stay-logged flag that ClientActivity sets to
                // true.
                AppPreferences.setPreferences(this, AppPreferences.Pref.CLIENT_DATA, "");
                // A restart is scheduled only when the app_id resource is not the string 0; in the
                // other case the process just exits.
                if(!getString(R.string.app_id).equals("0")) {
                    // Schedule a restart through the splash screen before exiting
                    AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent i = new Intent(this, SplashActivity.class);
                    // An RTC alarm set 20 ms ahead launches SplashActivity after the exit below
                    // ends the process; an RTC alarm does not wake a sleeping device.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 20, PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                // System.exit ends the process with status 2, so for logout the return below is
                // never reached.
                System.exit(2);
            }
			return super.onOptionsItemSelected(item);
		}
		return true;
	}



    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated only when the app was started from the viewer; in the other case
        // the action bar gets no items, but true is still returned.
        if(((AdamApp)getApplication()).getStartFrom() == AdamApp.StartFrom.VIEWER) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);

            // The logout title is set from the vocabulary, which is the text that
            // onOptionsItemSelected compares against.
            menu.findItem(R.id.action_logout).setTitle(Vocabulary.getFromPreferences(this).get("other_logout"));
        }
		return true;
	}



   @Override
    protected void onStart(){

       // The Play services check runs on every start, before super.onStart, and can show a
       // resolution dialog.
       checkPlayServices();

        super.onStart();

    }

    private void startFeedbackMatcher() {
        // Feedback opens on the back stack with argument 0, so home or back leaves it.
        replaceFragment(FeedBackFragment.newInstance(0), FeedBackFragment.TAG, true);
    }



    @Override
    public void onBackPressed() {

        // Shows the support action bar again before the default back handling, which pops
        // fragments or finishes the activity.
        getSupportActionBar().show();

        super.onBackPressed();
    }


    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows the platform
     * dialog with PLAY_SERVICES_RESOLUTION_REQUEST, any other error is only logged, and both cases
     * return false.
     */
    private boolean checkPlayServices() {
        boolean play = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AdamLog.i(TAG, "This device hasn't Google Play Services.");
            }
            play = false;
        }
        return play;
    }


}
