/*
 * Shows one tab of the downloaded app data as a column of content blocks. newInstance keeps the
 * tab's index in the arguments, and onViewCreated asks for the app data with this fragment as
 * listener. onJsonDownload takes the tab at that index, appends each block to mContentLayout and
 * hides the activity's progress indicator. A failed download ends in onErrorDownload, which shows
 * the message as an alert crouton.
 */
package cz.nordevio.adamviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Content;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;

import roboguice.inject.InjectView;

/**
 * HTML tab: the tab's content blocks (html, html with picture, image, text), one under another,
 * each built by BaseFragment.addContent.
 */
public class HtmlFragment extends BaseFragment implements OnJsonDownlodListener {

    public static final String TAG = HtmlFragment.class.getSimpleName();

    @InjectView(R.id.content_layout)
    private LinearLayout mContentLayout;

    /**
     * The index goes into the arguments Bundle, so it survives when the framework recreates the
     * fragment through the empty constructor.
     */
    public static HtmlFragment newInstance(int position) {
        HtmlFragment f = new HtmlFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public HtmlFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_html, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadMobileApps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        // Position 0 is the first tab; an index past the end of the list throws
        // IndexOutOfBoundsException.
        Tab tab = mobileApps.getTabList().get(getArguments().getInt("position"));

        for (Content content : tab.getContentList()) {
            addContent(content, mContentLayout);
        }

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onErrorDownload(String message) {
        showAlertCrouton(message);
    }
}
