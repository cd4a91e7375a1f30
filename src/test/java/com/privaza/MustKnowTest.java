/*
 * Tests the Must Know section, its by-composer page and its by-period-and-genre page, both leading
 * to MustHaveActivity's list of works, against a local MusicService that AppHost starts for each
 * test. openMustKnow builds HomeActivity on a chosen page, and page returns that page from the
 * Must Know fragment's children only once its view exists. The list and spinner helpers read from
 * that page, while search and works build the started MustHaveActivity and wait for an expected
 * count. Requests recorded by the service are filtered to count full loads and stream fetches. The
 * QueryCompleteOnHandler shadow, set for the whole class in @Config, makes AsyncQueryHandler
 * deliver its results later through its Handler.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privaza.fragments.ComposerListFragment;
import com.privaza.fragments.DrawerFragment;
import com.privaza.fragments.MustHaveResultsFragment;
import com.privaza.fragments.MustKnowPeriodGenreFragment;
import com.privaza.schema.CAProvider;
import com.privaza.service.ServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Job 6, Must Know: by composer or by period and genre -> MustHaveActivity -> queue a work's performance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MustKnowTest.QueryCompleteOnHandler.class)
public class MustKnowTest {

    /**
     * Expected as the first work both on Bach's page and in the unfiltered list.
     */
    private static final String BWV_1046 = "Brandenburg Concerto No. 1 in F major, BWV 1046";

    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
        // getAdded is reached statically and so outlives one test; a performance left marked as
        // added would make the first click report it as already queued.
        MustHaveResultsFragment.getAdded().clear();
    }

    @Test
    public void byComposerListsTheComposersWorksAndQueuesAWorkOnce() {
        HomeActivity home = openMustKnow(0);
        // The null check comes first because the page's view may not exist yet; four composers are
        // expected.
        AppHost.waitUntil("the Must Know composers", () -> composers(home) != null && composers(home).getCount() == 4);
        click(composers(home), 0);
        MustHaveActivity results = Robolectric.buildActivity(MustHaveActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Bach's page must list three works before anything is read.
        ListView works = works(results, 3);
        assertEquals("Bach, Johann Sebastian",
                ((TextView) results.findViewById(R.id.composer_info).findViewById(R.id.composer_name)).getText().toString());
        assertEquals(List.of(BWV_1046, "Goldberg Variations, BWV 988", "Mass in B minor, BWV 232"), rows(works));

        click(works, 0);
        // After the click, row 0 is rebuilt from the adapter until it shows the added flag, which
        // means the queueing has finished.
        AppHost.waitUntil("the work marked added", () -> works.getAdapter().getView(0, null, works)
                .findViewById(R.id.performance_added_flag).getVisibility() == View.VISIBLE);
        // A second tap on the same work must not queue it again and shows a toast instead.
        click(works, 0);
        assertEquals("This performance is already in your queue.", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        // Exactly one stream request, the one for the first tap, proves the repeated tap made no
        // load.
        assertEquals(List.of("action=get_stream&performance_id=5000&sp=5"), streamRequests());
    }

    @Test
    public void periodAndGenreTogetherFilterTheWorksAndAllForBothListsEveryWork() {
        HomeActivity home = openPeriodsAndGenres();
        // select matches spinner rows by their title column; the two filters together narrow the
        // works to two.
        select(spinner(home, R.id.period_select), "Classical");
        select(spinner(home, R.id.genre_select), "Orchestral");
        // In the filtered list the composer is visible, so rows read "work / composer".
        assertEquals(List.of("Symphony No. 40 in G minor, K. 550 / Mozart, Wolfgang Amadeus",
                "Symphony No. 5 in C minor, Op. 67 / Beethoven, Ludwig van"), rows(search(home, 2)));

        select(spinner(home, R.id.period_select), "All");
        select(spinner(home, R.id.genre_select), "All");
        // With both filters on All, the wait is for all eight works; only the first and the last
        // are compared.
        List<String> all = rows(search(home, 8));
        assertEquals(BWV_1046 + " / Bach, Johann Sebastian", all.get(0));
        assertEquals("Symphony No. 9 in E minor, Op. 95 (From the New World) / Dvořák, Antonín", all.get(7));
    }

    @Test
    public void theWorksKeepTheirPlaceWhenTheAppComesBack() {
        HomeActivity home = openPeriodsAndGenres();
        select(spinner(home, R.id.period_select), "All");
        select(spinner(home, R.id.genre_select), "All");
        // The search button is clicked here rather than through search(), so the test keeps the
        // ActivityController and can drive its lifecycle.
        home.findViewById(R.id.must_have_search).performClick();
        ActivityController<MustHaveActivity> results = Robolectric.buildActivity(MustHaveActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView works = works(results.get(), 8);
        // Selecting row 6 scrolls the list, and first > 0 proves it really moved before the app
        // leaves and comes back.
        works.setSelection(6);
        AppHost.settle();
        int first = works.getFirstVisiblePosition();
        assertTrue(first > 0);

        // The activity goes to the background and returns without being rebuilt, so the same
        // ListView is checked afterwards for its count and its first visible row.
        results.pause().stop().restart().resume();
        AppHost.settle();
        assertEquals(8, works.getCount());
        assertEquals(first, works.getFirstVisiblePosition());
    }

    /** Home on Must Know's By period/genre page, its two spinners filled. */
    private static HomeActivity openPeriodsAndGenres() {
        HomeActivity home = openMustKnow(1);
        // Both spinners must hold their loaded rows, four periods and five genres, before a title
        // can be selected.
        AppHost.waitUntil("the periods and genres", () -> spinner(home, R.id.period_select) != null
                && spinner(home, R.id.period_select).getCount() == 4 && spinner(home, R.id.genre_select).getCount() == 5);
        return home;
    }

    @Test
    public void aRepeatedLoadAnswered304KeepsTheData() {
        HomeActivity home = openMustKnow(0);
        AppHost.waitUntil("the Must Know composers", () -> composers(home) != null && composers(home).getCount() == 4);
        // settle lets any work that follows the first load finish before the loads are counted.
        AppHost.settle();
        // The load count so far; the refresh must add exactly one more.
        long loads = mustKnowLoads();
        ServiceHelper serviceHelper = PrivaZaApplication.getApplication().getServiceHelper();
        // refreshMustHaveData returns a request id, which isPending checks later.
        int repeated = serviceHelper.refreshMustHaveData();
        AppHost.waitUntil("the repeated load", () -> mustKnowLoads() == loads + 1);
        AppHost.settle();

        // The id is still pending, so that request was never marked as done.
        assertTrue("a 304 gives no result", serviceHelper.isPending(repeated));
        // The provider still holds all eight works, so the repeated load left the stored data in
        // place; try-with-resources closes the cursor.
        try (Cursor works = home.getContentResolver().query(CAProvider.getContentUri("work_And_Composer"),
                null, null, null, null)) {
            assertEquals(8, works.getCount());
        }
    }

    private static HomeActivity openMustKnow(int page) {
        // TARGET_EXTRA 1 selects Must Know, and the page argument is 0 for composers or 1 for
        // period and genre.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(DrawerFragment.TARGET_EXTRA, 1).putExtra(DrawerFragment.SUBSCREEN_EXTRA, page);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static Fragment page(HomeActivity home, Class<? extends Fragment> type) {
        Fragment mustKnow = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : mustKnow.getChildFragmentManager().getFragments()) {
            // A page without a view is skipped, so callers get null until the pager has built it,
            // which is why the wait conditions test for null first.
            if (type.isInstance(page) && page.getView() != null) {
                return page;
            }
        }
        return null;
    }

    private static ListView composers(HomeActivity home) {
        Fragment page = page(home, ComposerListFragment.class);
        return page == null ? null : ((ComposerListFragment) page).getListView();
    }

    private static Spinner spinner(HomeActivity home, int spinnerId) {
        Fragment page = page(home, MustKnowPeriodGenreFragment.class);
        return page == null ? null : page.getView().findViewById(spinnerId);
    }

    private static void select(Spinner spinner, String title) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Spinner items are cursor rows, so the title is read by its column name; a title that
            // is not found leaves the selection as it was.
            Cursor row = (Cursor) spinner.getItemAtPosition(i);
            if (title.equals(row.getString(row.getColumnIndex("title")))) {
                spinner.setSelection(i);
            }
        }
    }

    private static ListView search(HomeActivity home, int expected) {
        home.findViewById(R.id.must_have_search).performClick();
        // Builds the MustHaveActivity the search click started and returns its list once it holds
        // the expected number of works.
        return works(Robolectric.buildActivity(MustHaveActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get(), expected);
    }

    private static ListView works(MustHaveActivity results, int expected) {
        ListView works = results.findViewById(android.R.id.list);
        // Both the adapter and the count are awaited, and the count also goes into the wait's
        // label, such as "2 works".
        AppHost.waitUntil(expected + " works", () -> works.getAdapter() != null && works.getCount() == expected);
        return works;
    }

    private static void click(ListView list, int position) {
        // Unlike the library test's click, this neither settles nor returns an intent; callers
        // read the started activity themselves.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static List<String> rows(ListView works) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < works.getCount(); i++) {
            View row = works.getAdapter().getView(i, null, works);
            TextView composer = row.findViewById(R.id.composer_name);
            // The composer is added after " / " only when its view is visible; on a single
            // composer's page it is hidden, so only titles appear.
            rows.add(((TextView) row.findViewById(R.id.work_name)).getText()
                    + (composer.getVisibility() == View.VISIBLE ? " / " + composer.getText() : ""));
        }
        return rows;
    }

    private long mustKnowLoads() {
        // Matches the single action string that loads genres, periods, creators and works
        // together.
        return service.requests().stream().filter(r -> r.startsWith("action=genres,periods,creators,works")).count();
    }

    private List<String> streamRequests() {
        List<String> requests = new ArrayList<>(service.requests());
        // The filtering runs on a copy, leaving the list that service.requests() returned
        // unchanged.
        requests.removeIf(r -> !r.startsWith("action=get_stream"));
        return requests;
    }

    /**
     * Delivers an AsyncQueryHandler's result through its Handler, as the device does (Robolectric's own
     * shadow calls onQueryComplete inside startQuery).
     */
    @Implements(AsyncQueryHandler.class)
    public static class QueryCompleteOnHandler extends ShadowAsyncQueryHandler {

        /**
         * The handler being shadowed; its own Handler is used to post the result.
         */
        @RealObject
        private AsyncQueryHandler handler;

        @Implementation
        @Override
        protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String orderBy) {
            // The query itself runs at once through the app's content resolver; only the
            // completion is delayed.
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, projection, selection, selectionArgs, orderBy);
            // onQueryComplete is protected, so it is called by reflection with exact parameter
            // types, and posting makes it run on a later looper pass, after startQuery has
            // returned, with the token and cookie unchanged.
            handler.post(() -> ReflectionHelpers.callInstanceMethod(handler, "onQueryComplete",
                    ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
                    ClassParameter.from(Cursor.class, cursor)));
        }
    }
}
