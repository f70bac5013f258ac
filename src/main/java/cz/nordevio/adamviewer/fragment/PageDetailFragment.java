/*
 * Shows one page of a tab, picked by the tab and page positions stored in the arguments. The data
 * comes from getMobileApps when it is already held, or from an AdamClient download that reports
 * back through onJsonDownload, so both paths fill the view in one place. onJsonDownload sets the
 * title, loads the full-size image through the target field, appends the page's content blocks and
 * sets up the calendar row and date line. Tapping the image opens PhotoActivity with its URL, and
 * tapping the calendar row opens the system event editor for the page's date.
 */
package cz.nordevio.adamviewer.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.component.FitWidthImageView;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Content;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Page;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.Utils;
import cz.nordevio.adamviewer.view.GraphicsHelper;
import cz.nordevio.adamviewer.view.TextViewPrimary;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class PageDetailFragment extends BaseFragment implements OnJsonDownlodListener {

    /**
     * Passed to replaceFragment as the fragment tag when a list opens this page.
     */
    public static String TAG = PageDetailFragment.class.getSimpleName();

    @InjectView(R.id.title)
    private TextView mTitle;

    @InjectView(R.id.image)
    private FitWidthImageView mImage;

    @InjectView(R.id.content)
    private LinearLayout mContentView;

    @InjectView(R.id.layout_add_to_calendar)
    private LinearLayout layoutAddToCalendar;

    @InjectView(R.id.text_add_to_calendar)
    private TextViewPrimary textAddToCalendar;

    @InjectView(R.id.icon_clock)
    private ImageView iconClock;

    @InjectView(R.id.date_tv)
    private TextView dateTv;

    /**
     * Both positions index straight into getTabList and getPageList later, so they must be in
     * range for the data present when the view is built.
     */
    public static PageDetailFragment newInstance(int pagePosition, int tabPosition) {
        PageDetailFragment f = new PageDetailFragment();
        Bundle args = new Bundle();
        args.putInt("pagePosition", pagePosition);
        args.putInt("position", tabPosition);
        f.setArguments(args);
        return f;
    }

    /**
     * Creating the view for the fragment
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, so the root view's layout attributes are not resolved against
        // the container.
        final View v = inflater.inflate(R.layout.fragment_page_detail, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int pagePosition = getArguments().getInt("pagePosition");
        int tabPosition = getArguments().getInt("position");
        MobileApps mobileApps = getMobileApps();

        if (mobileApps != null) {
            Page mPage =
                    mobileApps.getTabList().get(tabPosition).getPageList().get(pagePosition);
            // Uses the same method as the download callback, so held data and downloaded data fill
            // the view the same way.
            onJsonDownload(mobileApps);
        } else {
            AdamClient.getInstance().getMobileAppsData(
                    getAdamApp().getUrl(), this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps entries from an earlier menu from staying next to this fragment's
        // entries.
        menu.clear();
        inflater.inflate(R.menu.uni_menu, menu);
        ArrayList<Integer> menuItems = new ArrayList<Integer>();
        // Menu entries are passed as ids that createOptionMenu interprets. Login state
        // picks logout or login, and neither is added without a client.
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
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly, and a target held nowhere else
     * could be collected before the bitmap arrives.
     */
    final Target target = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The image can arrive after the user has left the page.
            if (getActivity() == null) {
                return;
            }
            mImage.setImageBitmap(bitmap);
            // The view is hidden while Utils.resizeImageToFullscreen fits it to the bitmap, then
            // shown again.
            mImage.setVisibility(View.GONE);
            Utils.resizeImageToFullscreen(getBaseActivity(), mImage, bitmap);
            mImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load is only logged, and the image view keeps the visibility set before the
            // request.
            Log.e("Picasso", "onBitmapFailed");
        }
    };

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        // Tab and page are taken from the data passed in, not from getMobileApps, using the
        // argument positions.
        final Tab tab = mobileApps.getTabList().get(getArguments().getInt("position"));
        final Page page =
                mobileApps.getTabList().get(getArguments().getInt("position")).getPageList()
                        .get(getArguments().getInt("pagePosition"));
        mTitle.setText(page.getTitle());

        final String image = Utils.getImageUrl(page, Utils.ImageSize.full);
        // Without a full-size image URL, the image view is hidden and gets no click listener.
        if (image == null) {
            mImage.setVisibility(View.GONE);
        } else {
            mImage.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(image).into(target);
            mImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    // PhotoActivity receives the same full-size URL under the key "image_url".
                    intent.putExtra("image_url", image);
                    startActivity(intent);

                }
            });
        }

        // Content blocks are appended in list order to the content layout.
        for (Content content : page.getContentList()) {
            addContent(content, mContentView);
        }

        // The calendar row is shown only for tabs whose config enables it, and is hidden
        // otherwise.
        if (tab.getConfig().isCalendar()) {
            layoutAddToCalendar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_EDIT with the event item type opens the calendar's event editor,
                    // prefilled through the beginTime, endTime, allDay and title extras.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra("beginTime", page.getDateFromAsDate().getTime());
                    intent.putExtra("allDay", true);
                    // The end is the page's start date plus 60 * 60 * 1000 = 3,600,000 ms, one
                    // hour, although the event is also marked all-day.
                    intent.putExtra("endTime", page.getDateFromAsDate().getTime() + 60 * 60 * 1000);
                    intent.putExtra("title", page.getTitle());
                    startActivity(intent);
                }
            });
            // The clock icon is tinted with the primary font colour of the app's colour schema.
            iconClock.setImageDrawable(GraphicsHelper.getColoredDrawable(getActivity(),
                    R.drawable.icon_add_to_calendar, AdamApp.getInstance().getMobileApps()
                            .getConfig().getColorSchema().getFontPrimary(), false));
            textAddToCalendar.setText(page.getDateFromMoreNice());
        } else {
            layoutAddToCalendar.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the date line's space in the layout, while GONE would remove it.
        if (tab.getConfig().getShowTime() == Tab.Config.ShowTime.no) {
            dateTv.setVisibility(View.INVISIBLE);
        } else {
            dateTv.setText(page.getDateFromMoreNice());
        }

    }

    /**
     * A failed download leaves the page empty and shows no message.
     */
    @Override
    public void onErrorDownload(String messageRes) {

    }

}
