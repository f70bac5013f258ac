/*
 * Checks BaseListAdapter.showTime for each ShowTime setting, using one shared adapter and
 * TextView.
 */
package cz.nordevio.adamviewer.base;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.nordevio.adamviewer.model.Tab.Config.ShowTime;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseListAdapterTest {

    private final BaseListAdapter<Object> mAdapter = new BaseListAdapter<Object>(RuntimeEnvironment.getApplication());
    private final TextView mView = new TextView(RuntimeEnvironment.getApplication());

    private String show(ShowTime showTime, String date) {
        mAdapter.showTime(showTime, mView, date);
        // Maps a hidden view to null, so a hidden result can be told apart from empty text.
        return mView.getVisibility() == View.VISIBLE ? mView.getText().toString() : null;
    }

    // showTime formats the server date per setting, hides it for "no" and shows text it cannot parse as it is.
    @Test
    public void showTimeFormats() {
        assertEquals("1.6.2025", show(ShowTime.date, "2025-06-01 09:05:00"));
        assertEquals("9:05", show(ShowTime.time, "2025-06-01 09:05:00"));
        // With date_time the hour is zero-padded and comes before the date, while time on its own
        // drops the leading hour zero.
        assertEquals("09:05 1.6.2025", show(ShowTime.date_time, "2025-06-01 09:05:00"));
        assertEquals(null, show(ShowTime.no, "2025-06-01 09:05:00"));
        assertEquals("soon", show(ShowTime.date, "soon"));
    }
}
