/*
 * Shows a login form for the client area and labels its fields and buttons from the vocabulary
 * saved in preferences. A tap on the login button sends the typed email and password, together
 * with the app's client id and key, through AdamClient. Both the success callback and the error
 * callback build an AdamResponse and pass it to onResponse. On success, onResponse can store the
 * stay-logged flag and then opens MainActivity. On failure, it shows an alert with the error text,
 * and onResume empties the fields whenever the screen comes back.
 */
package cz.nordevio.adamviewer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.VolleyError;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.listener.OnJsonResponseListener;
import cz.nordevio.adamviewer.listener.OnRequestListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.ClientLoginRequest;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AppPreferences;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Implements OnJsonResponseListener so that the request callbacks below can hand a ready
 * AdamResponse to onResponse.
 */
public class ClientActivity extends BaseFragmentActivity implements
		OnJsonResponseListener<AdamResponse> {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @InjectView(R.id.login_edit)
    private EditText loginEdit;

    @InjectView(R.id.login_password_edit)
    private EditText loginPasswordEdit;

    @InjectView(R.id.progress)
    private View progressBar;

    @InjectView(R.id.login_confirm)
    private Button loginButton;

    @InjectView(R.id.checkbox_autologin)
    private CheckBox checkboxAutologin;

    @Override
    public void onResume() {
        super.onResume();

        // reset data
        if (loginEdit != null) {
            // Clearing on every resume means that going back from MainActivity shows an empty
            // form, not the last email and password.
            loginEdit.setText("");
            loginPasswordEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client);

        // Get all data
        getMobileApps();

        Vocabulary vocabulary = Vocabulary.getFromPreferences(this);

        // Hints and labels are looked up by fixed keys such as other_login in the vocabulary
        // stored in preferences.
        loginEdit.setHint(vocabulary.get("other_login_user_name"));
        loginPasswordEdit.setHint(vocabulary.get("other_login_user_password"));
        loginButton.setText(vocabulary.get("other_login"));
        checkboxAutologin.setText(vocabulary.get("other_login_checkbox_stay_logged"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent with the app's client area id and key; the answer reaches
                // onResponse.
                ClientLoginRequest clientReq = new ClientLoginRequest("");

                clientReq.setEmail(loginEdit.getText().toString());
                clientReq.setPassword(loginPasswordEdit.getText().toString());
                // Integer.parseInt throws NumberFormatException if the stored client id is not a
                // plain decimal integer, and the click handler then ends before anything is sent.
                clientReq.setId(Integer.parseInt(getMobileApps().getClient().getId()));
                clientReq.setKey(getMobileApps().getClient().getKey());
                AdamClient.getInstance().sendClientLogin(clientReq, new OnRequestListener<JSONObject>() {
                    @Override
                    public void onRequestSuccess(JSONObject json) {
                        onResponse(new AdamResponse(json));
                    }

                    @Override
                    public void onRequestError(String error) {
                        // An error string is wrapped in an empty AdamResponse with its error set,
                        // so onResponse tells both outcomes apart through hasError alone.
                        AdamResponse response = new AdamResponse();
                        response.setError(error);
                        onResponse(response);
                    }
                });

            }
        });

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onBackPressed() {
        // Shows the support action bar again before the default back handling finishes this
        // screen.
        getSupportActionBar().show();
        super.onBackPressed();
    }


    @Override
    public void onVolleyError(VolleyError error) {

    }

    @Override
    public void onResponse(AdamResponse result) {
        if (!result.hasError()) {

            // CLIENT_DATA is written only when the box is checked, so an unchecked box leaves any
            // earlier value in place.
            if (this.checkboxAutologin.isChecked()) {
                AppPreferences.setPreferences(this, AppPreferences.Pref.CLIENT_DATA, "true");
            }
            // This activity is not finished here, so back from MainActivity returns to this form,
            // which onResume then clears.
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);

        } else {
            // The alert title comes from the vocabulary, but the OK button label is a fixed
            // literal.
            new AlertDialog.Builder(this)
                    .setTitle(Vocabulary.getFromPreferences(this).get("other_error"))
                    .setMessage(result.getError())
                    .setNeutralButton("OK", null)
                    .show();
        }
    }


}
