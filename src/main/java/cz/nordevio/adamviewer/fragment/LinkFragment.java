package cz.nordevio.adamviewer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.service.BackgroundAudioService;

import java.util.Locale;

import roboguice.inject.InjectView;

/**
 * Link tab: opens the tab's link in a WebView. A link to an audio stream (see isAudioStream) is
 * played by BackgroundAudioService instead, with a notification that can stop it; the WebView then
 * shows only the tab's name.
 */
public class LinkFragment extends BaseFragment implements OnJsonDownlodListener {

    public static final String TAG = LinkFragment.class.getSimpleName();

    /**
     * Path endings that mark a link as an audio stream.
     */
    private static final String[] AUDIO_STREAM_ENDINGS = {".mp3", ".m3u", ".aac", ".ogg", ".pls"};

    @InjectView(R.id.webView)
    private WebView mWebView;

    private Tab mTab;

    public static LinkFragment newInstance(int position) {
        LinkFragment f = new LinkFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public LinkFragment() {
    }

    /**
     * True when the URL's path (query and fragment left out) ends with an audio stream's file
     * ending, e.g. "http://radio.example/live.mp3?id=1".
     */
    private static boolean isAudioStream(String url) {
        String path = Uri.parse(url.trim()).getPath().toLowerCase(Locale.US);
        for (String ending : AUDIO_STREAM_ENDINGS) {
            if (path.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Keeps followed links inside this WebView instead of handing them to a browser.
        mWebView.setWebViewClient(new WebViewClient());

        loadMobileApps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        mTab = mobileApps.getTabList().get(getArguments().getInt("position"));
        String link = mTab.getLink();

        if (isAudioStream(link)) {
            mWebView.loadDataWithBaseURL(null, "<h3>" + TextUtils.htmlEncode(mTab.getName()) + "</h3>",
                    "text/html", "utf-8", null);
            // In the tab strip the ViewPager also creates the neighbours of the shown tab, so the
            // stream starts only once the tab is really shown (see setUserVisibleHint).
            if (getUserVisibleHint()) {
                startAudio();
            }
        } else {
            mWebView.loadUrl(link.trim());
        }

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mTab != null && getActivity() != null && isAudioStream(mTab.getLink())) {
            startAudio();
        }
    }

    /**
     * Hands the stream to BackgroundAudioService. A service that already runs keeps its stream.
     */
    private void startAudio() {
        Intent intent = new Intent(getActivity(), BackgroundAudioService.class);
        intent.putExtra("filepath", mTab.getLink().trim());
        intent.putExtra("title", mTab.getName());
        getActivity().startService(intent);
    }

    @Override
    public void onErrorDownload(String message) {
        showAlertCrouton(message);
    }
}
