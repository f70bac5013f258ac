/*
 * Generic list adapter base that holds a list of items along with a context and inflater for
 * subclasses building rows. It supplies the count and item lookup, and keeps the list non-null.
 * Rows themselves come from `getView`, which subclasses override. The `showTime` helper formats a
 * date string according to a tab's `ShowTime` setting and sets the text view's visibility.
 */
package cz.nordevio.adamviewer.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaseListAdapter<T> extends BaseAdapter {

    public static final String TAG = BaseListAdapter.class.getSimpleName();

    /**
     * The list is never left null by the code shown: the constructor, `setData` and `getCount` all
     * replace null with an empty list.
     */
    private List<T> mDataList;
    private Context mContext;
    private LayoutInflater mInflater;

    public BaseListAdapter(Context c) {
        mContext = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataList = new ArrayList<T>();
    }

    public void setData(List<T> dataList){
        if(dataList == null){
            AdamLog.w(TAG, "dataList is null!");
            mDataList = new ArrayList<T>();
        } else {
            // Stores the caller's list itself, so later changes to it appear after the next
            // `notifyDataSetChanged`.
            mDataList = dataList;
        }
        // Tells any attached list view to re-query the count and redraw its rows.
        notifyDataSetChanged();
    }
    public List<T> getData(){
        return mDataList;
    }

    public LayoutInflater getInflater(){
        if(mInflater == null){
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }

    public Context getContext(){
        return mContext;
    }

    @Override
    public int getCount() {
        if(mDataList == null){
            mDataList = new ArrayList<T>();
        }
        return mDataList.size();
    }

    @Override
    public T getItem(int position) {
        // Throws `IndexOutOfBoundsException` for a position outside the list.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdamLog.e(TAG, "getView method in BaseListAdapter is not implemented!!!");
        return null;
    }

    /**
     * `showTime` must be non-null, or the switch throws. The value `no` hides the view. `date`,
     * `time` and `date_time` are formatted through `Utils`, and any other value shows the raw
     * string.
     */
    public void showTime(Tab.Config.ShowTime showTime, TextView textView, String unformatedDate){
        if (showTime == Tab.Config.ShowTime.no) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
        String date = null;
        switch (showTime) {
            case date:
                date = Utils.getDate(unformatedDate);
                break;
            case time:
                date = Utils.getTime(unformatedDate);
                break;
            case date_time:
                date = Utils.getDateTime(unformatedDate);
                break;
            default:
                date = unformatedDate;
                break;
        }
        textView.setText(date);
        if (showTime == Tab.Config.ShowTime.no) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }
}
