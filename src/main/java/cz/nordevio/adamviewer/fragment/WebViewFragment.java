/*
 * Shows the HTML of one app tab, picked by the "position" argument from the app's tab list, inside
 * a WebView. onViewCreated either passes the cached app data to onJsonDownload or requests a
 * download with this fragment as the callback. When the data arrives and none is cached yet,
 * onJsonDownload stores it and rebuilds the options menu, which is skipped until data exists. It
 * then sets up the WebView and loads the tab's HTML.
 */
package cz.nordevio.adamviewer.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.network.AdamClient;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class WebViewFragment extends BaseFragment implements OnJsonDownlodListener {

    public static final String TAG = WebViewFragment.class.getSimpleName();

	/**
	 * Injected from the fragment_link layout and used only by onJsonDownload.
	 */
	@InjectView(R.id.webView) private WebView webView;

	public static WebViewFragment newInstance(int pos) {
		WebViewFragment f = new WebViewFragment();
		Bundle args = new Bundle();
		args.putInt("position", pos);
		f.setArguments(args);
		return f;
	}

	public WebViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_link, null);
		return v;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);

        // The cached app data decides between a synchronous load and a download callback.
        if (getMobileApps()==null) {
            AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), this);
        } else {
            onJsonDownload(getMobileApps());
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Without app data the menu waits for the download: onJsonDownload stores the data and
		// builds the menu again.
		if (getMobileApps() == null) {
			return;
		}
		menu.clear();
		inflater.inflate(R.menu.uni_menu, menu);
		
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		menuItems.add(MainActivity.ACTION_PUSH);
		menuItems.add(MainActivity.ACTION_FEEDBACK);

        if  (AdamApp.getInstance().getMobileApps().getClient() != null)
		    if (AdamApp.getInstance().getMobileApps().getClient().isLogged()) {
			    menuItems.add(MainActivity.ACTION_CLIENT_LOGOUT);
		    } else {
			    menuItems.add(MainActivity.ACTION_CLIENT_LOGIN);
		    }
		
		createOptionMenu(menu, menuItems);
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void onJsonDownload(MobileApps mobileApps) {
		// The screen was left before the answer came. Coming back loads it again in onViewCreated.
		if (getView() == null) {
			return;
		}
		// The first download is stored app-wide. Invalidating the menu runs onCreateOptionsMenu
		// again, which now gets past its null check.
		if (getMobileApps() == null) {
			getAdamApp().setMobileApps(mobileApps);
			getActivity().supportInvalidateOptionsMenu();
		}
		int pos = this.getArguments().getInt("position");
		
		// The position must be a valid index into the app's top-level tab list.
		Tab tab = mobileApps.getTabList().get(pos);

		// The tab's HTML runs with JavaScript and plugins enabled, and a default WebChromeClient
		// is attached.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.setWebChromeClient(new WebChromeClient());

		// The WebView neither takes focus itself nor passes it on to its child views.
		webView.setDescendantFocusability(WebView.FOCUS_BLOCK_DESCENDANTS);
		webView.setFocusableInTouchMode(false);
		webView.setFocusable(false);
		
		Log.d("test", tab.getHtml());
		// Loads the HTML as UTF-8 with a null base URL and a null history URL.
		webView.loadDataWithBaseURL(null, tab.getHtml(), "text/html", "utf-8", null);

		// Hides the activity's indeterminate progress indicator once the content is handed to the
		// WebView.
		getActivity().setProgressBarIndeterminateVisibility(false);
		
	}

	@Override
	public void onErrorDownload(String msgRes) {
		// Errors that arrive after the view is gone are dropped without a message.
		if (getView() != null) {
			showAlertCrouton(msgRes);
		}
	}
	
}
