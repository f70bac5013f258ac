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

    private Tab.Config.Display mDisplay;
    private Tab.Config.ShowTime mShowTime;

    public PageSearchListAdapter(BaseFragmentActivity activity) {
        super(activity);
    }

    public void setData(List<Page> pageList, Tab.Config.Display display, Tab.Config.ShowTime showTime) {
        mDisplay = display;
        mShowTime = showTime;
        super.setData(pageList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Page page = getItem(position);
        // Image list and modern list rows carry a thumbnail; plain list rows do not.
        final boolean withImage = mDisplay != Tab.Config.Display.list;

        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(
                    withImage ? R.layout.item_page_image_list : R.layout.item_page_list, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.date = (TextView) convertView.findViewById(R.id.date_tv);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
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
            String imageUrl = Utils.getImageUrl(page, Utils.ImageSize.small);
            if (imageUrl != null && imageUrl.trim().length() > 0) {
                holder.image.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(imageUrl.trim()).into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView date;
        ImageView image;
    }
}
