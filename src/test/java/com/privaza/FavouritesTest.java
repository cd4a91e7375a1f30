package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.privaza.add_to_favorite.FavoriteAlbum;
import com.privaza.add_to_favorite.FavoriteTrack;
import com.privaza.schema.CAProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Favourites: the account's favourite tracks and albums, the public favourite calls, signed out, queueing. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
    }

    @Test
    public void theAccountsFavouriteTracksAndAlbumsAreListedAndAnAlbumOpens() {
        // Signed in before HomeActivity is built, so the favourites pages start with an account.
        signIn("alice@example.com");
        // The "Favorite albums" entry opens favourites on the albums page, which is why the
        // pager's current item is 1.
        HomeActivity home = open("Favorite albums").get();
        ViewPager pager = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // Both counts are checked in one condition, so the wait ends only when both pages are
        // filled.
        AppHost.waitUntil("the favourites", () -> rows(home, 0, R.id.track_title_fav).size() == 2
                && rows(home, 1, R.id.album_label_fav).size() == 2);
        assertEquals(List.of("I. Allegro", "I. Molto allegro"), rows(home, 0, R.id.track_title_fav));
        assertEquals(List.of("Brandenburg Concertos Nos. 1 & 3", "Mozart: Symphonies Nos. 40 & 41"), rows(home, 1, R.id.album_label_fav));
        // Recording 211 is one of the two favourite tracks, and the first two performer names must
        // be stored with it in the favorite table.
        try (Cursor track = home.getContentResolver().query(CAProvider.getContentUri("favorite"), null, "recording_id = 211", null, null)) {
            assertTrue(track.moveToFirst());
            assertEquals("Berliner Philharmoniker", track.getString(track.getColumnIndex("fav_perf_1_name")));
            assertEquals("Herbert von Karajan", track.getString(track.getColumnIndex("fav_perf_2_name")));
        }

        // Tapping the first album row must start AlbumDetailsActivity with album id 1 in its
        // extra.
        row(home, 1, 0).findViewById(R.id.favorite_album_list_row).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("com.privaza.EXTRA_ALBUM_ID", -1));
    }

    @Test
    public void addingThenRemovingFavouritesThroughThePublicCallsChangesTheLists() throws Exception {
        signIn("alice@example.com");
        ActivityController<HomeActivity> controller = open("Favorite tracks");
        HomeActivity home = controller.get();
        AppHost.waitUntil("the favourites", () -> rows(home, 0, R.id.track_title_fav).size() == 2);

        // execute().get() blocks the test thread until each call's result string is ready. As
        // asserted here, an add or a check returns "1" and a remove returns "0".
        assertEquals("1", new FavoriteTrack.addFavoriteData("121").execute().get());
        assertEquals("1", new FavoriteTrack.checkFavoriteData("121").execute().get());
        assertEquals("1", new FavoriteAlbum.addFavoriteAlbum("3").execute().get());
        assertEquals("1", new FavoriteAlbum.checkFavoriteAlbum("3").execute().get());
        // Pausing and resuming gets the pages to show the additions; the wait then expects three
        // rows on each page.
        controller.pause().resume();
        AppHost.waitUntil("the favourites added", () -> rows(home, 0, R.id.track_title_fav).size() == 3
                && rows(home, 1, R.id.album_label_fav).size() == 3);
        // The added track brings a second "I. Allegro" row, sorted among the others.
        assertEquals(List.of("I. Allegro", "I. Allegro", "I. Molto allegro"), rows(home, 0, R.id.track_title_fav));

        assertEquals("0", new FavoriteTrack.removeFavoriteData("121").execute().get());
        assertEquals("0", new FavoriteAlbum.removeFavoriteAlbum("3").execute().get());
        controller.pause().resume();
        AppHost.waitUntil("the favourites removed", () -> rows(home, 0, R.id.track_title_fav).size() == 2
                && rows(home, 1, R.id.album_label_fav).size() == 2);
        // After the removals, the service's own record for the account is back to the two tracks
        // and two albums the first wait saw.
        assertEquals(List.of(111L, 211L), service.favouriteTracks("alice@example.com"));
        assertEquals(List.of(1L, 2L), service.favouriteAlbums("alice@example.com"));
    }

    @Test
    public void signedOutEachListShowsTheSignInStub() {
        // No signIn here, so both pages must show the sign-in button and hide their list.
        HomeActivity home = open("Favorites").get();
        for (int page = 0; page < 2; page++) {
            ListFragment list = page(home, page);
            assertEquals(View.VISIBLE, list.getView().findViewById(R.id.button_signIn).getVisibility());
            assertEquals(View.GONE, list.getListView().getVisibility());
        }
    }

    @Test
    public void aFavouriteTrackLandsInTheQueueAndPlaysOnThePlayer() {
        signIn("alice@example.com");
        HomeActivity home = open("Favorite tracks").get();
        AppHost.waitUntil("the favourite tracks", () -> rows(home, 0, R.id.track_title_fav).size() == 2);
        // Row 1 is recording 211, and tapping it must leave exactly that recording in the play
        // queue.
        row(home, 0, 1).findViewById(R.id.favorite_list_row).performClick();
        AppHost.waitUntil("the track queued", () -> AppHost.queue().equals(List.of(211L)));
        // The bottom bar's link to the player must be visible once something is queued.
        View toPlayer = page(home, 0).getView().findViewById(R.id.bottom_to_player);
        assertTrue(toPlayer.isShown());
        toPlayer.performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), player.getComponent().getClassName());
        // The recorded intent is built into a NowPlayingActivity. The test then waits until
        // AppHost's AudioService is playing and its current track is 211.
        ActivityController<NowPlayingActivity> playerScreen = Robolectric.buildActivity(NowPlayingActivity.class, player).setup();
        AppHost.waitUntil("the favourite track playing", () -> AppHost.audioService().isPlaying()
                && "211".equals(AppHost.audioService().getCurrentTrack().getTrackMainId()));
        // The player screen is torn down before AudioService is stopped. Stopping the service
        // releases its player and cache folder, which a process can open only once.
        playerScreen.pause().stop().destroy();
        AppHost.stopAudioService();
    }

    private void signIn(String email) {
        PrivaZaApplication.getApplication().getUserManager().setAccessToken(service.issueToken(email));
    }

    /** Starts the app and opens the Favourites section from its drawer entry. */
    private static ActivityController<HomeActivity> open(String entry) {
        // setup takes the activity through create to resume, so the drawer exists before
        // chooseFromDrawer taps it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        AppHost.chooseFromDrawer(controller, entry);
        return controller;
    }

    /**
     * Finds a pager page by the tag "android:switcher:" + pager id + ":" + position. It returns
     * null while that page has not been created.
     */
    private static ListFragment page(HomeActivity home, int page) {
        Fragment favourites = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = favourites.getView().findViewById(R.id.pager);
        return (ListFragment) favourites.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
    }

    /**
     * Builds a fresh row view from the adapter, so any position can be read or clicked whether or
     * not it is laid out.
     */
    private static View row(HomeActivity home, int page, int position) {
        ListView list = page(home, page).getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns an empty list while the page or its view does not yet exist, so the tests' waits can
     * poll it before the page is built.
     */
    private static List<String> rows(HomeActivity home, int page, int textId) {
        List<String> texts = new ArrayList<>();
        ListFragment list = page(home, page);
        if (list != null && list.getView() != null) {
            for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
                texts.add(((TextView) row(home, page, i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }
}
