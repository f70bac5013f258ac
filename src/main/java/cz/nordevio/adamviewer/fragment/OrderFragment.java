/*
 * Shows one tab's order form and sends its contents to the server. newInstance stores the tab
 * index, and onViewCreated labels the form from the stored vocabulary, wires the submit button and
 * requests the app data. onJsonDownload then picks the tab and shows its name as the title. A tap
 * runs validateForm, hides the button and posts an OrderRequest through AdamClient with this
 * fragment as callback. onResponse or onVolleyError brings the button back, and onResponse then
 * shows either the error dialog or, after clearing the fields, the thank-you dialog.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Order;
import cz.nordevio.adamviewer.model.OrderRequest;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.view.Button;
import cz.nordevio.adamviewer.view.EditText;

import roboguice.inject.InjectView;

/**
 * Order tab: a form with name, phone, e-mail and note. After the same checks the reservation tab
 * makes, it posts an OrderRequest for the tab's Order and shows the order's thank-you message, or
 * the server's error.
 */
public class OrderFragment extends BaseFragment implements OnJsonDownlodListener, View.OnClickListener {

    public static final String TAG = OrderFragment.class.getSimpleName();

    @InjectView(R.id.order_title_tv)
    private TextView mTitleTv;
    @InjectView(R.id.order_name_tv)
    private TextView mNameTv;
    @InjectView(R.id.order_phone_tv)
    private TextView mPhoneTv;
    @InjectView(R.id.order_email_tv)
    private TextView mEmailTv;
    @InjectView(R.id.order_note_tv)
    private TextView mNoteTv;
    @InjectView(R.id.must_be_fill_message_tv)
    private TextView mMustBeFillTv;

    @InjectView(R.id.editName)
    private EditText mEditName;
    @InjectView(R.id.editPhone)
    private EditText mEditPhone;
    @InjectView(R.id.editEmail)
    private EditText mEditEmail;
    @InjectView(R.id.editNote)
    private EditText mEditNote;

    @InjectView(R.id.buttonSubmit)
    private Button mButtonSubmit;

    /**
     * Set in onJsonDownload; onClick and onResponse read its Order for the id, key and thank-you
     * text.
     */
    private Tab mTab;

    public static OrderFragment newInstance(int position) {
        OrderFragment f = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public OrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Labels come from the vocabulary saved in preferences, so they are set before the app
        // data arrives.
        setLanguage();
        mButtonSubmit.setOnClickListener(this);

        loadMobileApps(this);
    }

    private void setLanguage() {
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        mNameTv.setText(vocabulary.get("reservation_name_asterisk"));
        mPhoneTv.setText(vocabulary.get("reservation_tel_asterisk"));
        mEmailTv.setText(vocabulary.get("reservation_email_asterisk"));
        mNoteTv.setText(vocabulary.get("reservation_note"));
        mMustBeFillTv.setText(vocabulary.get("form_must_be_fill_message"));
        mButtonSubmit.setText(vocabulary.get("order_send"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        mTab = mobileApps.getTabList().get(getArguments().getInt("position"));
        // The heading is the tab's name; the field labels stay those from setLanguage.
        mTitleTv.setText(mTab.getName());

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onErrorDownload(String message) {
        showAlertCrouton(message);
    }

    @Override
    public void onClick(View view) {
        // A failed check has already shown its alert; nothing is sent and the button stays
        // visible.
        if (!validateForm()) {
            return;
        }

        // Hidden to block a second submission; onResponse / onVolleyError show it again.
        mButtonSubmit.setVisibility(View.GONE);

        // The tab's Order supplies the id and key that go with the request; the form supplies the
        // customer fields, sent as typed and untrimmed.
        Order order = mTab.getOrder();
        OrderRequest request = new OrderRequest();
        request.setId(order.getId());
        request.setKey(order.getKey());
        request.setName(mEditName.getText().toString());
        request.setPhone(mEditPhone.getText().toString());
        request.setEmail(mEditEmail.getText().toString());
        request.setNote(mEditNote.getText().toString());

        // The reply arrives in onResponse or, on a Volley error, in onVolleyError, both overridden
        // here.
        AdamClient.getInstance().sendOrder(request, this);
    }

    /**
     * The reservation tab's rules: a name, a phone number and an e-mail address are required.
     * Checks stop at the first failure, so one alert shows per attempt. The note is optional.
     */
    private boolean validateForm() {
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());

        // Only a zero-length name fails; a name made of spaces alone passes.
        if (mEditName.getText().toString().isEmpty()) {
            showAlertCrouton(vocabulary.get("reservation_error_name"));
            return false;
        } else if (!Patterns.PHONE.matcher(mEditPhone.getText().toString()).matches()) {
            showAlertCrouton(vocabulary.get("reservation_error_phone"));
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEditEmail.getText().toString()).matches()) {
            showAlertCrouton(vocabulary.get("reservation_error_email"));
            return false;
        }
        return true;
    }

    /**
     * Handles the error itself (no super call), so the error shows in one dialog only.
     */
    @Override
    public void onResponse(AdamResponse result) {
        // The answer can arrive after the fragment left its activity.
        if (getActivity() == null || getView() == null) {
            return;
        }
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        // The button comes back whether the order succeeded or failed, so the customer can send
        // again.
        mButtonSubmit.setVisibility(View.VISIBLE);

        if (result.hasError()) {
            // A refusal from the server keeps the form filled so it can be corrected and resent.
            getBaseActivity().showAlertDialog(vocabulary.get("other_dialog_error"), result.getError());
            return;
        }

        // The order went through: empty the form for the next one.
        mEditName.setText("");
        mEditPhone.setText("");
        mEditEmail.setText("");
        mEditNote.setText("");

        // The order's own thank-you text; the server's message when the order has none.
        String message = mTab.getOrder().getSuccessfulMessage();
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the server's
        // message.
        if (TextUtils.isEmpty(message)) {
            message = result.getMessage();
        }
        // setNeutralButton with a null listener just closes the dialog on OK.
        new AlertDialog.Builder(getActivity())
                .setTitle(vocabulary.get("reservation_thank_you"))
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onVolleyError(VolleyError error) {
        // The view can be gone when the error arrives; the button is then left alone.
        if (getView() != null) {
            mButtonSubmit.setVisibility(View.VISIBLE);
        }
        // Reporting the error itself is left to BaseFragment.
        super.onVolleyError(error);
    }
}
