/*
 * A restaurant reservation form that collects party size (1 to 8), a smoker choice, a date and
 * time, and name, phone, email and an optional note, then sends them as a ReservationRequest
 * through AdamClient. onViewCreated wires the listeners and then either uses the cached app data
 * or downloads it; onJsonDownload then resolves this screen's tab and sets up the smoker controls.
 * The chosen date and time live together in one shared Calendar, which the date dialog, the time
 * dialog, updateDateViews and the request all read. Submitting hides the submit button until
 * onResponse or onVolleyError shows it again; a successful answer offers to add the reservation to
 * the device calendar.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.VolleyError;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.fragment.dialog.DatePickerDialogFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Reservation;
import cz.nordevio.adamviewer.model.ReservationRequest;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.view.Button;
import cz.nordevio.adamviewer.view.CustomTimePickerDialog;
import cz.nordevio.adamviewer.view.DropdownButton;
import cz.nordevio.adamviewer.view.EditText;
import cz.nordevio.adamviewer.view.GraphicsHelper;
import cz.nordevio.adamviewer.view.TextViewSecondary;
import cz.nordevio.adamviewer.view.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class ReservationFragment extends BaseFragment  implements OnJsonDownlodListener, View.OnClickListener, DatePickerDialogFragment.OnDatePickedListener {

    public static final String TAG = ReservationFragment.class.getSimpleName();

	/**
	 * Static and shared by every instance. newInstance(Tab, int) sets it, and newInstance(int)
	 * resets it to null, so its instances resolve their position against the app's tab list.
	 */
	static Tab multitab = null;

    /**
     * The tab whose reservation settings this form uses. It stays null until onJsonDownload
     * resolves it from the "position" argument, and the click handlers and onResponse read it.
     */
    Tab tab;

    boolean isSmoke = false;
    /**
     * Holds both the chosen day and the time of day. It starts at the current moment, and
     * onDatePicked and the time dialog change it.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Party size, kept within 1..8 by the minus and plus cases in onClick and shown in
     * textPersonCount.
     */
    int personCount = 1;
    /**
     * The day last picked in the date dialog, or now until a day is picked. The time case uses its
     * weekday to look up that day's opening hours.
     */
    Date selectedDate = new Date();


	@InjectView(R.id.editEmail) EditText editEmail;
	@InjectView(R.id.editName) EditText editName;
	@InjectView(R.id.editNote) EditText editNote;
	@InjectView(R.id.editPhone) EditText editPhone;
	@InjectView(R.id.buttonSubmit) android.widget.Button buttonSubmit;

	@InjectView(R.id.buttonPhoneReservation) LinearLayout buttonPhone;

    @InjectView(R.id.textReservationTimeAvailability) TextView textReservationAvailability;

	/**
	 * Smoker choice comes as a pair of plain buttons and a pair of toggles. The request reads only
	 * toggleSmoker, so the button handlers also set the toggles to match.
	 */
	@InjectView(R.id.buttonNonSmoker) Button buttonNonSmoker;
	@InjectView(R.id.buttonSmoker) Button buttonSmoker;
	@InjectView(R.id.buttonMinus) Button buttonMinus;
	@InjectView(R.id.buttonPlus) Button buttonPlus;
	@InjectView(R.id.textPeopleCount) TextViewSecondary textPersonCount;
	@InjectView(R.id.toggleSmoker) ToggleButton toggleSmoker;
	@InjectView(R.id.toggleNonSmoker) ToggleButton toggleNonSmoker;

	@InjectView(R.id.icon_phone) ImageView imagePhone;

	@InjectView(R.id.reservation_by_phone_tv) TextView reservationByPhoneTv;
	@InjectView(R.id.reservation_number_reservation_tv) TextView reservationNumberReservationTv;
	@InjectView(R.id.reservation_date_tv) TextView reservationDateTv;
	@InjectView(R.id.reservation_time_tv) TextView reservationTimeTv;
	@InjectView(R.id.reservation_name_tv) TextView reservationNameTv;
	@InjectView(R.id.reservation_phone_tv) TextView reservationPhoneTv;
	@InjectView(R.id.reservation_email_tv) TextView reservationEmailTv;
	@InjectView(R.id.reservation_note_tv) TextView reservationNoteTv;
	@InjectView(R.id.must_be_fill_message_tv) TextView mustBeFillMessageTv;


	@InjectView(R.id.buttonDate) DropdownButton buttonDate;
	@InjectView(R.id.buttonTime) DropdownButton buttonTime;

	@InjectView(R.id.res_smoker_view) LinearLayout smokerLayout;
	@InjectView(R.id.res_smoker_view_buttons) LinearLayout smokerLayoutButtons;


	public static ReservationFragment newInstance(int pos) {
		ReservationFragment f = new ReservationFragment();
		Bundle args = new Bundle();
		args.putInt("position", pos);
		f.setArguments(args);
		multitab = null;
		return f;
	}
	
	/**
	 * Writes the shared multitab, so the latest factory call decides how every instance, including
	 * earlier ones, looks up its position.
	 */
	public static ReservationFragment newInstance(Tab tab, int pos) {
		ReservationFragment f = new ReservationFragment();
		Bundle args = new Bundle();
		args.putInt("position", pos);
		f.setArguments(args);
		multitab = tab;
		return f;
	}

	public ReservationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reservation, null);
		return v;
	}
	
	// day is a Calendar.DAY_OF_WEEK value (1 = Sunday); available days use 1 = Monday ... 7 = Sunday
	static Reservation.AvailableDayTime getAvailableDay(List<Reservation.AvailableDayTime> availableDates, int day) {
		// Shifts Calendar numbering to the available-day numbering. For example, Sunday (1)
		// becomes 0 and then 7, and Monday (2) becomes 1.
		day--;
		if (day == 0)
			day = 7;
		// Returns the first entry for that day, or null when the list has no entry for it.
		for (Reservation.AvailableDayTime time : availableDates) {
			if (time.getDay() == day)
				return time;
		}
		return null;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

        // Read before any listener runs. When it is not null, the whole data setup below runs
        // synchronously in onJsonDownload.
        MobileApps mobileApps = getMobileApps();

		// setBackground exists only from API 16, so older devices use the older
		// setBackgroundDrawable with the same selector.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			buttonPhone.setBackgroundDrawable(AdamApp.
                    getInstance().
                    getMobileApps().
                    getConfig().
                    getColorSchema().
                    getButtonSelector());

		} else {
			buttonPhone.setBackground(AdamApp.
                    getInstance().
                    getMobileApps().
                    getConfig().
                    getColorSchema().
                    getButtonSelector());
		}

        // Shows the starting count of 1 before the user taps plus or minus.
        textPersonCount.setText(Integer.toString(personCount));
		buttonPlus.setOnClickListener(ReservationFragment.this);
		buttonMinus.setOnClickListener(ReservationFragment.this);

		toggleSmoker.setOnClickListener(ReservationFragment.this);
		toggleNonSmoker.setOnClickListener(ReservationFragment.this);

		buttonNonSmoker.setOnClickListener(ReservationFragment.this);
		buttonSmoker.setOnClickListener(ReservationFragment.this);

		imagePhone.setImageDrawable(GraphicsHelper.
                getColoredDrawable2(R.drawable.icon_phone,
                        AdamApp.
                                getInstance().
                                getMobileApps().
                                getConfig().
                                getColorSchema().
                                getFontPrimary(), false));

		
		// onJsonDownload later replaces this listener with its own dialer.
		buttonPhone.setOnClickListener(ReservationFragment.this);

		
		buttonDate.setOnClickListener(this);
		buttonTime.setOnClickListener(this); 
		
		buttonSubmit.setOnClickListener(ReservationFragment.this);

        // With no cached data, onJsonDownload runs later as the download callback. Otherwise it
        // runs right here with the cached data.
        if (mobileApps==null) {
            AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), this);
        } else {
            onJsonDownload(mobileApps);
        }

        // The availability hint is hidden on every load.
        textReservationAvailability.setVisibility(View.GONE);

		setLanguage();
		
		// Fills the date and time buttons from the calendar, which still holds the current moment
		// at this point.
		updateDateViews(); 
	}
	
	/**
	 * Sets each label from the vocabulary saved in preferences, looked up by key.
	 */
	void setLanguage() {
		Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());

		reservationByPhoneTv.setText(vocabulary.get("reservation_by_phone"));
		buttonNonSmoker.setText(vocabulary.get("reservation_non_smoker"));
		buttonSmoker.setText(vocabulary.get("reservation_smoker"));
		toggleNonSmoker.setText(vocabulary.get("reservation_non_smoker"));
		// The on, off and plain texts are all the same, so a toggle's label does not change with
		// its checked state.
		toggleNonSmoker.setTextOn(vocabulary.get("reservation_non_smoker"));
		toggleNonSmoker.setTextOff(vocabulary.get("reservation_non_smoker"));
		toggleSmoker.setText(vocabulary.get("reservation_smoker"));
		toggleSmoker.setTextOn(vocabulary.get("reservation_smoker"));
		toggleSmoker.setTextOff(vocabulary.get("reservation_smoker"));
		reservationNumberReservationTv.setText(vocabulary.get("reservation_people_count"));
		reservationDateTv.setText(vocabulary.get("reservation_date"));
		reservationTimeTv.setText(vocabulary.get("reservation_time"));
		reservationNameTv.setText(vocabulary.get("reservation_name_asterisk"));
		reservationPhoneTv.setText(vocabulary.get("reservation_tel_asterisk"));
		reservationEmailTv.setText(vocabulary.get("reservation_email_asterisk"));
		reservationNoteTv.setText(vocabulary.get("reservation_note"));
		buttonSubmit.setText(vocabulary.get("reservation_send_reservation"));
		mustBeFillMessageTv.setText(vocabulary.get("form_must_be_fill_message"));
	}


	@Override
	public void onJsonDownload(MobileApps mobileApps) {
		// A null answer shows the vocabulary's no-data message and leaves tab unset.
		if (mobileApps == null) {
			onErrorDownload(Vocabulary.getFromPreferences(getActivity()).get("other_error_no_data"));
			return;
		}
		// The position must be a valid index into whichever list it is used with. With multitab
		// set it indexes multitab's own tabs, otherwise the app's top-level tab list.
		int pos = this.getArguments().getInt("position");
		
		if (multitab == null) {
			tab = mobileApps.getTabList().get(pos);
		} else {
			tab = multitab.getTabs().get(pos);
		}

			// When the venue offers smoking, non-smoker is the preselected choice: its button is
			// styled as active, smoker as switched off, and the non-smoker toggle is checked.
			if (tab.getReservation().hasSmoker()) {
				buttonSmoker.setBackgroundDrawable(getResources().getDrawable(R.drawable.switcher_off));

				buttonSmoker.setTextColor(
                        AdamApp.getInstance().
                                getMobileApps().getConfig().
                                getColorSchema().
                                getFontSecondary()
                );


                buttonNonSmoker.setBackgroundColor(
                        AdamApp.getInstance().
                                getMobileApps().getConfig().
                                getColorSchema().
                                getBgPrimary()
                );

                buttonNonSmoker.setTextColor(
                        AdamApp.getInstance().
                                getMobileApps().getConfig().
                                getColorSchema().getFontPrimary()
                );

                toggleNonSmoker.setChecked(true);
				toggleSmoker.setChecked(false);
				
			} else {

                buttonSmoker.setBackgroundColor(AdamApp.
                        getInstance().
                        getMobileApps().
                        getConfig().
                        getColorSchema().
                        getBgPrimary());


                buttonSmoker.setTextColor(AdamApp.
                        getInstance().
                        getMobileApps().
                        getConfig().
                        getColorSchema().
                        getFontPrimary());


				buttonNonSmoker.setBackgroundDrawable(getResources().getDrawable(R.drawable.switcher_off));


                buttonNonSmoker.setTextColor(AdamApp.
                        getInstance().
                        getMobileApps().
                        getConfig().getColorSchema().
                        getFontSecondary());


                // Without smoking both toggles stay unchecked, so the request always sends smoker
                // as false, and both smoker rows are hidden.
                toggleNonSmoker.setChecked(false);
				toggleSmoker.setChecked(false);
				
				smokerLayout.setVisibility(View.GONE);
                smokerLayoutButtons.setVisibility(View.GONE);
			}
			
			// At most one of the two smoker layouts stays visible. Below HONEYCOMB res_smoker_view
			// is hidden; otherwise res_smoker_view_buttons is hidden.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				smokerLayout.setVisibility(View.GONE);
			} else {	
				smokerLayoutButtons.setVisibility(View.GONE);
			}
			
		// Replaces the listener set in onViewCreated. It does nothing when the reservation has no
		// phone, and otherwise opens the dialer with the phone string exactly as stored.
		buttonPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tab.getReservation().getPhone() == null) {
					return;
				}
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				
				callIntent.setData(Uri.parse("tel:" + tab.getReservation().getPhone()));
				startActivity(callIntent);
				
			}
		});

		
		buttonSubmit.setOnClickListener(this);
		
	}

	@Override
	public void onErrorDownload(String msgRes) {
		// The message text is shown as is in an alert crouton.
		showAlertCrouton(msgRes);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items from a previous menu so they are not added twice.
		menu.clear();
		inflater.inflate(R.menu.uni_menu, menu);
		
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		// These are menu item ids understood by createOptionMenu. The logout or login item
		// is added only when a client object exists.
		menuItems.add(MainActivity.ACTION_PUSH);
		menuItems.add(MainActivity.ACTION_FEEDBACK);
        if  (AdamApp.getInstance().getMobileApps().getClient() != null)
		    if (AdamApp.getInstance().getMobileApps().getClient().isLogged()) {
			    menuItems.add(MainActivity.ACTION_CLIENT_LOGOUT);
		    } else {
			    menuItems.add(MainActivity.ACTION_CLIENT_LOGIN);
		    }
		
		createOptionMenu(menu, menuItems);
		
		// Called only after the custom items are built.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onClick(View view) {
		// A single dispatcher for every control registered with this fragment, chosen by view id.
		switch (view.getId()) {
		case R.id.buttonDate:
			// Indexed like Date.getDay, 0 = Sunday to 6 = Saturday. Available day 7 (Sunday) goes
			// to index 0, and day 3 stays at index 3. Each day must be in 0..7, or the array index
			// fails.
			boolean[] allowedDates = new boolean[7];
			for (Reservation.AvailableDayTime adt : tab.getReservation().getAvailableDayTimeList())  {
				int day = adt.getDay();
				if (day == 7)
					day = 0;
				allowedDates[day] = true;
				Log.d("test", "volno:"+adt.getDay() + ">" + adt.getFrom() + " " + adt.getTo());
			}
			
			// Opens on the chosen date and time, so the picked day keeps the chosen time of day.
			DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(allowedDates, AdamApp.getInstance().getMobileApps(), calendar.getTime(), this);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), DatePickerDialogFragment.TAG);				
			break;
		case R.id.buttonTime:

			// Both stay 0 when the selected weekday has no entry, and the check below then opens
			// the range to 24.
			int maxHours = 0;
			int minHours = 0;

			for (Reservation.AvailableDayTime adt : tab.getReservation().getAvailableDayTimeList())  {
				int day = adt.getDay();
				if (day == 7)
					day = 0;

				// Date.getDay is also 0 = Sunday, so the mapped day compares directly. If several
				// entries match, the last one wins.
				if (day == selectedDate.getDay()) {
                    // Takes only the hour part of the "H:mm" strings and drops the minutes. From
                    // "11:30" to "22:00" gives min 11 and max 22. A non-numeric hour makes
                    // parseInt throw.
                    minHours = Integer.parseInt(adt.getFrom().split(":")[0]);
                    maxHours = Integer.parseInt(adt.getTo().split(":")[0]);
                }

            }

            // Covers a missing entry (max 0) and ranges past midnight. From "18:00" to "02:00"
            // gives max 2, which is below 18, so max becomes 24 while min stays 18.
            if (maxHours == 0 || maxHours < minHours) {
                maxHours = 24;
            }

            // Starts at the calendar's current hour and minute in 24-hour mode and passes the hour
            // bounds on to CustomTimePickerDialog.
            CustomTimePickerDialog tp = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				// Only the first onTimeSet call of this dialog is acted on; any later call is
				// ignored.
				boolean fired = false;
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					if (!fired) {
						fired = true;
						// Builds a candidate moment from the calendar's day and the picked time,
						// so the calendar changes only when the check passes. Seconds and
						// milliseconds come from the current clock.
						Calendar newCalendar = Calendar.getInstance();
						newCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

						// A time in the past shows an error and keeps the previously chosen time.
						if (validateDateTime(newCalendar)) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			    			calendar.set(Calendar.MINUTE, minute);
			    			updateDateViews();							
						}				
					}

				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, maxHours, minHours);

			tp.show();

			break;

		case R.id.buttonSubmit:
			// Stops at the first invalid field. The button stays visible and nothing is sent.
			if (!validateForm())
				return;
			
			// Hidden to block double submission. onResponse or onVolleyError shows it again.
			buttonSubmit.setVisibility(View.GONE);
			
			ReservationRequest reservation = new ReservationRequest();
			// The id and key come from the tab's reservation settings. The form supplies the rest,
			// and calendar gives the exact chosen moment.
			reservation.setId(tab.getReservation().getId());
			reservation.setKey(tab.getReservation().getKey());
			reservation.setName(editName.getText().toString());
			reservation.setDate(calendar.getTime());
			reservation.setEmail(editEmail.getText().toString());
			reservation.setNote(editNote.getText().toString());
			reservation.setPhone(editPhone.getText().toString());
			reservation.setSeats(personCount);	
			// Reads the toggle rather than the buttons, because the button handlers keep the
			// toggle in step.
			reservation.setSmoker(toggleSmoker.isChecked());
			
			
			
			// The result comes back to onResponse, or to onVolleyError on a network failure.
			AdamClient.getInstance().sendReservation(
                    reservation,
                    ReservationFragment.this
            );
			
			break;
			
		case R.id.buttonPhoneReservation:
			
			if (tab != null && tab.getReservation().getPhone() != null) {
				//replacing spaces in phone number
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tab.getReservation().getPhone().replace(" ", "")));
				startActivity(intent);
			}
			
			break;
			
		case R.id.buttonMinus:
			// The count never drops below 1.
			if (personCount > 1) {
				personCount--;
                textPersonCount.setText(Integer.toString(personCount));
			}			
			break;
		case R.id.buttonPlus:
			// The count never goes above 8.
			if (personCount < 8) {
				personCount++;
                textPersonCount.setText(Integer.toString(personCount));
			}			
			break;
			
		case R.id.toggleNonSmoker:
			// Forces the tapped toggle on and the other off, so exactly one of the pair is checked
			// after a tap.
			toggleNonSmoker.setChecked(true);
			if (toggleSmoker.isChecked())
				toggleSmoker.setChecked(false);
			break;
		case R.id.toggleSmoker:
			toggleSmoker.setChecked(true);
			if (toggleNonSmoker.isChecked())
				toggleNonSmoker.setChecked(false);			
			break;

			
		case R.id.buttonNonSmoker:
			
			
			// Restyles the pair to match the non-smoker default set in onJsonDownload, then
			// updates the toggles that the request reads.
			buttonSmoker.setBackgroundDrawable(getResources().getDrawable(R.drawable.switcher_off));
			buttonSmoker.setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondary());
			buttonNonSmoker.setBackgroundColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgPrimary());
			buttonNonSmoker.setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary());
			
			toggleNonSmoker.setChecked(true);
			toggleSmoker.setChecked(false);
			
			break;
			
		case R.id.buttonSmoker:
			// The mirror of the non-smoker case: smoker is shown as active and its toggle is
			// checked.
			buttonSmoker.setBackgroundColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgPrimary());
			buttonSmoker.setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary());
			buttonNonSmoker.setBackgroundDrawable(getResources().getDrawable(R.drawable.switcher_off));
			buttonNonSmoker.setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondary());
			
			toggleNonSmoker.setChecked(false);
			toggleSmoker.setChecked(true);

			break;
			
			
		default:
			break;
		}
	}

	private boolean validateDateTime(Calendar cal) {
		boolean valid = true;

		// Compares against the current moment down to the millisecond, so a time earlier in the
		// current minute is also rejected.
		if (cal.before(Calendar.getInstance())) {
			showAlertCrouton(Vocabulary.getFromPreferences(getActivity()).get("reservation_error_past_date"));
			valid = false;
		}

		return valid;
	}

	/**
	 * Checks, in order, that the name is not empty, the phone matches Patterns.PHONE and the email
	 * matches Patterns.EMAIL_ADDRESS. It shows the message for the first failure only. The note is
	 * optional.
	 */
	private boolean validateForm() {
		boolean valid = true;

		Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());

		if (editName.getText().toString().isEmpty()) {
			valid = false;
			showAlertCrouton(vocabulary.get("reservation_error_name"));
		} else if (!Patterns.PHONE.matcher(editPhone.getText().toString()).matches()) {
			valid = false;
			showAlertCrouton(vocabulary.get("reservation_error_phone"));
		} else if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches()) {
			valid = false;
			showAlertCrouton(vocabulary.get("reservation_error_email"));
		}


		return valid;
	}
	

	@Override
	public void onResponse(AdamResponse result) {
		super.onResponse(result);
		Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());

		// Shows the submit button again for any answer, error or not.
		buttonSubmit.setVisibility(View.VISIBLE);

		// The dialog is shown only on success and only while the fragment is still attached to an
		// activity.
		if (!result.hasError() && getActivity() != null) {
			new AlertDialog.
                    Builder(getActivity()).
                    setTitle(vocabulary.get("reservation_thank_you")).
                    setMessage(tab.getReservation().getSuccessfulMessage()).
                    setPositiveButton(vocabulary.get("reservation_add_to_calendar"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Adds an event at the reserved moment, titled with the app name.
                    addToCalendar(getString(R.string.app_name), vocabulary.get("reservation_calendar_description"), calendar.getTime());
                }
            }).
                    setNegativeButton(vocabulary.get("reservation_cancel_add_to_calendar"), null).
                    show();
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		super.onVolleyError(error);
		// Shows the submit button again so the user can retry after a network failure.
		buttonSubmit.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onDatePicked(Date date) {
		// Replaces the whole calendar with the picked date. The picker was opened with the
		// calendar's time, which the picked date keeps.
		calendar.setTime(date);
		// Kept apart so the time dialog can look up this day's weekday hours.
		selectedDate = date;
		updateDateViews();
	}
	
	void updateDateViews() {
		// Day names follow the default locale, and day and month have no leading zeros. The time
		// uses the 24-hour clock with an unpadded hour, for example 9:05.
		SimpleDateFormat dateformat = new SimpleDateFormat("EEE, d.M.yyyy");
		buttonDate.setText(dateformat.format(calendar.getTime()));
		
		SimpleDateFormat timeformat = new SimpleDateFormat("H:mm");
		buttonTime.setText(timeformat.format(calendar.getTime()));	
	}
	
}
