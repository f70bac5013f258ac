package cz.nordevio.adamviewer.application;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AdamLog;

import java.io.IOException;

import roboguice.RoboGuice;

/**
 * Application object: holds the state shared by all screens for the running process (the loaded
 * app data, the app id, the loaded logo and the start variant) and registers for push.
 */
public class AdamApp extends Application {

    public static final String TAG = AdamApp.class.getSimpleName();

    /**
     * Which viewer variant started the app (chosen by the "viewer" string resource).
     */
    public enum StartFrom {
        VIEWER, MH, OK
    }

    private static AdamApp sInstance;

    private MobileApps mMobileApps;
    private String mUrl;
    private String mAppID;
    private Drawable mLogo;
    private StartFrom mStartFrom;

    @Override
    public void onCreate() {
        // RoboGuice must not look for generated annotation databases; this has to happen before
        // the first injector is created.
        RoboGuice.setUseAnnotationDatabases(false);
        super.onCreate();
        sInstance = this;
    }

    /**
     * The running application, or null before onCreate.
     */
    public static AdamApp getInstance() {
        return sInstance;
    }

    public MobileApps getMobileApps() {
        return mMobileApps;
    }

    public void setMobileApps(MobileApps mobileApps) {
        mMobileApps = mobileApps;
    }

    /**
     * Returns exactly the value given to setUrl.
     */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    /**
     * The app logo loaded at start, or null when the app has none or it failed to load.
     */
    public Drawable getLogo() {
        return mLogo;
    }

    public void setLogo(Drawable logo) {
        mLogo = logo;
    }

    public StartFrom getStartFrom() {
        return mStartFrom;
    }

    public void setStartFrom(StartFrom startFrom) {
        mStartFrom = startFrom;
    }

    /**
     * Gets a push token off the main thread, then sends it with the app id to the backend. Errors
     * are only logged: push is optional for the rest of the app.
     */
    public void registerPushNotifications(final String appId) {
        final String senderId = getString(R.string.sender_gcm_key);
        new PushRegistrationTask(appId, senderId).execute();
    }

    private class PushRegistrationTask extends AsyncTask<Void, Void, String> {

        private final String mTaskAppId;
        private final String mSenderId;

        PushRegistrationTask(String appId, String senderId) {
            mTaskAppId = appId;
            mSenderId = senderId;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return GoogleCloudMessaging.getInstance(AdamApp.this).register(mSenderId);
            } catch (IOException e) {
                AdamLog.w(TAG, "Push registration failed: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String token) {
            if (token == null || token.isEmpty()) {
                return;
            }
            AdamLog.i(TAG, "Push token received for app " + mTaskAppId);
            AdamClient.getInstance().sendPushRegistration(mTaskAppId, token,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AdamLog.i(TAG, "Push registration sent: " + response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AdamLog.w(TAG, "Push registration not sent: " + error.getMessage());
                        }
                    });
        }
    }
}
