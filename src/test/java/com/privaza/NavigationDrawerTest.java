/*
 * Exercises HomeActivity's navigation drawer under Robolectric, with the local service AppHost
 * starts: entries open their sections or pages, the info button shows its dialog, and the
 * toolbar's player item follows whether playback is running. setUp builds one HomeActivity through
 * its controller, and both tests act on that instance. open goes through AppHost.chooseFromDrawer
 * with the controller and returns the fragment now in content_frame. choose taps a drawer row
 * directly and returns the intent that tap started.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.privaza.fragments.LibraryFragment;
import com.privaza.fragments.MustKnowFragment;
import com.privaza.fragments.PlaylistsFragment;
import com.privaza.fragments.RadioFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The navigation drawer: its entries open their sections and pages, the info dialog, the player item while playing. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * Kept so the test can stop and restart the same home screen around the player screen.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        AppHost.start();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @Test
    public void entriesOpenTheirSectionsAndThePlayerItemShowsOnlyWhilePlaying() {
        // Drawer position 0 starts NowPlayingActivity instead of swapping a section into
        // content_frame.
        assertEquals(NowPlayingActivity.class.getName(), choose(0).getComponent().getClassName());
        assertTrue(open("Must Know") instanceof MustKnowFragment);
        assertTrue(open("Radio") instanceof RadioFragment);
        assertTrue(open("Library") instanceof LibraryFragment);
        PlaylistsFragment playlists = (PlaylistsFragment) open("Playlists");

        home.findViewById(R.id.drawer_info).performClick();
        AppHost.settle();
        DialogFragment info = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("info");
        WebView page = info.getDialog().findViewById(R.id.info_text);
        // The dialog's WebView was loaded with Base64 data, so that data is decoded (flag 0,
        // Base64.DEFAULT) before it is compared with the string resource.
        assertEquals(home.getString(R.string.info_text2), new String(Base64.decode(shadowOf(page).getLastLoadData().data, 0)));
        assertEquals("Version: 3.06", ((TextView) info.getDialog().findViewById(R.id.info_versionName)).getText().toString());
        info.getDialog().findViewById(R.id.button_close).performClick();

        // Nothing is playing yet, so the player item must be hidden.
        assertFalse(playerItem(home).isVisible());
        // The first child of the Playlists section serves as the featured list, and tapping its
        // first playlist starts playback.
        ListView featured = ((ListFragment) playlists.getChildFragmentManager().getFragments().get(0)).getListView();
        AppHost.waitUntil("the featured playlists", () -> featured.getAdapter().getCount() > 0);
        featured.performItemClick(featured.getAdapter().getView(0, null, featured), 0, featured.getAdapter().getItemId(0));
        AppHost.waitUntil("the playlist playing", () -> PrivaZaApplication.getApplication().isPlaying());
        assertTrue(playerItem(home).isVisible());
        home.onOptionsItemSelected(playerItem(home));
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), player.getComponent().getClassName());

        // Home is stopped before the player screen opens, so it has to update the item again when
        // it comes back.
        controller.pause().stop();
        ActivityController<NowPlayingActivity> nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, player).setup();
        AppHost.waitUntil("the player ready", () -> AppHost.audioService().isReady() && AppHost.audioService().isPlaying());
        // Tapping play while a track plays pauses it, so home must find nothing playing on its
        // return and hide the item.
        nowPlaying.get().findViewById(R.id.play_button).performClick();
        nowPlaying.pause().stop().destroy();
        controller.restart().start().resume();
        AppHost.settle();
        assertFalse(playerItem(home).isVisible());
    }

    @Test
    public void anEntryWithAPageOpensThatPage() {
        Fragment mustKnow = open("By period and genre");
        assertTrue(mustKnow instanceof MustKnowFragment);
        // The pager's current item must be 1, the second page, not the default first one.
        assertEquals(1, ((ViewPager) mustKnow.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    /** Taps the drawer entry at the position and returns the intent it starts. */
    private Intent choose(int position) {
        ListView drawer = home.findViewById(R.id.content);
        // The click builds a new row view; only an entry that starts an activity gives a non-null
        // intent.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps the drawer entry with the label and returns the section HomeActivity shows. */
    private Fragment open(String label) {
        AppHost.chooseFromDrawer(controller, label);
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static MenuItem playerItem(BaseActivity activity) {
        // The item is looked up by id in the toolbar's menu, so any BaseActivity with that toolbar
        // will do.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_player);
    }
}
