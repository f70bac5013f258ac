package cz.nordevio.adamviewer.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;

import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.model.MobileApps;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker limited to today and later, and to the weekdays marked as allowed. OK on a day that
 * is not allowed keeps the dialog open and moves the picker to the next allowed day; OK on an
 * allowed day hands the date to the listener and closes the dialog.
 */
public class DatePickerDialogFragment extends DialogFragment {

    public static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    private static final String ARG_ALLOWED_DAYS = "allowed_days";
    private static final String ARG_INITIAL_DATE = "initial_date";

    /**
     * Receives the picked date. Its time of day is the one of the date the dialog was opened with.
     */
    public interface OnDatePickedListener {
        void onDatePicked(Date date);
    }

    /** Kept in fields because neither fits in the arguments Bundle; both are lost on recreation. */
    private OnDatePickedListener mListener;
    private MobileApps mMobileApps;

    /**
     * @param allowedDays index 0 = Sunday … 6 = Saturday; true where the day can be picked
     * @param mobileApps  app data whose colour schema tints the dialog buttons
     * @param initialDate date shown first, or the next allowed day after it
     * @param listener    receives the picked date
     */
    public static DatePickerDialogFragment newInstance(boolean[] allowedDays, MobileApps mobileApps, Date initialDate,
                                                       OnDatePickedListener listener) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray(ARG_ALLOWED_DAYS, allowedDays);
        args.putLong(ARG_INITIAL_DATE, initialDate.getTime());
        f.setArguments(args);
        f.mListener = listener;
        f.mMobileApps = mobileApps;
        return f;
    }

    /** True when the weekday of day is allowed (allowedDays index 0 = Sunday … 6 = Saturday). */
    private static boolean isAllowed(boolean[] allowedDays, Calendar day) {
        return allowedDays[day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    /**
     * The first allowed day on or after from (same time of day), or null when no weekday is
     * allowed. from itself is not changed.
     */
    private static Calendar nextAllowedDay(boolean[] allowedDays, Calendar from) {
        Calendar day = (Calendar) from.clone();
        for (int i = 0; i < 7; i++) {
            if (isAllowed(allowedDays, day)) {
                return day;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    private static Calendar startOfToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean[] allowedDays = getArguments().getBooleanArray(ARG_ALLOWED_DAYS);
        final Calendar initial = Calendar.getInstance();
        initial.setTimeInMillis(getArguments().getLong(ARG_INITIAL_DATE));

        // The first day shown is the initial day, moved to the next allowed day when it is not
        // allowed. The time of day stays the initial one.
        Calendar shown = nextAllowedDay(allowedDays, initial);
        if (shown == null) {
            shown = initial;
        }

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null,
                shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(startOfToday().getTimeInMillis());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                tintButtons(dialog);
                // Replaces the OK handling so that a not-allowed day does not close the dialog.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOkClicked(dialog.getDatePicker(), allowedDays, initial);
                    }
                });
            }
        });
        return dialog;
    }

    private void onOkClicked(DatePicker picker, boolean[] allowedDays, Calendar initial) {
        Calendar picked = (Calendar) initial.clone();
        picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

        // The picker's minimum date keeps past days out.
        if (isAllowed(allowedDays, picked)) {
            mListener.onDatePicked(picked.getTime());
            dismiss();
            return;
        }

        // Not allowed: stay open and offer the next allowed day instead.
        Calendar next = nextAllowedDay(allowedDays, picked);
        if (next != null) {
            picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        }
    }

    /** Colours the buttons with the app's primary colour, unless it is white like the dialog. */
    private void tintButtons(DatePickerDialog dialog) {
        int color = mMobileApps.getConfig().getColorSchema().getBgPrimary();
        if (ColorSchema.isWhite(color)) {
            return;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
    }
}
