package cz.nordevio.adamviewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

        mAdapter = new PhotoAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String url = getFullUrl(mAdapter.getItem(position));
                if (url != null) {
                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    intent.putExtra("image_url", url);
                    startActivity(intent);
                }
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
        if (getView() == null) {
            return;
        }
        Tab tab = mobileApps.getTabList().get(getArguments().getInt("position"));
        mAdapter.setData(tab.getPhotoList());

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onErrorDownload(String message) {
        if (getActivity() != null && message != null) {
            showAlertCrouton(message);
        }
    }

    /**
     * Thumbnail for the grid: the small rendition, else the medium one, else the full one.
     */
    static String getThumbnailUrl(Image image) {
        if (image == null) {
            return null;
        }
        if (image.getSmall() != null && !TextUtils.isEmpty(image.getSmall().getUrl())) {
            return image.getSmall().getUrl();
        }
        if (image.getMedium() != null && !TextUtils.isEmpty(image.getMedium().getUrl())) {
            return image.getMedium().getUrl();
        }
        return getFullUrl(image);
    }

    /**
     * Image for PhotoActivity: the full rendition, else the medium one.
     */
    static String getFullUrl(Image image) {
        if (image == null) {
            return null;
        }
        if (image.getFull() != null && !TextUtils.isEmpty(image.getFull().getUrl())) {
            return image.getFull().getUrl();
        }
        if (image.getMedium() != null && !TextUtils.isEmpty(image.getMedium().getUrl())) {
            return image.getMedium().getUrl();
        }
        return null;
    }

    /**
     * One ImageView (item_photo) per photo; Picasso loads the thumbnail into it.
     */
    static class PhotoAdapter extends BaseListAdapter<Image> {

        PhotoAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                imageView = (ImageView) getInflater().inflate(R.layout.item_photo, parent, false);
            }

            String url = getThumbnailUrl(getItem(position));
            if (url != null) {
                Picasso.with(getContext()).load(url).into(imageView);
            } else {
                // A recycled cell must not keep the previous photo.
                Picasso.with(getContext()).cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }
            return imageView;
        }
    }
}
