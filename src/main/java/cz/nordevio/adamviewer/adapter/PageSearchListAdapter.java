package cz.nordevio.adamviewer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.base.BaseListAdapter;
import cz.nordevio.adamviewer.model.Page;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.util.Utils;

import java.util.List;

/**
 * Rows of a page tab shown as a list, an image list or a modern list (the modern list's header is
 * added by PageFragment; its rows look like image list rows). Row positions are positions in the
 * list given to setData: PageFragment maps them back to pages itself, skipping the list headers.
 */
public class PageSearchListAdapter extends BaseListAdapter<Page> {

    public static final String TAG = PageSearchListAdapter.class.getSimpleName();

    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_IMAGE = 1;

    private Tab.Config.Display mDisplay = Tab.Config.Display.list;
    private Tab.Config.ShowTime mShowTime = Tab.Config.ShowTime.no;

    public PageSearchListAdapter(BaseFragmentActivity activity) {
        super(activity);
    }

    /**
     * A null display falls back to the plain list and a null showTime hides the dates, because
     * BaseListAdapter.showTime cannot take null.
     */
    public void setData(List<Page> pageList, Tab.Config.Display display, Tab.Config.ShowTime showTime) {
        mDisplay = display != null ? display : Tab.Config.Display.list;
        mShowTime = showTime != null ? showTime : Tab.Config.ShowTime.no;
        super.setData(pageList);
    }

    /** Image list and modern list rows carry a thumbnail; plain list rows do not. */
    static boolean hasImage(Tab.Config.Display display) {
        return display == Tab.Config.Display.image_list || display == Tab.Config.Display.modern_list;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return hasImage(mDisplay) ? VIEW_TYPE_IMAGE : VIEW_TYPE_TEXT;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Page page = getItem(position);
        final boolean withImage = hasImage(mDisplay);

        ViewHolder holder = convertView != null && convertView.getTag() instanceof ViewHolder
                ? (ViewHolder) convertView.getTag() : null;
        if (holder == null || holder.withImage != withImage) {
            convertView = getInflater().inflate(
                    withImage ? R.layout.item_page_image_list : R.layout.item_page_list, parent, false);
            holder = new ViewHolder();
            holder.withImage = withImage;
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.date = (TextView) convertView.findViewById(R.id.date_tv);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        }

        holder.title.setText(page.getTitle());

        String subtitle = page.getSubtitle();
        if (subtitle != null && subtitle.trim().length() > 0) {
            holder.subtitle.setText(subtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setText("");
            holder.subtitle.setVisibility(View.GONE);
        }

        // showTime formats the raw "yyyy-MM-dd HH:mm:ss" text as the tab's config asks.
        String date = page.getDateFrom();
        if (date != null && date.trim().length() > 0) {
            showTime(mShowTime, holder.date, date.trim());
        } else {
            holder.date.setText("");
            holder.date.setVisibility(View.GONE);
        }

        if (withImage) {
            // A recycled row may still be loading the image of another page.
            Picasso.with(getContext()).cancelRequest(holder.image);
            String imageUrl = Utils.getImageUrl(page, Utils.ImageSize.small);
            if (imageUrl != null && imageUrl.trim().length() > 0) {
                holder.image.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(imageUrl.trim()).into(holder.image);
            } else {
                holder.image.setImageDrawable(null);
                holder.image.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        boolean withImage;
        TextView title;
        TextView subtitle;
        TextView date;
        ImageView image;
    }
}
