/*
 * Contact tab screen. newInstance stores the tab position, and onViewCreated asks the base class
 * for the app data. onJsonDownload then takes that tab's contact, fills the five text views
 * through setText and wires the three tap actions. The taps use the values captured at download
 * time, not the text read back from the views. A download error is only shown as a crouton.
 */
package cz.nordevio.adamviewer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Contact;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;

import roboguice.inject.InjectView;

/**
 * Contact tab: shows the tab's name, address, phone, e-mail and web. Tapping the phone opens the
 * dialer, the e-mail opens a mail app and the web opens a browser. Empty values are hidden.
 */
public class ContactFragment extends BaseFragment implements OnJsonDownlodListener {

    public static final String TAG = ContactFragment.class.getSimpleName();

    @InjectView(R.id.contact_name)
    private TextView mNameTv;

    @InjectView(R.id.contact_address)
    private TextView mAddressTv;

    @InjectView(R.id.contact_phone)
    private TextView mPhoneTv;

    @InjectView(R.id.contact_email)
    private TextView mEmailTv;

    @InjectView(R.id.contact_web)
    private TextView mWebTv;

    /**
     * The position is stored under "position" in the fragment arguments, and onJsonDownload reads
     * it back to pick the tab.
     */
    public static ContactFragment newInstance(int position) {
        ContactFragment f = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so the
     * position comes only from the arguments.
     */
    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts once the view exists, because the callback writes into the injected text
        // views.
        loadMobileApps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        // The stored argument indexes the loaded tab list directly.
        Tab tab = mobileApps.getTabList().get(getArguments().getInt("position"));
        Contact contact = tab.getContact();

        setText(mNameTv, contact.getName());
        setText(mAddressTv, contact.getAddress());
        setText(mPhoneTv, contact.getPhone());
        setText(mEmailTv, contact.getEmail());
        setText(mWebTv, contact.getWeb());

        // These are captured once as finals for the listeners below. The phone is stripped of
        // spaces and the e-mail and web are trimmed only when tapped, while setText trims the text
        // that is shown.
        final String phone = contact.getPhone();
        final String email = contact.getEmail();
        final String web = contact.getWeb();

        // For example, a phone of "+420 601 222 333" opens the dialer with tel:+420601222333.
        mPhoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialer gets the number without spaces, as the reservation tab does.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replace(" ", ""))));
            }
        });
        mEmailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI is answered by mail apps, with the trimmed
                // address as the recipient.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.trim())));
            }
        });
        mWebTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed value is parsed as a complete URI and opened exactly as given,
                // scheme included.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.trim())));
            }
        });

        // Turns off the activity's indeterminate progress indicator once the screen is filled.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onErrorDownload(String message) {
        // The error is only reported, and the views keep their previous state.
        showAlertCrouton(message);
    }

    /**
     * Shows the value, or hides the view when the value is empty.
     */
    private void setText(TextView textView, String value) {
        // TextUtils.isEmpty hides the view for null and "". A value made only of spaces passes
        // this test and is shown as empty text after trim.
        if (TextUtils.isEmpty(value)) {
            // Only the visibility changes here, so any earlier text stays set in the hidden view.
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value.trim());
            textView.setVisibility(View.VISIBLE);
        }
    }
}
