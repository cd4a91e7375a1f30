/*
 * Drives the Library's search page under Robolectric against a local MusicService that AppHost
 * starts before each test, checking the rows each search kind returns and the screen each row
 * opens. The helpers follow the user's path. openSearch builds HomeActivity on the search page.
 * search picks a spinner position, types the query and presses enter, then waits for the buffering
 * indicator to hide. results and searchPage find the page's list among LibraryFragment's children,
 * and click taps a row and returns the intent it started. Most tests then build the started
 * activity from that intent and wait on its list, because its data arrives asynchronously.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.privaza.fragments.DrawerFragment;
import com.privaza.fragments.LibraryFragment;
import com.privaza.fragments.LibrarySearchFragment;
import com.privaza.service.dto.PerformanceJson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import example.musicservice.MusicService;

/** The library search job: a query of a kind lists its matches, and each match opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    /**
     * Spinner positions on R.id.search_select that search passes to setSelection; setUp puts the
     * fragment's stored position back to 0.
     */
    private static final int COMPOSER = 1, PERFORMER = 2, WORK = 3, ALBUM = 4;

    /**
     * A fresh fake service for each test; tests read the requests it received and ask it for a
     * token.
     */
    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
        // searchType_position is static, so without this reset a kind chosen in one test would
        // carry into the next test's newly built page.
        LibrarySearchFragment.searchType_position = 0;
    }

    @Test
    public void aQueryFindsAWorkAndOpensItsPerformances() {
        HomeActivity home = openSearch();
        search(home, WORK, "brandenburg");
        // Choosing WORK changes the field's hint, which shows the spinner selection reached the
        // fragment.
        assertEquals("Work Title...", ((EditText) searchPage(home).getView().findViewById(R.id.search_field)).getHint().toString());
        // The first row is the kind's header, "Work Title", so the matches start at position 1.
        assertEquals(List.of("Work Title", "Bach, Johann Sebastian-Brandenburg Concerto No. 1 in F major, BWV 1046",
                "Bach, Johann Sebastian-Brandenburg Concerto No. 3 in G major, BWV 1048"), AppHost.rows(results(home)));

        // Position 1 is the first match, BWV 1046, and its intent is built into a real
        // WorkSearchActivity so that screen runs its own loading.
        WorkSearchActivity work = Robolectric.buildActivity(WorkSearchActivity.class, click(home, results(home), 1)).setup().get();
        ListView performances = work.findViewById(android.R.id.list);
        // The adapter is only set once the performances arrive, so the wait is on it being
        // non-null.
        AppHost.waitUntil("the work's performances", () -> performances.getAdapter() != null);
        // The separator joins composer and title with " - ", where the search row used a bare "-".
        assertEquals("Bach, Johann Sebastian - Brandenburg Concerto No. 1 in F major, BWV 1046", AppHost.text(work.findViewById(R.id.separator)));
        assertEquals(List.of("English Baroque Soloists | Ensemble | John Eliot Gardiner | Conductor | 4 tracks [19:50]",
                "Academy of St Martin in the Fields | Orchestra | Neville Marriner | Conductor | 4 tracks [20:50]"),
                AppHost.rows(performances));

        // Tapping the first performance starts NowPlayingActivity and puts its four recordings,
        // 111 to 114, in the queue in order.
        assertEquals(NowPlayingActivity.class.getName(), click(work, performances, 0).getComponent().getClassName());
        AppHost.waitUntil("the tracks in the queue", () -> AppHost.queue().equals(
                List.of(111L, 112L, 113L, 114L)));

        Fragment fragment = work.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The context item targets position 1, the second performance, and its tracks are appended
        // after the first four, so the queue grows to eight ids instead of being replaced.
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_queue, performances, 1));
        AppHost.waitUntil("the second performance queued", () -> AppHost.queue().equals(
                List.of(111L, 112L, 113L, 114L, 131L, 132L, 133L, 134L)));
        // An access token from the fake service is set before the playlist action, whose started
        // intent must carry 5002, the id of the row at position 1.
        PrivaZaApplication.getApplication().getUserManager().setAccessToken(service.issueToken("alice@example.com"));
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_playlist, performances, 1));
        assertEquals(5002L, shadowOf(work).getNextStartedActivity().getLongExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_ID, -1));
    }

    @Test
    public void eachKindReturnsItsOwnMatchesWhichOpenTheirScreens() {
        HomeActivity home = openSearch();
        // Each entry holds a spinner position, the rows a search for "ba" must list for it (header
        // first), and the activity its first match opens.
        Object[][] kinds = {
                {COMPOSER, List.of("Composers", "Bach, Johann Sebastian"), LibraryCategoryActivity.class},
                {PERFORMER, List.of("Performers", "English Baroque Soloists"), WorkDetailsActivity.class},
                {WORK, List.of("Work Title", "Bach, Johann Sebastian-Brandenburg Concerto No. 1 in F major, BWV 1046",
                        "Bach, Johann Sebastian-Brandenburg Concerto No. 3 in G major, BWV 1048",
                        "Bach, Johann Sebastian-Orchestral Suite No. 3 in D major, BWV 1068",
                        "Bach, Johann Sebastian-Goldberg Variations, BWV 988",
                        "Bach, Johann Sebastian-Mass in B minor, BWV 232"), WorkSearchActivity.class},
                {ALBUM, List.of("Album", "Bach: The Goldberg Variations-Masterworks Example"), AlbumDetailsActivity.class}};
        // One home and one search page serve every kind, so the full-list assertions also check
        // that switching kind replaces the earlier results rather than adding to them.
        for (Object[] kind : kinds) {
            search(home, (Integer) kind[0], "ba");
            assertEquals(kind[1], AppHost.rows(results(home)));
            // Position 1 is the first match after the header, and the started screen is compared
            // by class name.
            assertEquals(((Class<?>) kind[2]).getName(), click(home, results(home), 1).getComponent().getClassName());
        }
    }

    @Test
    public void aQueryWithNoMatchShowsAnEmptyList() {
        HomeActivity home = openSearch();
        search(home, COMPOSER, "mozart");
        // The "mozart" search first proves the list had rows; the next search must then clear all
        // of them, header included.
        assertEquals(List.of("Composers", "Mozart, Wolfgang Amadeus"), AppHost.rows(results(home)));
        search(home, COMPOSER, "no such composer");
        assertEquals(List.of(), AppHost.rows(results(home)));
    }

    @Test
    public void leavingAWorkBeforeItsPerformancesArriveIsQuiet() {
        HomeActivity home = openSearch();
        search(home, WORK, "brandenburg");
        // The screen runs its whole lifecycle down to destroy at once, so its performance request
        // is still outstanding after it is gone.
        Robolectric.buildActivity(WorkSearchActivity.class, click(home, results(home), 1)).create().start().resume()
                .pause().stop().destroy();
        // The request for work 300, the work behind the clicked row, proves the load really
        // started before the screen went away.
        AppHost.waitUntil("the performances asked for", () -> service.requests().contains("action=perf&work_id=300&mode=library"));
        // settle lets the late answer be delivered; the test passes as long as nothing throws when
        // it reaches the destroyed screen.
        AppHost.settle();
    }

    @Test
    public void aPerformerResultOpensThePerformersPerformances() {
        HomeActivity home = openSearch();
        search(home, PERFORMER, "gould");
        WorkDetailsActivity gould = Robolectric.buildActivity(WorkDetailsActivity.class, click(home, results(home), 1)).setup().get();
        ListView performances = gould.findViewById(android.R.id.list);
        // The adapter is read at once here, so it must exist after setup, and only its count waits
        // for the service.
        AppHost.waitUntil("the performer's performances", () -> performances.getAdapter().getCount() > 0);
        assertEquals(List.of("Bach, Johann Sebastian | Goldberg Variations, BWV 988 | Glenn Gould | Piano | 3 tracks, 06:10"),
                AppHost.rows(performances));
    }

    @Test
    public void aPerformanceSeenInAPerformersListShowsNoComposerInItsWorksList() {
        HomeActivity home = openSearch();
        search(home, PERFORMER, "monteverdi");
        WorkDetailsActivity choir = Robolectric.buildActivity(WorkDetailsActivity.class, click(home, results(home), 1)).setup().get();
        ListView choirs = choir.findViewById(android.R.id.list);
        // Both of the choir's performances are awaited, so the performer list has stored them
        // before the works screen is opened.
        AppHost.waitUntil("the performer's performances", () -> choirs.getAdapter().getCount() == 2);
        // The search runs again on the same home, whose search page is still alive behind the
        // performer screen.
        search(home, COMPOSER, "bach");
        LibraryCategoryActivity bach = Robolectric.buildActivity(LibraryCategoryActivity.class, click(home, results(home), 1)).setup().get();
        ListView categories = ((ListFragment) bach.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        // Bach's screen has three categories, and position 2 opens the Mass in B minor works list.
        AppHost.waitUntil("Bach's categories", () -> AppHost.rows(categories).size() == 3);

        WorkDetailsActivity mass = Robolectric.buildActivity(WorkDetailsActivity.class, click(bach, categories, 2)).setup().get();
        ListView performances = mass.findViewById(android.R.id.list);
        // the row as the performer's list stored it, before the service answers for the work
        AppHost.waitBeforeServices("the stored row", () -> performances.getAdapter().getCount() > 0);
        // Built with no view to reuse, this row shows the stored performer-list data, whose
        // composer name is still set.
        View row = performances.getAdapter().getView(0, null, performances);
        assertEquals("Bach, Johann Sebastian | Mass in B minor, BWV 232 | Monteverdi Choir | Choir | John Eliot Gardiner | Conductor | 2 tracks, 12:00",
                AppHost.text(row));
        // The wait ends once the work's own answer has replaced item 0 with a performance that has
        // no composer name.
        AppHost.waitUntil("the work's performances", () -> ((PerformanceJson) performances.getAdapter().getItem(0)).getComposerName() == null);
        // The earlier row is passed back as the view to reuse, checking that a recycled row drops
        // the composer part and does not keep its old text.
        assertEquals("Monteverdi Choir | Choir | John Eliot Gardiner | Conductor | 2 tracks, 12:00",
                AppHost.text(performances.getAdapter().getView(0, row, performances)));
    }

    /** Home on the Library's Search page, as the drawer's Search entry opens it. */
    private static HomeActivity openSearch() {
        // The extras pick section 0 and its page 1; settle then lets the pager attach that page
        // before searchPage looks for it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(DrawerFragment.TARGET_EXTRA, 0).putExtra(DrawerFragment.SUBSCREEN_EXTRA, 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppHost.settle();
        return home;
    }

    private static LibrarySearchFragment searchPage(HomeActivity home) {
        // The search page lives in LibraryFragment's child fragment manager, not the activity's,
        // so it is looked for among those children.
        LibraryFragment library = (LibraryFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : library.getChildFragmentManager().getFragments()) {
            if (page instanceof LibrarySearchFragment) {
                return (LibrarySearchFragment) page;
            }
        }
        // Reached when the pager has not yet created the search page.
        throw new AssertionError("no search page");
    }

    /** Chooses the kind, types the query and presses enter, as the user does. */
    private static void search(HomeActivity home, int kind, String query) {
        View page = searchPage(home).getView();
        ((Spinner) page.findViewById(R.id.search_select)).setSelection(kind);
        // settle lets the spinner's selection callback run before the query is typed, so the
        // search uses the new kind.
        AppHost.settle();
        EditText field = page.findViewById(R.id.search_field);
        field.setText(query);
        // The query is sent through the field's enter key event rather than through a button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The search counts as finished once the page's buffering indicator is GONE.
        AppHost.waitUntil("the search", () -> page.findViewById(R.id.buffering_indicator).getVisibility() == View.GONE);
    }

    private static ListView results(HomeActivity home) {
        return searchPage(home).getListView();
    }

    private static Intent click(Activity activity, ListView list, int position) {
        // The click builds a new row view and passes the adapter's id for that position, as a real
        // tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppHost.settle();
        // This is null when the click started no activity; Robolectric also removes the intent it
        // returns, so the next call sees only later starts.
        return shadowOf(activity).getNextStartedActivity();
    }
}
