/*
 * Opens AlbumDetailsActivity from HomeActivity through viewAlbum, against the MusicService that
 * AppHost starts, and reads the screen through its labels and list rows. Queueing is checked
 * through AppHost.queue and the service's request log, while the loading indicator and added flag
 * are read from freshly built row views. The tests wait with AppHost.waitUntil wherever data loads
 * asynchronously. The NotifyDescendants shadow, installed for the whole class by @Config, also
 * passes a change to observers registered on URIs below the changed one.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privaza.fragments.AlbumDetailsFragment;
import com.privaza.fragments.SubscribeDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Job 7, album details: an album's performances and tracks, queued whole, by performance or by track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlbumDetailsTest.NotifyDescendants.class)
public class AlbumDetailsTest {

    private MusicService service;
    private HomeActivity home;

    @Before
    public void setUp() {
        service = AppHost.start();
        // Each test starts from a new HomeActivity, which openAlbum uses to launch the album
        // screen.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void albumListsItsPerformancesAndTracksAndQueuesThem() {
        AlbumDetailsActivity album = openAlbum(2);
        ListView list = album.findViewById(android.R.id.list);
        assertEquals("Mozart: Symphonies Nos. 40 & 41", text(album, R.id.album_title));
        // Expected values come from album 2: the length 57:40 is the two performances added
        // together, 25:50 + 31:50.
        assertEquals("Discs: 2", text(album, R.id.cd_label));
        assertEquals("Length: 57:40", text(album, R.id.length_label));
        assertEquals("Released: 1977-06-01", text(album, R.id.release_label));
        // Each performance header is followed by its numbered tracks, so positions 0 and 5 are
        // headers and 1–4 and 6–9 are tracks; the track times 08:00 + 08:20 + 04:40 + 04:50 add up
        // to the header's 25:50.
        assertEquals(List.of(
                "Mozart, Wolfgang Amadeus | Symphony No. 40 in G minor, K. 550 | "
                        + "Berliner Philharmoniker Orchestra, Herbert von Karajan Conductor | 25:50",
                "1. I. Molto allegro | 08:00", "2. II. Andante | 08:20", "3. III. Menuetto. Allegretto | 04:40",
                "4. IV. Allegro assai | 04:50",
                "Mozart, Wolfgang Amadeus | Symphony No. 41 in C major, K. 551 (Jupiter) | "
                        + "Berliner Philharmoniker Orchestra, Herbert von Karajan Conductor | 31:50",
                "1. I. Allegro vivace | 11:30", "2. II. Andante cantabile | 09:20",
                "3. III. Menuetto. Allegretto | 05:00", "4. IV. Molto allegro | 06:00"), rows(list));

        album.findViewById(R.id.play_whole_album_btn).performClick();
        // Queueing the whole album adds the eight tracks of both performances, ids 211–214 and
        // 221–224, in album order.
        AppHost.waitUntil("the whole album queued", () -> AppHost.queue().size() == 8);
        assertEquals(List.of(211L, 212L, 213L, 214L, 221L, 222L, 223L, 224L), AppHost.queue());
        // Position 5 is the second header; clicking it shows that row's loading indicator first
        // and the added flag once the request completes.
        click(list, 5);
        assertTrue(shown(list, 5, R.id.loading_indicator));
        AppHost.waitUntil("the performance added", () -> shown(list, 5, R.id.performance_added_flag));
        // Clicking the second header sends a get_stream request carrying ap_id 1202.
        assertTrue(service.requests().contains("action=get_stream&ap_id=1202&sp=5"));

        AlbumDetailsFragment fragment = (AlbumDetailsFragment) album.getSupportFragmentManager().findFragmentByTag("ALBUM_FRAGMENT");
        // No token has been set yet, so the add-to-playlist item on track row 2 shows the
        // subscription dialog instead of the chooser.
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_playlist, list, 2));
        // Fragment transactions commit asynchronously, so the lookup by tag comes after settle.
        AppHost.settle();
        assertTrue(album.getSupportFragmentManager().findFragmentByTag("subscr_dialog") instanceof SubscribeDialogFragment);
        PrivaZaApplication.getApplication().getUserManager().setAccessToken(service.issueToken("alice@example.com"));
        // After signing in, the same menu item on header row 0 starts AddToPlaylistActivity with
        // performance 1201 and type 1.
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_playlist, list, 0));
        // getNextStartedActivity returns the intent Robolectric recorded when the fragment started
        // the activity.
        Intent addToPlaylist = shadowOf(album).getNextStartedActivity();
        assertEquals(AddToPlaylistActivity.class.getName(), addToPlaylist.getComponent().getClassName());
        assertEquals(1201L, addToPlaylist.getLongExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_ID, -1));
        assertEquals(1, addToPlaylist.getIntExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_TYPE, -1));
    }

    @Test
    public void queueingATrackAddsJustThatRecordingAndASecondQueueingIsRefused() {
        ListView list = openAlbum(2).findViewById(android.R.id.list);
        // Row 2 is the second track of the first performance, whose id 212 is what ends up in the
        // queue.
        click(list, 2);
        assertTrue(shown(list, 2, R.id.loading_indicator));
        AppHost.waitUntil("the track added", () -> shown(list, 2, R.id.performance_added_flag));
        assertEquals(List.of(212L), AppHost.queue());

        // The second click is refused at once with a toast; settle then lets any pending work
        // finish, so the count of one shows no second get_stream was sent.
        click(list, 2);
        assertEquals("This track is already in your queue.", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        assertEquals(1, service.requests().stream().filter(r -> r.startsWith("action=get_stream")).count());
    }

    @Test
    public void aFullQueueShowsTheQueueFullDialog() {
        AlbumDetailsActivity album = openAlbum(2);
        // Three queueings of eight tracks offer 24, more than the 20 the dialog names, so the
        // queue reaches its limit.
        for (int i = 0; i < 3; i++) {
            album.findViewById(R.id.play_whole_album_btn).performClick();
        }
        AppHost.waitUntil("a full queue", () -> AppHost.queue().size() >= 20);
        // One more track on row 1 is then refused with the queue-full AlertDialog.
        click(album.findViewById(android.R.id.list), 1);
        AppHost.waitUntil("the queue-full dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Queue is full", shadowOf(dialog).getTitle().toString());
        assertEquals("Your queue is full: it holds at most 20 tracks.", shadowOf(dialog).getMessage().toString());
    }

    private AlbumDetailsActivity openAlbum(long albumId) {
        // Under Robolectric, viewAlbum only records a start intent on home; building the activity
        // from getNextStartedActivity is what actually opens it.
        AlbumDetailsActivity.viewAlbum(home, albumId);
        AlbumDetailsActivity album = Robolectric.buildActivity(AlbumDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = album.findViewById(android.R.id.list);
        TextView title = album.findViewById(R.id.album_title);
        // Waits for both the rows and the title, which arrive asynchronously.
        AppHost.waitUntil("the album", () -> list.getCount() > 0 && title.getText().length() > 0);
        return album;
    }

    private static String text(AlbumDetailsActivity album, int viewId) {
        return ((TextView) album.findViewById(viewId)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // Passes getItemIdAtPosition as the id, as a real tap does.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static boolean shown(ListView list, int position, int viewId) {
        // Reads a newly built row, so it shows the adapter's current data; if viewId is not in
        // that row's layout, findViewById returns null and this throws.
        return list.getAdapter().getView(position, null, list).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            // Views missing from a row's layout are skipped, so headers and tracks give different
            // fields joined by " | ", e.g. "1. I. Molto allegro | 08:00" for a track.
            for (int id : new int[] {R.id.composer_name, R.id.work_name, R.id.performers, R.id.title, R.id.duration}) {
                TextView view = row.findViewById(id);
                if (view != null) {
                    text.append(text.length() > 0 ? " | " : "").append(view.getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Notifies as the device does: a change to a URI reaches the observers of its descendants too
     * (Robolectric's own shadow only notifies the URI and its ancestors that watch descendants).
     */
    @Implements(ContentResolver.class)
    public static class NotifyDescendants extends ShadowContentResolver {

        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            // The base shadow first notifies the URI itself and its ancestors; the loop then adds
            // observers that watch a descendant.
            super.notifyChange(uri, observer, flags);
            // Reads Robolectric's private static observer list and each entry's uri and observer
            // fields by reflection, so it depends on those exact field names.
            List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
            for (Object entry : entries) {
                Uri watched = ReflectionHelpers.getField(entry, "uri");
                // Matches the same authority and a path strictly below the changed one: the
                // appended slash lets a change to /albums reach /albums/2 but not /albums2, and an
                // observer on the changed URI itself is not called a second time.
                if (uri.getAuthority().equals(watched.getAuthority()) && watched.getPath().startsWith(uri.getPath() + "/")) {
                    ((ContentObserver) ReflectionHelpers.getField(entry, "observer")).dispatchChange(false, uri);
                }
            }
        }
    }
}
