/*
 * Runs AddToPlaylistActivity under Robolectric against the MusicService that AppHost starts. A
 * test signs in by setting an access token issued by that service, then opens the chooser with an
 * item id and type. The chooser's playlists come from the PlaylistsListFragment in content_frame.
 * Because answers arrive asynchronously, each step waits with AppHost.waitUntil before it checks
 * toasts, the service's request log or its stored playlists. The helpers depend on order: name
 * opens the new-playlist prompt, and answer then fills whichever AlertDialog was shown last.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.privaza.fragments.PlaylistsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import example.musicservice.MusicService;

/** Add to playlist: to one of my playlists or a new one, by type; the alias prompt; refusals shown. */
@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistTest {

    /**
     * Set from AppHost.start before each test; the assertions read its request log, playlists and
     * aliases.
     */
    private MusicService service;
    /**
     * Built lazily by open, so only the first call waits for the app's first answer, and later
     * calls reuse it.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        service = AppHost.start();
    }

    @Test
    public void addsToMyPlaylistAndToANewOneByType() {
        signIn("alice@example.com");
        // Type 1 with id 1101; the request asserted below shows that it is sent as
        // add_album_performance with ap_id.
        AddToPlaylistActivity chooser = open(1101, 1);
        // The list fills asynchronously, so waiting for both titles keeps the order check from
        // reading an empty adapter.
        AppHost.waitUntil("my playlists", () -> PlaylistsTest.titles(list(chooser)).size() == 2);
        assertEquals(List.of("Mozart Favourites", "Morning Bach"), PlaylistsTest.titles(list(chooser)));
        tap(chooser, 0);
        // The chooser finishes itself after the add, so isFinishing marks the end of the request.
        AppHost.waitUntil("the performance added", chooser::isFinishing);
        assertEquals(chooser.getString(R.string.add_to_playlist_success), ShadowToast.getTextOfLatestToast());
        // Three items after a single add means playlist 8 already held two items before the tap.
        assertEquals(3, service.playlistItemIds(8).size());
        assertTrue(service.requests().stream().anyMatch(
                r -> r.startsWith("action=add_album_performance&mode=edit_playlist&public_playlist_id=8&ap_id=1101")));

        // Type 2 goes out as add_recording with recording_id, as the request asserted below shows.
        AddToPlaylistActivity another = open(121, 2);
        name(another, "Evening");
        AppHost.waitUntil("the new playlist", another::isFinishing);
        // The new playlist appears as id 100 next to the existing 7 and 8.
        assertEquals(List.of(7L, 8L, 100L), service.playlistIds("alice@example.com"));
        assertEquals("Evening", service.playlistTitle(100));
        assertTrue(service.requests().stream().anyMatch(
                r -> r.startsWith("action=add_recording&mode=edit_playlist&public_playlist_id=100&recording_id=121")));
    }

    @Test
    public void anAccountWithoutAliasIsAskedForOne() {
        signIn("bob@example.com");
        AddToPlaylistActivity chooser = open(5000, 0);
        name(chooser, "Bob's Bach");
        // The prompt is recognised by its title string, because another AlertDialog, the name
        // prompt, was shown just before it.
        AppHost.waitUntil("the alias prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(chooser.getString(R.string.create_member_alias)));
        answer("bob");
        // Once the alias is set, the list reloads and shows the single playlist that now exists.
        AppHost.waitUntil("the alias set and the list refreshed", () -> PlaylistsTest.titles(list(chooser)).size() == 1);
        assertEquals("bob", service.memberAlias("bob@example.com"));
        assertEquals(chooser.getString(R.string.alias_created), ShadowToast.getTextOfLatestToast());
        tap(chooser, 0);
        AppHost.waitUntil("the performance added", chooser::isFinishing);
        // Playlist 100 did not exist before this test, so one item proves the tap added exactly
        // this entry.
        assertEquals(1, service.playlistItemIds(100).size());
    }

    @Test
    public void theServicesRefusalOfAnEmptyNameIsShown() {
        signIn("alice@example.com");
        AddToPlaylistActivity chooser = open(5000, 0);
        // The empty name is typed and confirmed; the refusal toast and the unchanged ids 7 and 8
        // show no playlist was made, and the chooser still closes.
        name(chooser, "");
        AppHost.waitUntil("the refusal", chooser::isFinishing);
        assertEquals("No such playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(7L, 8L), service.playlistIds("alice@example.com"));
    }

    private void signIn(String email) {
        // Signing in is nothing more than storing the token the service issues for that email; no
        // login screen is involved.
        PrivaZaApplication.getApplication().getUserManager().setAccessToken(service.issueToken(email));
    }

    /** The user is in the app and picks "add to playlist" on an item of the given id and type. */
    private AddToPlaylistActivity open(long id, int type) {
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Waits until request 0 is no longer pending, so the app's first answer has arrived
            // before the chooser starts.
            AppHost.waitUntil("the app's first answer", () -> !PrivaZaApplication.getApplication().getServiceHelper().isPending(0));
        }
        Intent intent = new Intent(home, AddToPlaylistActivity.class)
                .putExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_ID, id)
                .putExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_TYPE, type);
        // setup drives the activity through create, start and resume, so its fragment is in place
        // when this returns.
        return Robolectric.buildActivity(AddToPlaylistActivity.class, intent).setup().get();
    }

    private static PlaylistsListFragment list(AddToPlaylistActivity chooser) {
        // The cast fails if some other fragment occupies content_frame.
        return (PlaylistsListFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tap(AddToPlaylistActivity chooser, int position) {
        ListView view = list(chooser).getListView();
        // Builds a new row view for the position and passes the adapter's item id, the same
        // arguments a real tap gives the item click listener.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
    }

    /** Chooses "New playlist" and types the name. */
    private static void name(AddToPlaylistActivity chooser, String name) {
        ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_new_playlist, 0);
        answer(name);
    }

    /** Types into the prompt that is showing and presses OK. */
    private static void answer(String text) {
        // Takes the most recent AlertDialog, so it must run right after the prompt appears; if the
        // dialog's view is not an EditText, the cast throws.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(text);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
