/*
 * Signs a client in with email and password, using the client id and key from the downloaded app
 * data. The login button is wired only in onJsonDownload, so it does nothing until the app data is
 * there. The request goes through AdamClient and comes back to onRequestSuccess or onRequestError.
 * On success, the user id and access token are saved in preferences, with a short expiry unless
 * the stay-logged-in box is checked, and the app is restarted through the splash screen.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.SplashActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.listener.OnRequestListener;
import cz.nordevio.adamviewer.model.Client;
import cz.nordevio.adamviewer.model.ClientLoginRequest;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AppPreferences;
import cz.nordevio.adamviewer.view.GraphicsHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ClientFragment extends BaseFragment implements OnJsonDownlodListener, OnRequestListener<JSONObject> {

    public final static String TAG = ClientFragment.class.getSimpleName();
    @InjectView(R.id.progress)
    private View progressBar;
    @InjectView(R.id.login_confirm)
    private Button loginButton;
    @InjectView(R.id.login_edit)
    private EditText loginEdit;
    @InjectView(R.id.login_password_edit)
    private EditText loginPasswordEdit;
    @InjectView(R.id.checkbox_autologin)
    private CheckBox checkboxAutologin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_client, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        loginEdit.setHint(vocabulary.get("other_login_user_name"));
        loginPasswordEdit.setHint(vocabulary.get("other_login_user_password"));
        loginButton.setText(vocabulary.get("other_login"));
        checkboxAutologin.setText(vocabulary.get("other_login_checkbox_stay_logged"));
        if (getMobileApps() == null) {
            AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), this);
        } else {
            onJsonDownload(getMobileApps());
        }
    }

    /**
     * The fields are emptied each time the screen comes back, so typed credentials do not stay in
     * them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loginEdit != null) {
            loginEdit.setText("");
            loginPasswordEdit.setText("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the form menu is built from scratch on each call.
        menu.clear();
        inflater.inflate(R.menu.form, menu);
        MenuItem feedbackMenu = menu.findItem(R.id.action_feedback_button);
        // Until the app data is there (it is downloaded when missing), the menu keeps its plain
        // icons and no feedback.
        if (getMobileApps() == null) {
            feedbackMenu.setVisible(false);
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        if (getMobileApps().getFeedback() != null) {
            feedbackMenu.setVisible(true);
        } else {
            feedbackMenu.setVisible(false);
        }
        menu.findItem(R.id.action_feedback_button).setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(), R.drawable.icon_feedback, AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()));
        menu.findItem(R.id.action_push_button).setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(), R.drawable.icon_notification, AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void refreshFragmentContent() {
        getActivity().setProgressBarIndeterminateVisibility(true);
        AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), this);
    }

    @Override
    public void onJsonDownload(final MobileApps apps) {
        // Missing data is handled as a download error.
        if (apps == null) {
            onErrorDownload(Vocabulary.getFromPreferences(getActivity()).get("other_error_no_data"));
            return;
        }
        // Ends the spinner started by refreshFragmentContent.
        getActivity().setProgressBarIndeterminateVisibility(false);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLoginRequest clientReq = new ClientLoginRequest(getString(R.string.sender_gcm_key));
                clientReq.setEmail(loginEdit.getText().toString());
                clientReq.setPassword(loginPasswordEdit.getText().toString());
                // The key and id come from the app data given to onJsonDownload. The id is held as
                // text and parsed to an integer for the request.
                clientReq.setKey(apps.getClient().getKey());
                clientReq.setId(Integer.parseInt(apps.getClient().getId()));
                AdamClient.getInstance().sendClientLogin(clientReq, ClientFragment.this);
            }
        });

    }

    @Override
    public void onErrorDownload(String message) {
        // Stops the spinner and shows the message.
        getActivity().setProgressBarIndeterminateVisibility(false);
        showAlertCrouton(message);
    }


    @Override
    public void onRequestSuccess(JSONObject result) {
        try {
            // An ok status carries a user object. An error status carries a message that is shown
            // as a toast.
            String status = result.getString("status");
            if (status.equals("ok")) {
                JSONObject userObject = result.getJSONObject("user");
                String access_token = userObject.getString("access_token");
                String user_id = userObject.getString("id");
                Client client = new Client();
                client.setId(user_id);
                client.setKey(access_token);
                // Without stay-logged-in, the session ends three minutes after login, so a login
                // at 10:00 is valid until 10:03. With the box checked, no end is set.
                if (!checkboxAutologin.isChecked()) {
                    Date today = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(today);
                    calendar.add(Calendar.MINUTE, 3);
                    Date validUntil = calendar.getTime();
                    client.setValidUntil(validUntil);
                }

                // Saved before the process ends below, so the client data outlives the restart.
                AppPreferences.setObjectPreferences(getActivity(), AppPreferences.Pref.CLIENT_DATA, client);
                // Unless app_id is "0", an alarm starts SplashActivity about 20 milliseconds from
                // now, so the app comes back after the exit below.
                if (!getString(R.string.app_id).equals("0")) {
                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    Intent i = new Intent(getActivity(), SplashActivity.class);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 20, PendingIntent.getActivity(getActivity().getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
                }

                // Ends the process, and the scheduled splash screen starts the app again with the
                // saved client.
                System.exit(2);
            }
            if (status.equals("error")) {
                JSONObject errorObject = result.getJSONObject("error");
                String msg = errorObject.getString("message");
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestError(e.getMessage());
        }

    }

    @Override
    public void onRequestError(String message) {
        // Skipped when the screen was left before the answer came, as the Toast needs a context.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), Vocabulary.getFromPreferences(getActivity()).get("other_error_no_data"), Toast.LENGTH_SHORT).show();
        }
    }

}
