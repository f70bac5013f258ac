/*
 * List adapter for the navigation drawer: one row per label, an optional icon per row loaded from
 * a URL, and a marker coloured for the selected row. setData, setIconsData and setSelectedItem
 * replace the state and call notifyDataSetChanged, so the list redraws with it. getView recycles
 * rows through a ViewHolder stored as the view's tag. It reads the navigation font colour from the
 * app config in AdamApp for both the text and the icon tint.
 */
package cz.nordevio.adamviewer.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.util.AdamLog;

public class DrawerAdapter extends BaseAdapter {

    public static final String TAG = DrawerAdapter.class.getSimpleName();

    private final LayoutInflater mInflater;
    private String[] mDrawerMenuData;
    /**
     * Icon URLs indexed like mDrawerMenuData; an empty array means no row shows an icon.
     */
    private String[] mDrawerMenuIconsData;
    private Context mContext;
    /**
     * Position of the highlighted row, 0 until setSelectedItem is called.
     */
    private int mSelectedItem;
    /**
     * Marker colour of the selected row, given to the constructor.
     */
    private int mColor;


    public DrawerAdapter(Context context, int color) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawerMenuData = new String[0];
        mDrawerMenuIconsData = new String[0];
        mContext = context;
        mSelectedItem = 0;
        mColor = color;
    }

    public void setData(String[] values) {
        // Null becomes an empty array, so getCount returns 0 and the drawer is simply empty.
        if (values == null) {
            AdamLog.w(TAG, "New data shouldn't be null");
            values = new String[]{};
        }
        mDrawerMenuData = values;
        notifyDataSetChanged();
    }

    public void setIconsData(String[] values) {
        if (values == null) {
            AdamLog.w(TAG, "New data shouldn't be null");
            values = new String[]{};
        }
        mDrawerMenuIconsData = values;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int position) {
        this.mSelectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from the labels only; when icons are set, the icon array needs at least
        // as many entries, because getView reads it at the same position.
        return mDrawerMenuData.length;
    }

    @Override
    public String getItem(int position) {
        return mDrawerMenuData[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // Rows are inflated once and then reused; the text colour is set only here, so recycled
        // rows keep it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_drawer_list, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.itemText = (TextView) convertView.findViewById(R.id.item_text);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_background);
            viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.item_selector_icon);
            viewHolder.tabIcon = (ImageView) convertView.findViewById(R.id.tab_icon);

            viewHolder.itemText.setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontNavigation());
            convertView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Labels are shown upper-cased in the default locale.
        String item = mDrawerMenuData[position].toUpperCase();
        viewHolder.itemText.setText(item);
        if (mDrawerMenuIconsData.length == 0) {
            viewHolder.tabIcon.setVisibility(View.GONE);
        } else {
            // On success the loaded drawable is tinted with the navigation font colour; SRC_ATOP
            // keeps the icon's shape and replaces its colours. A failed load leaves the view
            // unchanged.
            Picasso.with(mContext).load(mDrawerMenuIconsData[position])
                    .into(viewHolder.tabIcon, new Callback() {
                        @Override
                        public void onSuccess() {
                            // tint the icon with the navigation font color
                            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontNavigation(), PorterDuff.Mode.SRC_ATOP);
                            viewHolder.tabIcon.getDrawable().setColorFilter(colorFilter);
                        }

                        @Override
                        public void onError() {

                        }
                    });

            // Set again because a recycled row may have been hidden while the icon array was
            // empty.
            viewHolder.tabIcon.setVisibility(View.VISIBLE);
        }

        // Only the selected row's marker takes mColor; every other row is set back to white, which
        // recycled rows need.
        if (mSelectedItem == position) {
            viewHolder.itemIcon.setBackgroundColor(mColor);
        } else {
            viewHolder.itemIcon.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        return convertView;
    }

    /**
     * Child views looked up once per inflated row and kept as the row's tag.
     */
    static class ViewHolder {
        TextView itemText;
        LinearLayout itemLayout;
        ImageView itemIcon;
        ImageView tabIcon;
    }
}
