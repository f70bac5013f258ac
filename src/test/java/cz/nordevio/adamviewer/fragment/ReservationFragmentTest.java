/*
 * Robolectric tests of the reservation tab at position 6. They cover the phone button, picking
 * date and time in dialogs, the people counter, checks made on the device, the server's answers
 * and the calendar intent offered after success. open sets mBackend, mMain and mFrag, which every
 * helper relies on. nextDay picks dates one to two weeks ahead, so they are never in the past, and
 * one test shifts the default time zone so the local time is late in the day.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.backend.BackendServer;
import cz.nordevio.adamviewer.fragment.dialog.DatePickerDialogFragment;
import cz.nordevio.adamviewer.model.Reservation;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.start.AppRunner;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReservationFragmentTest {

    private BackendServer mBackend;
    private MainActivity mMain;
    private ReservationFragment mFrag;

    private void open() {
        // Croutons are cleared first, so messages left from an earlier test do not show in this
        // test's window texts.
        Crouton.cancelAllCroutons();
        mBackend = AppRunner.backend();
        mMain = AppRunner.start(AppRunner.launchIntent());
        mFrag = (ReservationFragment) AppRunner.openTab(mMain, 6);
    }

    private TextView view(int id) {
        return (TextView) mFrag.getView().findViewById(id);
    }

    /**
     * Clicks the view with this id and lets queued work run.
     */
    private void click(int id) {
        mFrag.getView().findViewById(id).performClick();
        AppRunner.settle();
    }

    /**
     * Fills the three fields, submits, and returns every text in the window as one string.
     * Croutons are cancelled after reading, so the next call starts without them.
     */
    private String send(String name, String phone, String email) {
        view(R.id.editName).setText(name);
        view(R.id.editPhone).setText(phone);
        view(R.id.editEmail).setText(email);
        click(R.id.buttonSubmit);
        List<String> shown = AppRunner.texts(mMain.getWindow().getDecorView());
        Crouton.cancelAllCroutons();
        return shown.toString();
    }

    /**
     * Sets the dialog to hour:00, confirms it and returns what the time button shows, which can
     * differ from the picked hour when the day limits it.
     */
    private String pickTime(int hour) {
        click(R.id.buttonTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        return view(R.id.buttonTime).getText().toString();
    }

    /**
     * The date dialog lives in a DialogFragment found by its tag; its DatePicker is set to day and
     * confirmed.
     */
    private void pickDate(Calendar day) {
        click(R.id.buttonDate);
        DatePickerDialog dates = (DatePickerDialog) ((DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(DatePickerDialogFragment.TAG)).getDialog();
        dates.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dates.getButton(BUTTON_POSITIVE).performClick();
        AppRunner.settle();
    }

    /**
     * Returns the latest alert's message, or null when no alert has been shown.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Returns the first given weekday 7 to 13 days from now, keeping the current time of day.
     * Asked for Saturday on a Saturday, the loop never runs and the Saturday a week ahead comes
     * back.
     */
    private static Calendar nextDay(int weekday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 7);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day;
    }

    @Test
    public void reservesAnOpenDayAndTimeAndOffersTheCalendar() {
        open();
        click(R.id.buttonPhoneReservation);
        // The phone button starts a tel: intent with the reservation number.
        assertEquals("tel:+420 123 456 789", shadowOf(mMain).getNextStartedActivity().getDataString());

        Calendar day = nextDay(Calendar.SATURDAY);
        pickDate(day);
        assertEquals("19:00", pickTime(19));
        // One plus from the starting count gives the 2 seats checked below.
        click(R.id.buttonPlus);
        // Switching smoker on is sent as 1.
        click(R.id.toggleSmoker);
        send("Jan Novak", "+420 777 111 222", "jan@example.com");

        final String thanks = "Thank you for your reservation. We look forward to your visit.";
        // The thank-you alert only appears after the backend answers, so it is polled.
        AppRunner.waitFor(() -> thanks.equals(alert()));
        // Confirming the alert starts the calendar intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        Intent calendar = shadowOf(mMain).getNextStartedActivity();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The expected begin time is the picked day at 19:00 in the default zone.
        String when = format.format(day.getTime()) + " 19:00";
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Viewer", calendar.getStringExtra(CalendarContract.Events.TITLE));
        format.applyPattern("yyyy-MM-dd HH:mm");
        assertEquals(when, format.format(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));
        Map<String, String> sent = mBackend.received("reservation").get(0);
        // The six fields are joined with spaces so one assertion shows any mismatch; date goes as
        // yyyy-MM-dd HH:mm.
        assertEquals("Jan Novak +420 777 111 222 jan@example.com " + when + " 2 1", sent.get("name") + " " + sent.get("phone")
                + " " + sent.get("email") + " " + sent.get("date") + " " + sent.get("seats") + " " + sent.get("smoker"));
    }

    // A date picked after the time keeps that time.
    @Test
    public void aDatePickedAfterTheTimeKeepsIt() {
        open();
        Calendar day = nextDay(Calendar.SATURDAY);
        pickDate(day);
        assertEquals("19:00", pickTime(19));
        // A second date one week later must not reset the time already picked.
        day.add(Calendar.DAY_OF_MONTH, 7);
        pickDate(day);
        assertEquals("19:00", view(R.id.buttonTime).getText().toString());
    }

    // The tab opened by position shows its own reservation, also after a fragment for a sub-tab was built.
    @Test
    public void tabByPositionAfterASubTab() {
        // A fragment for an empty Tab at position 0 is built before the activity starts.
        ReservationFragment.newInstance(new Gson().fromJson("{}", Tab.class), 0);
        open();
        click(R.id.buttonPhoneReservation);
        assertEquals("tel:+420 123 456 789", shadowOf(mMain).getNextStartedActivity().getDataString());
    }

    @Test
    public void availableDayMapsCalendarWeekdays() {
        // JSON days count Monday as 1 through Sunday as 7, while Calendar counts Sunday as 1. So
        // SUNDAY finds day 7, MONDAY day 1, and SATURDAY (Calendar 7) day 6.
        List<Reservation.AvailableDayTime> days = new Gson().fromJson("[{day:1,from:'10:00'},{day:6},{day:7,from:'9:00'}]",
                new TypeToken<List<Reservation.AvailableDayTime>>() { }.getType());
        assertEquals("9:00", ReservationFragment.getAvailableDay(days, Calendar.SUNDAY).getFrom());
        assertEquals("10:00", ReservationFragment.getAvailableDay(days, Calendar.MONDAY).getFrom());
        assertEquals(6, ReservationFragment.getAvailableDay(days, Calendar.SATURDAY).getDay());
        // Friday is JSON day 5, which has no entry, so null comes back.
        assertEquals(null, ReservationFragment.getAvailableDay(days, Calendar.FRIDAY));
    }

    @Test
    public void personsStayBetweenOneAndEight() {
        open();
        // Minus at 1 keeps 1, and nine pluses from 1 stop at 8.
        click(R.id.buttonMinus);
        assertEquals("1", view(R.id.textPeopleCount).getText().toString());
        for (int i = 0; i < 9; i++) {
            click(R.id.buttonPlus);
        }
        assertEquals("8", view(R.id.textPeopleCount).getText().toString());
    }

    @Test
    public void checksNameThenPhoneThenEmailAndSendsNothing() {
        open();
        // Each call fixes one more field, so the messages show the order: name, then phone, then
        // e-mail.
        assertTrue(send("", "x", "x").contains("Please enter your name."));
        assertTrue(send("Jan", "x", "x").contains("Please enter your phone number."));
        assertTrue(send("Jan", "777111222", "jan@").contains("Please enter a valid e-mail."));
        // After the failed checks the submit button stays visible and the backend has received
        // nothing.
        assertEquals(View.VISIBLE, view(R.id.buttonSubmit).getVisibility());
        assertTrue(mBackend.received("reservation").isEmpty());
    }

    @Test
    public void timePickerKeepsTheDaysHoursOrAllHoursOnAClosedDay() {
        open();
        // onDatePicked is called directly, without the dialog.
        mFrag.onDatePicked(nextDay(Calendar.SATURDAY).getTime());
        // Saturday's hours start at 12:00, so an 8:00 pick is raised to 12:00.
        assertEquals("12:00", pickTime(8));
        mFrag.onDatePicked(nextDay(Calendar.MONDAY).getTime());
        // Monday's hours end at 22:00, so 23:00 is lowered to it.
        assertEquals("22:00", pickTime(23));
        mFrag.onDatePicked(nextDay(Calendar.SUNDAY).getTime());
        // This day is closed, so any hour is kept as picked and shown without a leading zero.
        assertEquals("3:00", pickTime(3));
        assertEquals("23:00", pickTime(23));
    }

    @Test
    public void refusesATimeInThePast() {
        TimeZone zone = TimeZone.getDefault();
        // Makes local time 22:00 now. At 10:00 UTC, (22h - 10h + 48h) mod 24h = 12h, and 10:00
        // plus 12h is 22:00.
        long offset = (22 * 3600000L - System.currentTimeMillis() % 86400000L + 172800000L) % 86400000L;
        // Offsets over 12 hours are made negative so the zone stays within twelve hours either
        // way; 20h becomes -4h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "late"));
        try {
            open();
            String now = view(R.id.buttonTime).getText().toString();
            click(R.id.buttonTime);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Midnight on the default day is earlier than the current 22:00, so it must be
            // refused.
            picker.updateTime(0, 0);
            picker.getButton(BUTTON_POSITIVE).performClick();
            AppRunner.settle();
            assertTrue(AppRunner.texts(mMain.getWindow().getDecorView()).contains("The date is in the past."));
            assertEquals(now, view(R.id.buttonTime).getText().toString());
        } finally {
            // The original zone is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void showsTheServersErrorOrNoConnectionAndOffersToSendAgain() {
        open();
        // A name of blanks passes the checks on the device and gets the server's error instead.
        send("  ", "777111222", "jan@example.com");
        AppRunner.waitFor(() -> "Missing required field: name".equals(alert()));
        assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(mBackend.received("reservation").isEmpty());
        AppRunner.stopBackend();
        send("Jan", "777111222", "jan@example.com");
        // With the backend stopped, a toast reports no data and submit stays available for another
        // try.
        AppRunner.waitFor(() -> "No data available.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.buttonSubmit).getVisibility());
    }
}
