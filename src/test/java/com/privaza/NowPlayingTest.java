/*
 * Tests playback of queued tracks through AudioService and its Now Playing screen, covering the
 * queue drawer, the notification, pause and resume, and the clip notice, against a local
 * MusicService. Each test begins with performance 5000's first track already playing and the other
 * three listed in the queue drawer. tearDown destroys the screen only if the test has not already
 * done so, then stops the audio service. Queue state is read in two ways: queueSize counts rows of
 * the provider's track_queue table, and queueRows reads the subtitles the drawer shows.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privaza.fragments.PlayerQueueFragment;
import com.privaza.fragments.SubscribeDialogFragment;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioService;
import com.privaza.service.AudioServiceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Job 11: queued tracks play through AudioService on the Now Playing screen, the queue in its drawer. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private MusicService service;
    private ActivityController<NowPlayingActivity> playerScreen;
    private NowPlayingActivity player;

    /** Performance 5000's four tracks queued and started as the work screen does, then the player opened. */
    @Before
    public void setUp() {
        service = AppHost.start();
        PrivaZaApplication app = PrivaZaApplication.getApplication();
        app.getServiceHelper().loadTracksToQueue(5000);
        // Playback starts only once all four rows are in the queue table, and the screen is built
        // only once the service is playing, so it opens on a running track.
        AppHost.waitUntil("the tracks queued", () -> queueSize() == 4);
        AudioServiceCompat.startPlayingSomething(app);
        AppHost.waitUntil("the first track playing", () -> AppHost.audioService() != null && AppHost.audioService().isPlaying());
        playerScreen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        player = playerScreen.get();
    }

    @After
    public void tearDown() {
        // Several tests destroy the screen themselves, and this check keeps it from being
        // destroyed twice.
        if (!playerScreen.get().isDestroyed()) {
            playerScreen.pause().stop().destroy();
        }
        AppHost.stopAudioService();
    }

    @Test
    public void queuedTrackPlaysAndTheNextFollowsAtItsEnd() {
        // The duration label fills in after the track has loaded; 0:02 is the first track's length
        // in the fake service.
        AppHost.waitUntil("the time of the first track", () -> text(R.id.duration_label).equals("0:02"));
        assertEquals("Bach, Johann Sebastian", text(R.id.label_composer));
        assertTrue(text(R.id.label_piece), text(R.id.label_piece).endsWith(", I. Allegro"));
        assertTrue(text(R.id.label_performed_by), text(R.id.label_performed_by).startsWith("Performed by "));
        assertEquals(View.VISIBLE, player.findViewById(R.id.now_playing_image).getVisibility());
        assertEquals("Now playing", text(R.id.toolbarTv));
        // Three rows, because the playing track is not listed in the queue drawer.
        AppHost.waitUntil("the queue listed", () -> queueRows().size() == 3);
        assertEquals(List.of("II. Adagio", "III. Allegro", "IV. Menuetto - Trio - Polacca"), queueRows());
        // The player asks whether recording 111, the one playing, is a favorite; the request list
        // serves as the failure message.
        assertTrue(service.requests().toString(), service.requests().contains(
                "action=check-track&mode=favorites&recording_id=111"));

        // The two-second first track ends by itself and the second takes over; the drawer, the
        // indicator and the app's queue size all drop to two.
        AppHost.waitUntil("the second track at the end of the first", () -> text(R.id.label_piece).endsWith(", II. Adagio"));
        AppHost.waitUntil("the queue without it", () -> queueRows().size() == 2);
        assertEquals("2", text(R.id.queue_size_indicator));
        assertEquals(2, PrivaZaApplication.getApplication().getQueueSize());
    }

    /** The player screen closed, the app's drawer still bound: the end of the queue resets the player for the next one. */
    @Test
    public void afterTheQueueHasEndedANewlyQueuedPerformancePlays() {
        playerScreen.pause().stop().destroy();
        PrivaZaApplication app = PrivaZaApplication.getApplication();
        // The screen is destroyed first, and the wait confirms that cleanQueue(-1) leaves the
        // queue table empty; the player then stops on its own.
        app.getServiceHelper().cleanQueue(-1);
        AppHost.waitUntil("the queue emptied", () -> queueSize() == 0);
        AppHost.waitUntil("the player stopped at the end of the queue", () -> !AppHost.audioService().isPlaying());

        app.getServiceHelper().loadTracksToQueue(5003);
        AppHost.waitUntil("the tracks queued", () -> queueSize() > 0);
        // The new performance is queued and started the same way as in setUp.
        AudioServiceCompat.startPlayingSomething(app);
        // performance 5003's recordings are 141 to 143
        AppHost.waitUntil("the new performance playing", () -> AppHost.audioService().isPlaying()
                && AppHost.audioService().getCurrentTrack().getTrackMainId().startsWith("14"));
    }

    @Test
    public void leavingThePlayerWhileATrackPlaysShowsItsControlsInANotification() {
        playerScreen.pause().stop().destroy();
        AudioService audio = AppHost.audioService();
        // the device calls onUnbind once the player screen, the last client, has gone
        audio.onUnbind(new Intent(player, AudioService.class));
        // Robolectric's service shadow keeps the notification passed to startForeground; its first
        // two actions are Pause, since a track is playing, and Next.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals("Pause", notification.actions[0].title.toString());
        assertEquals("Next", notification.actions[1].title.toString());
        NotificationManager notifications = PrivaZaApplication.getApplication().getSystemService(NotificationManager.class);
        // The notification's channel is looked up by its id and must be low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(notification.getChannelId()).getImportance());
    }

    @Test
    public void playButtonPausesAndResumes() {
        View play = player.findViewById(R.id.play_button);
        play.performClick();
        AppHost.settle();
        // Pausing is checked by reading the position, settling again and finding it unchanged; a
        // track still playing would move on.
        long at = AppHost.audioService().getCurrentPosition();
        AppHost.settle();
        assertFalse(AppHost.audioService().isPlaying());
        assertEquals(at, AppHost.audioService().getCurrentPosition());
        assertEquals("Paused", text(R.id.toolbarTv));

        play.performClick();
        // Resuming is shown by the position moving past where it stopped.
        AppHost.waitUntil("the track going on", () -> AppHost.audioService().getCurrentPosition() > at);
        assertTrue(AppHost.audioService().isPlaying());
        assertEquals("Now playing", text(R.id.toolbarTv));
    }

    @Test
    public void removeTakesATrackOffTheQueue() {
        // The queue button opens the drawer that holds PlayerQueueFragment.
        player.findViewById(R.id.queue_button).performClick();
        AppHost.waitUntil("the queue listed", () -> queueRows().size() == 3);
        ListView queue = queueFragment().getListView();
        // Row 1 is III. Allegro, the middle of the three listed tracks, and its remove control is
        // clicked on a newly built row view.
        queue.getAdapter().getView(1, null, queue).findViewById(R.id.remove).performClick();
        AppHost.waitUntil("the queue without it", () -> queueRows().size() == 2);
        assertEquals(List.of("II. Adagio", "IV. Menuetto - Trio - Polacca"), queueRows());
        // tracks_in_queue shows the remaining count in brackets.
        assertEquals("[2]", text(R.id.tracks_in_queue));
    }

    @Test
    public void noisyAudioPauses() {
        // Android sends this broadcast when audio is about to become noisy, for example when
        // headphones are unplugged.
        player.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.waitUntil("the player paused", () -> !AppHost.audioService().isPlaying());
    }

    @Test
    public void clipShowsTheNoticeWhoseTapOpensTheSubscribeDialog() {
        View notice = player.findViewById(R.id.clip_notification);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        AppHost.settle();
        // settle has run the fragment transaction, so the dialog can be found by its tag
        // "subscription".
        assertTrue(player.getSupportFragmentManager().findFragmentByTag("subscription") instanceof SubscribeDialogFragment);
    }

    @Test
    public void tracksQueuedWhileTheEmptyPlayerIsBackInFrontPlay() {
        playerScreen.pause().stop().destroy();
        // The screen and the service are stopped and the queue emptied, so the next player screen
        // opens on nothing to play.
        AppHost.stopAudioService();
        PrivaZaApplication.getApplication().getServiceHelper().cleanQueue(-1);
        AppHost.waitUntil("the queue empty", () -> queueSize() == 0);
        playerScreen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        AppHost.settle();
        // The empty player goes to the background and comes back before any tracks exist.
        playerScreen.pause().stop().restart().resume();
        AppHost.settle();

        PrivaZaApplication.getApplication().getServiceHelper().loadTracksToQueue(5000);
        // Loading tracks afterwards must start playback with no further call to
        // startPlayingSomething.
        AppHost.waitUntil("the queued tracks playing", () -> AppHost.audioService().isPlaying());
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private PlayerQueueFragment queueFragment() {
        // The queue drawer's fragment sits in queue_frame.
        return (PlayerQueueFragment) player.getSupportFragmentManager().findFragmentById(R.id.queue_frame);
    }

    /** The subtitles the queue drawer lists. */
    private List<String> queueRows() {
        ListView queue = queueFragment().getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < queue.getAdapter().getCount(); i++) {
            // Each row is built new from the adapter, and only its subtitle is read.
            rows.add(((TextView) queue.getAdapter().getView(i, null, queue).findViewById(R.id.subtitle)).getText().toString());
        }
        return rows;
    }

    private static int queueSize() {
        // Counts the rows of the track_queue table through the provider; the cursor is closed at
        // once, since only the count is needed.
        Cursor queue = PrivaZaApplication.getApplication().getContentResolver().query(
                CAProvider.getContentUri("track_queue"), null, null, null, null);
        int size = queue.getCount();
        queue.close();
        return size;
    }
}
