package cz.nordevio.adamviewer.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker dialog that keeps the hour within opening hours: an hour below minHours becomes
 * minHours and one above maxHours becomes maxHours, both while picking and in the time handed to
 * the listener. Minutes are not limited.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    private int mMinHours;
    private int mMaxHours;
    /** False while the superclass constructor runs, before the limits are known. */
    private boolean mLimitsSet;

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                  boolean is24HourView, int maxHours, int minHours) {
        super(context, new ClampingTimeSetListener(callBack, minHours, maxHours),
                toPickerHour(clampHour(hourOfDay, minHours, maxHours)), minute, is24HourView);
        mMinHours = minHours;
        mMaxHours = maxHours;
        mLimitsSet = true;
    }

    /** hour limited to minHours..maxHours. */
    static int clampHour(int hour, int minHours, int maxHours) {
        if (hour < minHours) {
            return minHours;
        }
        if (hour > maxHours) {
            return maxHours;
        }
        return hour;
    }

    /** A picker only holds 0..23 (a closing hour of 24 leaves every hour open). */
    private static int toPickerHour(int hour) {
        return Math.max(0, Math.min(23, hour));
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (!mLimitsSet) {
            return;
        }
        int clamped = toPickerHour(clampHour(hourOfDay, mMinHours, mMaxHours));
        if (clamped != hourOfDay) {
            // Changes the picker, which calls this method again with an hour in range.
            updateTime(clamped, minute);
        }
    }

    /**
     * Hands the time to the caller's listener with the hour in range, also when the picker was
     * changed in a way that did not report onTimeChanged.
     */
    private static class ClampingTimeSetListener implements OnTimeSetListener {

        private final OnTimeSetListener mTarget;
        private final int mMinHours;
        private final int mMaxHours;

        ClampingTimeSetListener(OnTimeSetListener target, int minHours, int maxHours) {
            mTarget = target;
            mMinHours = minHours;
            mMaxHours = maxHours;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mTarget != null) {
                mTarget.onTimeSet(view, toPickerHour(clampHour(hourOfDay, mMinHours, mMaxHours)), minute);
            }
        }
    }
}
