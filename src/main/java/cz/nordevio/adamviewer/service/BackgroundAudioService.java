/*
 * Plays an audio stream in a foreground service and fetches radio metadata on each start.
 * onStartCommand reads "filepath" and "title" extras, or stops the service when "music" is "stop".
 * onCreate posts a runnable for 100 ms later; if a path is set by then, it shows the notification,
 * goes foreground and prepares a fresh MediaPlayer asynchronously, which starts once prepared. The
 * player and the playing flag are static. Completion, setup failure and the notification's close
 * control all end in stopSelf, and onDestroy stops and releases the player.
 */
package cz.nordevio.adamviewer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.network.AdamClient;

import java.io.IOException;

import org.json.JSONObject;

public class BackgroundAudioService extends Service implements MediaPlayer.OnCompletionListener, Response.Listener<JSONObject>, Response.ErrorListener {

	/**
	 * Static, so the player outlives a single service instance; initPlayStream releases any
	 * previous one before replacing it.
	 */
	static MediaPlayer mediaPlayer;
	String filepath = "";
	String title = "";
	public static int playing = -1; // -1-stop, 1-play
	
	int notificationid = 0;
	
	/**
	 * Filled by onResponse from the radio request, each only when the response carries that key.
	 */
	String artist, img, song, timestamp;
	
	Handler handler = new Handler();
	
	/**
	 * Runs once, 100 ms after onCreate; later start commands change filepath and title but do not
	 * post it again, so they don't restart playback.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			
			// An empty path means no start command supplied one, so the service neither goes
			// foreground nor plays.
			if(filepath.length() > 0){
			startForeground();
			initPlayStream(filepath);
			// Set after initPlayStream so it attaches to the newly created player; completion then
			// stops the service.
			getPlayerInstance().setOnCompletionListener(BackgroundAudioService.this);
			}		
		}
	};
	
	MediaPlayer getPlayerInstance(){
		return mediaPlayer;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler.postDelayed(runnable, 100);
	}
	
	void startForeground(){
		Notification note = showNotification();
		
		startForeground(1337, note);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("test", "onStartCommand:");
		Bundle bExtra = null;
		// START_STICKY lets the system recreate the service with a null intent, which is why the
		// intent is checked.
		if(intent != null){
		 bExtra = intent.getExtras();
		}
		
		if(bExtra != null){
			// The notification's close control sends exactly this extra; the path and title are
			// left unchanged.
			if(bExtra.getString("music") != null && bExtra.getString("music").equals("stop")){
				stopSelf();
				return START_NOT_STICKY;
			}
			
			this.filepath = bExtra.getString("filepath");
			this.title = bExtra.getString("title");
		}
		
		// Requested on every start command; the result arrives in this service's onResponse or
		// onErrorResponse.
		AdamClient.getInstance().getRadio(this, this);
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Drops the pending start so a destroy within 100 ms of creation doesn't begin playback
		// afterwards.
		handler.removeCallbacks(runnable);
		try{
			// Stop only a playing player, but release it in every case; if these calls throw
			// IllegalStateException, release is still tried.
			if(mediaPlayer != null && getPlayerInstance().isPlaying())
			{
				getPlayerInstance().stop();
			}
			if(mediaPlayer != null){
				getPlayerInstance().release();
				playing = -1;
			}
			
		} catch(IllegalStateException e){
			if(getPlayerInstance() != null){
			getPlayerInstance().release();
			}
		}
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopSelf();	
	}
	
	void initPlayStream(String link){
		
		// Frees the old player's resources before replacing it, so only one player holds them.
		if(getPlayerInstance() != null){
			getPlayerInstance().release();
		}
		
		mediaPlayer = new MediaPlayer();

			try {
				getPlayerInstance().reset();
			    getPlayerInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
			    getPlayerInstance().setDataSource(link);
			    // Playback and playing = 1 happen only in this callback, once preparation
			    // finishes, not when prepareAsync is called.
			    getPlayerInstance().setOnPreparedListener(new OnPreparedListener() {
			       @Override
			       public void onPrepared(MediaPlayer mp) {
			    	   getPlayerInstance().start();
			    	   playing = 1;
			       }
			    });

			    // Returns at once, so preparing the stream doesn't block the main thread.
			    getPlayerInstance().prepareAsync();
			} catch (IllegalArgumentException e) {
			    e.printStackTrace();
			    stopSelf();
			} catch (IllegalStateException e) {
			    e.printStackTrace();
			    stopSelf();
			} catch (IOException e) {
			    e.printStackTrace();
			    stopSelf();
			}
	  }
	
	    private Notification showNotification() {
		   // The time cast to int gives request codes; the two pending intents use requestID and
		   // requestID+1, so they differ and FLAG_UPDATE_CURRENT doesn't merge them.
		   int requestID = (int) System.currentTimeMillis();
		   
	        // intent to open main activity when notification is clicked
	        Intent notificationIntent = new Intent(getApplicationContext(),
	                MainActivity.class);
	        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
	        // stacking a new one.
	        notificationIntent
	                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        notificationIntent.putExtra("music", "1");
	        
	        PendingIntent contentIntent = PendingIntent.getActivity(this,
	        		requestID, notificationIntent,
	                    PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent notificationIntent2 = new Intent(getApplicationContext(),
	        		BackgroundAudioService.class);
	        notificationIntent2
	                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // Handled in onStartCommand, which stops the service.
	        notificationIntent2.putExtra("music", "stop");
	        
	        PendingIntent contentIntent2 = PendingIntent.getService(this,
	        		requestID+1, notificationIntent2,
	                    PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        	   
	       	
	    	   NotificationCompat.Builder mBuilder =
	    		        new NotificationCompat.Builder(this)
	    		    .setSmallIcon(R.drawable.play_button);
	    	   
	    	   RemoteViews mContentView = new RemoteViews(getPackageName(), R.layout.mp3_notification);
	    	   // Uses the title held when the runnable ran; later title changes don't rebuild the
	    	   // notification.
	    	   mContentView.setTextViewText(R.id.title, title);
	    	   
	    	   mContentView.setOnClickPendingIntent(R.id.close_image, contentIntent2);
	    	   
	    	   mBuilder.setContentIntent(contentIntent);
	    	   mBuilder.setContent(mContentView);

	    	   notificationid++;

	    	   return mBuilder.build();
	    	   
	       }

		@Override
		public void onErrorResponse(VolleyError error) {
			
		}

		@Override
		public void onResponse(JSONObject json) {
			try {
				// Each field is overwritten only when its key is present, so a partial response
				// keeps earlier values; a getString failure is swallowed, keeping any fields
				// already set.
				if(json.has("artist"))
					this.artist = json.getString("artist");
				
				if(json.has("img"))
					this.img = json.getString("img");
				
				if(json.has("song"))
					this.song = json.getString("song");
				
				if(json.has("timestamp"))
					this.timestamp = json.getString("timestamp");
				
			} catch (Exception e) {
			}		
		}
}
