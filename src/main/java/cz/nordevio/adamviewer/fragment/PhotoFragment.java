/*
 * Shows one tab's photos as a grid and opens a tapped photo full size. onViewCreated sets up the
 * adapter and the tap handler before asking for the app data. onJsonDownload then hands the tab's
 * photo list to the adapter, whose getView loads each small rendition with Picasso. A tap looks up
 * the Image at the tapped position and passes its full rendition's URL to PhotoActivity.
 */
package cz.nordevio.adamviewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.base.BaseListAdapter;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Image;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;

import roboguice.inject.InjectView;

/**
 * Photo tab: the tab's photos as a grid of thumbnails. Tapping one opens it full screen in
 * PhotoActivity.
 */
public class PhotoFragment extends BaseFragment implements OnJsonDownlodListener {

    public static final String TAG = PhotoFragment.class.getSimpleName();

    @InjectView(R.id.photo_grid)
    private GridView mGridView;

    /**
     * Created in onViewCreated and filled in onJsonDownload; the tap handler reads items back from
     * it.
     */
    private PhotoAdapter mAdapter;

    public static PhotoFragment newInstance(int position) {
        PhotoFragment f = new PhotoFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public PhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up before loadMobileApps so that onJsonDownload has an adapter to fill.
        mAdapter = new PhotoAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                // The grid position indexes the adapter's list directly, e.g. the third thumbnail
                // opens the full URL of getItem(2), passed under the key image_url.
                intent.putExtra("image_url", mAdapter.getItem(position).getFull().getUrl());
                startActivity(intent);
            }
        });

        loadMobileApps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        Tab tab = mobileApps.getTabList().get(getArguments().getInt("position"));
        // Small renditions show in the grid; the full one is used only when a photo is opened.
        mAdapter.setData(tab.getPhotoList());

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onErrorDownload(String message) {
        showAlertCrouton(message);
    }

    /**
     * One ImageView (item_photo) per photo; Picasso loads the small rendition into it.
     */
    static class PhotoAdapter extends BaseListAdapter<Image> {

        PhotoAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; the cast relies on item_photo's root being an
            // ImageView.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                // Inflating against the grid without attaching takes the grid's layout parameters;
                // the grid adds the view itself.
                imageView = (ImageView) getInflater().inflate(R.layout.item_photo, parent, false);
            }
            // Picasso binds the request to the view, so a reused cell does not end up with the
            // image of an earlier position.
            Picasso.with(getContext()).load(getItem(position).getSmall().getUrl()).into(imageView);
            return imageView;
        }
    }
}
