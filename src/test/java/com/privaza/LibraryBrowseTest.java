/*
 * Walks the library from the Greats down to a work's performances. Each screen is driven by
 * performing list item clicks and then building the activity the click started, since Robolectric
 * only records started activities. openBach and openMass give every test the same walk; click
 * settles the app and returns the recorded intent, and openWork waits until the performances have
 * loaded. The static set of added performances in PerformancesAdapter is cleared in setUp, so each
 * test starts with nothing marked added.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.privaza.adapters.PerformancesAdapter;
import com.privaza.fragments.ComposerListFragment;
import com.privaza.fragments.LibraryFragment;
import com.privaza.fragments.SubscribeDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import example.musicservice.MusicService;

/** The library browse job: Greats -> a composer's categories -> a work -> its performances, and their menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {

    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
        PerformancesAdapter.getAdded().clear();
    }

    @Test
    public void composerCategoryWorkListsItsPerformances() {
        LibraryCategoryActivity bach = openBach();
        // The category screen shows the composer's last name first, and the work screen shows the
        // given name first.
        assertEquals("Bach, Johann Sebastian", AppHost.text(bach.findViewById(R.id.composer_name)));
        // Row 2 is a work rather than a category, which openMass relies on.
        assertEquals(List.of("Orchestral", "Keyboard", "Mass in B minor, BWV 232"), AppHost.rows(categories(bach)));
        // After tapping a category, the same list shows its sub-categories, so the test waits on
        // its rows again.
        click(bach, categories(bach), 0);
        AppHost.waitUntil("Orchestral's sub-categories", () -> AppHost.rows(categories(bach)).equals(List.of("Concertos", "Suites")));
        click(bach, categories(bach), 0);
        AppHost.waitUntil("the concertos", () -> AppHost.rows(categories(bach)).equals(List.of(
                "Brandenburg Concerto No. 1 in F major, BWV 1046", "Brandenburg Concerto No. 3 in G major, BWV 1048")));

        // Tapping a work starts an activity, and openWork builds it from the intent click returns.
        WorkDetailsActivity work = openWork(click(bach, categories(bach), 0));
        assertEquals("Johann Sebastian Bach", AppHost.text(work.findViewById(R.id.composer_name)));
        assertEquals("Brandenburg Concerto No. 1 in F major, BWV 1046", AppHost.text(work.findViewById(R.id.work_name)));
        // AppHost.text joins each row's visible texts with " | ", so one string per row holds the
        // performers, their roles, and the track count with total time.
        assertEquals(List.of("English Baroque Soloists | Ensemble | John Eliot Gardiner | Conductor | 4 tracks, 19:50",
                "Academy of St Martin in the Fields | Orchestra | Neville Marriner | Conductor | 4 tracks, 20:50"),
                AppHost.rows(performances(work)));
    }

    @Test
    public void queueingAPerformanceFillsTheQueueAndASecondQueueingIsRefused() {
        WorkDetailsActivity mass = openMass();
        ListView performances = performances(mass);
        Fragment fragment = mass.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Calls onContextItemSelected directly with an item whose menu info names row 0, as a long
        // press on that row would give.
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_queue, performances, 0));
        // The Mass's single performance puts recordings 161 and 162 in the queue, read in _id
        // order.
        AppHost.waitUntil("the tracks in the queue", () -> AppHost.queue().equals(List.of(161L, 162L)));
        // The flag is read from a freshly built row view, so it shows the adapter's current state.
        AppHost.waitUntil("the row marked added", () -> performances.getAdapter().getView(0, null, performances)
                .findViewById(R.id.performance_added_flag).getVisibility() == View.VISIBLE);
        assertEquals(mass.getString(R.string.performances_added), AppHost.text(mass.findViewById(R.id.bottom_text)));

        // Queueing the same row again must be refused with a toast, and the request log must hold
        // exactly one request containing action=get_stream.
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_queue, performances, 0));
        AppHost.settle();
        assertEquals(mass.getString(R.string.this_performance_is_already_in_your_queue_), ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.requests().stream().filter(q -> q.contains("action=get_stream")).count());
    }

    @Test
    public void addToPlaylistSignedOutOpensTheSubscribePrompt() {
        WorkDetailsActivity mass = openMass();
        Fragment fragment = mass.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Signed out, adding to a playlist must start no activity and show the subscribe dialog
        // under the tag subscr_dialog instead.
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_playlist, performances(mass), 0));
        AppHost.settle();
        assertNull(shadowOf(mass).getNextStartedActivity());
        assertTrue(mass.getSupportFragmentManager().findFragmentByTag("subscr_dialog") instanceof SubscribeDialogFragment);
        assertEquals(mass.getString(R.string.subscription_required),
                AppHost.text(ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_text)));
    }

    /** Bach from the Greats, with his top-level categories listed. */
    private static LibraryCategoryActivity openBach() {
        // Waits for all three Greats, so Bach is at position 0 of the first page before it is
        // clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppHost.waitUntil("the Greats", () -> HomeActivityTest.composers(home).size() == 3);
        LibraryFragment library = (LibraryFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The first child fragment of the library is taken as the Greats page.
        ComposerListFragment greats = (ComposerListFragment) library.getChildFragmentManager().getFragments().get(0);
        LibraryCategoryActivity bach = Robolectric.buildActivity(LibraryCategoryActivity.class,
                click(home, greats.getListView(), 0)).setup().get();
        AppHost.waitUntil("Bach's categories", () -> AppHost.rows(categories(bach)).size() == 3);
        return bach;
    }

    /** Bach's Mass in B minor, a work at the top of his categories (one performance, not on an album). */
    private static WorkDetailsActivity openMass() {
        LibraryCategoryActivity bach = openBach();
        return openWork(click(bach, categories(bach), 2));
    }

    private static WorkDetailsActivity openWork(Intent intent) {
        WorkDetailsActivity work = Robolectric.buildActivity(WorkDetailsActivity.class, intent).setup().get();
        AppHost.waitUntil("the performances", () -> performances(work).getAdapter().getCount() > 0);
        return work;
    }

    /**
     * settle lets the click's work run before the recorded intent is read; the result is null if
     * the click started nothing.
     */
    private static Intent click(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppHost.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The ListFragment in content_frame holds the categories, sub-categories and works alike.
     */
    private static ListView categories(LibraryCategoryActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    /**
     * The performances list is found by the platform id android.R.id.list.
     */
    private static ListView performances(WorkDetailsActivity activity) {
        return activity.findViewById(android.R.id.list);
    }
}
