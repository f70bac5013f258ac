/*
 * Runs BackgroundAudioService under Robolectric, with ShadowMediaPlayer told about the stream URL.
 * The tests check the foreground notification, the player state and the stop path. run creates the
 * service and delivers one start command. notification inflates the RemoteViews of the last
 * foreground notification into real views, so their texts and clicks can be checked.
 */
package cz.nordevio.adamviewer.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import cz.nordevio.adamviewer.R;

import static cz.nordevio.adamviewer.start.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioServiceTest {

    private static final String STREAM = "http://api.viewer-backend.example/stream.mp3";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend();
        // ShadowMediaPlayer can only prepare a data source it has media info for. Here that is a
        // 600000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 10));
    }

    private ServiceController<BackgroundAudioService> run(Intent intent) {
        // Flags 0 and start id 1. settle then lets the delayed preparation and other posted work
        // finish.
        ServiceController<BackgroundAudioService> c = Robolectric.buildService(BackgroundAudioService.class, intent).create().startCommand(0, 1);
        settle();
        return c;
    }

    private View notification(BackgroundAudioService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.contentView.apply(mApp, null);
    }

    @Test
    public void linkTabPlaysStreamWithNotification() throws Exception {
        // Opening tab 12 of the default app is what starts the service; its intent is taken from
        // the application's started-service queue.
        openTab(start(launchIntent()), 12);
        Intent intent = shadowOf(mApp).getNextStartedService();
        // Fails unless the manifest declares the service the tab started.
        assertNotNull(mApp.getPackageManager().getServiceInfo(intent.getComponent(), 0));
        BackgroundAudioService service = run(intent).get();
        assertEquals(Arrays.asList("Radio"), texts(notification(service)));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(BackgroundAudioService.mediaPlayer).getState());
        // The artist is filled in asynchronously, so the test polls for it.
        waitFor(() -> service.artist != null);
        assertEquals("The Blue Notes", service.artist);
    }

    @Test
    public void closeButtonStopsServiceAndReleasesPlayer() {
        Intent intent = new Intent(mApp, BackgroundAudioService.class).putExtra("filepath", STREAM).putExtra("title", "Radio");
        ServiceController<BackgroundAudioService> c = run(intent);
        MediaPlayer player = BackgroundAudioService.mediaPlayer;
        // The close icon in the notification starts the service again with the extra music set to
        // "stop".
        notification(c.get()).findViewById(R.id.close_image).performClick();
        Intent stop = shadowOf(mApp).getNextStartedService();
        assertEquals("stop", stop.getStringExtra("music"));
        // That stop intent is delivered by hand as start id 2. The test expects START_NOT_STICKY
        // and a stopSelf call.
        assertEquals(Service.START_NOT_STICKY, c.get().onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        // The player reference was saved before destroy; destroying the service must release it,
        // which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
