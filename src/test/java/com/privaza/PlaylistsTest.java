package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.privaza.fragments.DrawerFragment;
import com.privaza.fragments.EditPlaylistDialog;
import com.privaza.fragments.PlaylistsFragment;
import com.privaza.fragments.PlaylistsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Playlists: Featured and Mine from the service, refresh, sort, play; delete and edit; signed out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
    }

    @Test
    public void featuredAndMineAreListedRefreshedSortedAndPlayed() throws Exception {
        String token = signIn("alice@example.com");
        HomeActivity home = open(0);
        AppHost.waitUntil("the featured playlists", () -> titles(page(home, 0)).size() == 2);
        assertEquals(List.of("Symphonic Evenings", "Baroque Essentials"), titles(page(home, 0)));

        ListView featured = page(home, 0).getListView();
        featured.performItemClick(featured.getAdapter().getView(1, null, featured), 1, featured.getAdapter().getItemId(1));
        AppHost.waitUntil("the playlist playing", () -> AppHost.audioService() != null
                && AppHost.audioService().getCurrentTrack() != null && AppHost.audioService().isReady());
        assertTrue(service.requests().contains("action=get_stream&playlist_id=privaza/1&sp=5&access_token=" + token));
        assertEquals("Brandenburg Concerto No. 1 in F major, BWV 1046", AppHost.audioService().getCurrentTrack().getTitle());

        pager(home).setCurrentItem(1, false);
        AppHost.waitUntil("my playlists", () -> titles(page(home, 1)).size() == 2);
        assertEquals(List.of("Mozart Favourites", "Morning Bach"), titles(page(home, 1)));
        createElsewhere(token, "Adagios");
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        AppHost.waitUntil("the refreshed list", () -> titles(page(home, 1)).size() == 3);
        assertEquals(List.of("Adagios", "Mozart Favourites", "Morning Bach"), titles(page(home, 1)));
        page(home, 1).onContextItemSelected(AppHost.contextItem(R.id.menu_item_sort_alpha, page(home, 1).getListView(), 0));
        AppHost.waitUntil("sorted by title", () -> titles(page(home, 1)).equals(List.of("Adagios", "Morning Bach", "Mozart Favourites")));
        page(home, 1).onContextItemSelected(AppHost.contextItem(R.id.menu_item_sort_time, page(home, 1).getListView(), 0));
        AppHost.waitUntil("sorted by time", () -> titles(page(home, 1)).equals(List.of("Adagios", "Mozart Favourites", "Morning Bach")));
    }

    @Test
    public void editAndDeleteChangeTheServicesPlaylists() {
        signIn("alice@example.com");
        HomeActivity home = open(1);
        PlaylistsListFragment mine = page(home, 1);
        AppHost.waitUntil("my playlists", () -> titles(mine).size() == 2);

        mine.onContextItemSelected(AppHost.contextItem(R.id.menu_item_edit_playlist, mine.getListView(), 1));
        AppHost.waitUntil("the playlist's items", () -> itemList(mine) != null && itemList(mine).getAdapter().getCount() == 3);
        EditPlaylistDialog editor = (EditPlaylistDialog) mine.getParentFragmentManager().findFragmentByTag("editor_dialog");
        ListView items = itemList(mine);
        items.getAdapter().getView(1, null, items).findViewById(R.id.remove).performClick();
        AppHost.waitUntil("the item removed", () -> itemList(mine).getAdapter().getCount() == 2);
        ((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("progress"));
        AppHost.waitUntil("the playlist saved", () -> home.getSupportFragmentManager().findFragmentByTag("progress") == null);
        assertEquals(List.of(7001L, 7003L), service.playlistItemIds(7));
        AppHost.waitUntil("the edited playlist on top", () -> titles(mine).equals(List.of("Morning Bach", "Mozart Favourites")));

        mine.onContextItemSelected(AppHost.contextItem(R.id.menu_item_delete_playlist, mine.getListView(), 1));
        AppHost.waitUntil("the playlist deleted", () -> titles(mine).equals(List.of("Morning Bach")));
        assertEquals(List.of(7L), service.playlistIds("alice@example.com"));
    }

    @Test
    public void mineSignedOutShowsTheSignInStub() {
        HomeActivity home = open(1);
        PlaylistsListFragment mine = page(home, 1);
        View signIn = mine.getView().findViewById(R.id.button_signIn);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, mine.getListView().getVisibility());
        signIn.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private String signIn(String email) {
        String token = service.issueToken(email);
        PrivaZaApplication.getApplication().getUserManager().setAccessToken(token);
        return token;
    }

    /** The account creates a playlist on another device. */
    private static void createElsewhere(String token, String title) throws Exception {
        try (InputStream in = new URL("https://www.music-service.example/ajax/cma-api-2.json?action=create_playlist"
                + "&mode=edit_playlist&title=" + title + "&access_token=" + token).openStream()) {
            in.readAllBytes();
        }
    }

    private static HomeActivity open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(DrawerFragment.TARGET_EXTRA, 2).putExtra(DrawerFragment.SUBSCREEN_EXTRA, page);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static ViewPager pager(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
    }

    private static PlaylistsListFragment page(HomeActivity home, int page) {
        PlaylistsFragment playlists = (PlaylistsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (PlaylistsListFragment) playlists.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager(home).getId() + ":" + page);
    }

    static List<String> titles(PlaylistsListFragment list) {
        List<String> titles = new ArrayList<>();
        if (list == null || list.getView() == null) {
            return titles;
        }
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.playlist_title)).getText().toString());
        }
        return titles;
    }

    /** The item list of the playlist editor opened from the list. */
    private static ListView itemList(PlaylistsListFragment list) {
        DialogFragment editor = (DialogFragment) list.getParentFragmentManager().findFragmentByTag("editor_dialog");
        return editor == null || editor.getDialog() == null ? null : find(editor.getDialog().getWindow().getDecorView());
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
