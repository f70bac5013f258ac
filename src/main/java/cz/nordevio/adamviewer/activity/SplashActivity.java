/*
 * Splash screen that picks its look from the viewer string resource, then loads the app data in
 * several network rounds before it opens MainActivity. onCreate requests the export of the
 * configured app. The first onJsonDownload(MobileApps) result, unless it was loaded offline,
 * stores the language list and calls loadDictionary. The dictionary result arrives in
 * onJsonDownload(Vocabulary), which requests the export again for the app of the device's
 * language. The next MobileApps result is stored in AdamApp, starts the background image download
 * and the logo load, and then opens MainActivity.
 */
package cz.nordevio.adamviewer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.listener.OnJsonDictionaryDownlodListener;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Client;
import cz.nordevio.adamviewer.model.Config;
import cz.nordevio.adamviewer.model.Language;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.AppPreferences;
import cz.nordevio.adamviewer.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends BaseFragmentActivity implements OnJsonDownlodListener, OnJsonDictionaryDownlodListener,
		Response.Listener<String> {

	final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * Null until the first online MobileApps result is handled; onJsonDownload(MobileApps) reads
	 * null as "language step not done yet", which is how it tells the first result from the final
	 * one.
	 */
	List<Language> languages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crashlytics.start(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		String viewer = getString(R.string.viewer);

		// The values "adam", "mh" and "ok" differ, so at most one flag is true; with any other
		// value no StartFrom is set here and the plain splash layout is shown.
		boolean startFromViewer = viewer.equals("adam");
		boolean startFromMh = viewer.equals("mh");
		boolean startFromOk = viewer.equals("ok");

		if (startFromViewer) {
			((AdamApp) getApplication()).setStartFrom(AdamApp.StartFrom.VIEWER);
		}
		if (startFromMh) {
			((AdamApp) getApplication()).setStartFrom(AdamApp.StartFrom.MH);
		}
		if (startFromOk) {
			((AdamApp) getApplication()).setStartFrom(AdamApp.StartFrom.OK);
		}

		if (startFromMh) {

			setContentView(R.layout.splash);

			TextView tv1 = (TextView) findViewById(R.id.tv1);
			if (tv1 != null) {
				// Read from the vocabulary already saved in the preferences, since this run's
				// dictionary has not been downloaded yet.
				String splashText = Vocabulary.getFromPreferences(this).get("other_splash_created_with_anywhere");
				tv1.setText(splashText);

			}
		}

		else if (startFromOk) {
			setContentView(R.layout.splash);

			TextView tv1 = (TextView) findViewById(R.id.tv1);
			tv1.setText(getString(R.string.url));

			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/neuropol.ttf");
			tv1.setTypeface(typeface);

		} else {
			setContentView(R.layout.splash);
		}

		// custom app splash, if the drawable exists
		int checkExistence = getResources().getIdentifier("custom_splash", "drawable", getPackageName());
		// getIdentifier returns 0 when no drawable named custom_splash exists, so the layout's own
		// image is kept.
		if (checkExistence != 0) {
			ImageView image = (ImageView) findViewById(R.id.imageView);
			image.setImageResource(checkExistence);
		}

		// An "id" extra in the launch intent overrides the app_id resource. The app's export URL
		// is stored below, once it is built from the app ID.
		String appId = getIntent().getStringExtra("id");
		if (appId != null) {
			((AdamApp) getApplication()).setUrl(appId);
			((AdamApp) getApplication()).setAppID(appId);
		} else {
			((AdamApp) getApplication()).setUrl(getString(R.string.app_id));
			((AdamApp) getApplication()).setAppID(getString(R.string.app_id));
		}

		// Push registration happens only for the VIEWER flavour, using the app ID chosen just
		// above.
		if (startFromViewer) {
			((AdamApp) getApplication()).registerPushNotifications(((AdamApp) getApplication()).getAppID());
		}

		// The raw ID passed to setUrl above is replaced here by the full export URL; the answer
		// comes back through this activity's listener methods.
		String url = "https://api.example/export/" + ((AdamApp) getApplication()).getAppID() + ".json?platform=android";
		((AdamApp) getApplication()).setUrl(url);

		AdamClient.getInstance().getMobileAppsData(url, this);

	}

	void loadDictionary() {
		// Reads the list back from the preferences, not from the field set by the caller; this run
		// saves it there only when it is non-empty.
		languages = (ArrayList) AppPreferences.deserializeBase64(AppPreferences.getPreferences(this, AppPreferences.Pref.LANGUAGES));
		String lang = Locale.getDefault().toString().toLowerCase();
		// Falls back to language ID "1" when the list is empty, otherwise to the first language's
		// ID.
		String id = "1";
		if (languages.size() > 0) {

			id = languages.get(0).getId();
		}

		// Every language is checked and the last one whose code occurs in the locale string wins.
		// Example: locale en_US gives "en_us"; with codes "cs" and "en" only "en" matches, so its
		// ID is used; with no match the default stays.
		for (Language language : languages) {

			if (lang.toLowerCase().contains(language.getCode().toLowerCase())) {
				id = language.getId();
			}
		}
		String url = "https://api.example/translate.export/dictionary?language_id=" + id + "&platform=android";

		AdamClient.getInstance().getMobileAppsDictonary(url, this);
	}

	/**
	 * Called once the dictionary is downloaded. It saves the vocabulary and then requests the app
	 * of the chosen language, which becomes the export URL of later refreshes. By then languages is set, so that second result goes to the final branch of
	 * onJsonDownload(MobileApps).
	 */
	@Override
	public void onJsonDownload(Vocabulary vocabulary) {
		Vocabulary.saveToPreferences(this, vocabulary);
		String lang = Locale.getDefault().toString().toLowerCase();
		String id = getString(R.string.app_id);
		if (languages.size() > 0) {

			id = languages.get(0).getAppId();
		}

		// Same matching as loadDictionary, but it picks the language's app ID, and falls back to
		// the app_id resource when the list is empty.
		for (Language language : languages) {

			if (lang.toLowerCase().contains(language.getCode().toLowerCase())) {
				id = language.getAppId();
			}
		}

		((AdamApp) getApplication()).setUrl("https://api.example/export/" + id + ".json?platform=android");
		AdamClient.getInstance().getMobileAppsData(((AdamApp) getApplication()).getUrl(), this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// downloads the background image and stores it to a file and to the preferences
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask() {
		}

		/**
		 * Runs off the main thread; any failure while opening or decoding the URL is logged and
		 * yields null, which onPostExecute ignores.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap icon = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return icon;
		}

		/**
		 * Runs on the main thread. The bitmap is re-encoded as JPEG at quality 90 into bg.jpg in
		 * the app's private files directory, replacing any earlier file, and is also stored
		 * Base64-encoded in the preferences, even if the file write failed.
		 */
		protected void onPostExecute(Bitmap result) {

			if(result!=null){
			final String TEMP_IMAGE_NAME = "bg.jpg";
		    String fileBasePath = getFilesDir().getAbsolutePath() + "/" + TEMP_IMAGE_NAME;
		    File pictureFile = new File(fileBasePath);
		    FileOutputStream out = null;
		    try {
		      out = new FileOutputStream(pictureFile);
		      result.compress(Bitmap.CompressFormat.JPEG, 90, out);
		    } catch(Exception e) {
		      e.printStackTrace();
		    } finally {
		      if (out != null) {
		        try {
		          out.close();
		        } catch (IOException e) {}
		      }
		    }

		    AppPreferences.setPreferences(SplashActivity.this, AppPreferences.Pref.BACKGROUND_IMG, Helper.bitmabToBase64(result));
			}
		}
	}

	@Override
	public void onJsonDownload(MobileApps apps) {

		// Read before the branches so the error dialog and the login toast use the saved texts.
		final Vocabulary vocabulary = Vocabulary.getFromPreferences(this);

		// A null result comes from onErrorDownload when no data exists at all; pressing the dialog
		// button closes this activity.
		if (apps == null) {

			showAlertDialog(vocabulary.get("other_dialog_error"), vocabulary.get("other_downloading_xml_error"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SplashActivity.this.finish();
				}
			});

		} else if (languages == null && apps.loadedOffline == false) {
			// First online result: its languages are saved only if there are any, then the
			// dictionary is fetched. A result loaded offline skips this step and goes straight to
			// the final branch.
			languages = apps.getLanguageList();
			if (languages.size() > 0) {
				AppPreferences.setPreferences(this, AppPreferences.Pref.LANGUAGES, AppPreferences.serializeBase64(languages));
			}
			loadDictionary();
		} else {
			Client client = null;
			try {
				// A failed cast is swallowed and leaves client null, so no toast is shown.
				client = (Client) AppPreferences.getObjectPreferences(this, AppPreferences.Pref.CLIENT_DATA, Client.class);
			} catch (ClassCastException e1) {
			}
			if (client != null) {
				Toast.makeText(this, vocabulary.get("client_you_were_logged_in"), Toast.LENGTH_SHORT).show();
			}

			final Intent intent = getIntent();
			// extras of a push notification, if started from one
			final String pushMessage = intent.getStringExtra("message");
			final String date = intent.getStringExtra("date");

			((AdamApp) getApplication()).setMobileApps(apps);

			// The logo is loaded into this off-screen view only to hand its drawable to AdamApp.
			final ImageView tempImageView = new ImageView(this);
			final Config config = apps.getConfig();
			String logo = config.getLogo();

			// custom bg image
			
			if (config.isBgShow() && !config.getBgImg().isEmpty()) {
				// Started without waiting, so MainActivity may open before the background image
				// has been saved.
				new DownloadImageTask().execute(config.getBgImg());
			}
			
			// Both Picasso callbacks open MainActivity, so a failed logo load loses only the logo;
			// with no logo URL it opens at once.
			if (logo.isEmpty() == false) {
				// Picasso used to load logo
				Picasso.with(this).load(logo).into(tempImageView, new com.squareup.picasso.Callback() {

					@Override
					public void onSuccess() {
						((AdamApp) getApplication()).setLogo(tempImageView.getDrawable());
						startMainActivity(pushMessage, date);

					}

					@Override
					public void onError() {
						startMainActivity(pushMessage, date);
					}
				});

			} else {
				startMainActivity(pushMessage, date);
			}

		}

	}

	void startMainActivity(String pushMessage, String date) {
		Intent i = new Intent(SplashActivity.this, MainActivity.class);
		// Push extras are forwarded only when a message exists; CLEAR_TOP with SINGLE_TOP reuses a
		// MainActivity already in the task, clears activities above it and delivers this intent to
		// it.
		if (pushMessage != null) {
			i.putExtra("message", pushMessage);
			i.putExtra("date", date);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(i);
	}

	/**
	 * A download error still opens MainActivity, without any data from this run, when the app has
	 * data from an earlier one; with none at all it shows the no-data error dialog.
	 */
	@Override
	public void onErrorDownload(String messageRes) {

		AdamLog.i("test", "mobileApps model is ERROE");
		if (((AdamApp) getApplication()).getMobileApps() == null
				&& AppPreferences.getPreferences(this, AppPreferences.Pref.MOBILE_APP).length() == 0) {
			// Goes to the null branch of onJsonDownload(MobileApps), which shows the error dialog
			// and finishes.
			onJsonDownload((MobileApps) null);
			return;
		}
		Intent i = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(i);
	}

	@Override
	public void onResponse(String response) {
	}



}
