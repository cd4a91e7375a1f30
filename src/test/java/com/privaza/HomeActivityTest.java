/*
 * Checks the first screen the launcher shows, reading state through fragment managers and adapters
 * rather than by what is drawn. composers reads the Greats from the cursor behind each
 * ComposerListFragment's adapter, and LibraryBrowseTest uses it as well; drawerEntries reads the
 * drawer rows the same way. The second test runs only the main looper while the first load is
 * pending, turns the screen, and only then lets AppHost run the started services.
 */
package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.privaza.fragments.ComposerListFragment;
import com.privaza.fragments.LibraryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The start job: the launcher opens on the Library with the Greats filled from the service. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void startShowsToolbarDrawerAndTheGreatsFromTheService() {
        // setup brings the activity to resumed, but the Greats arrive later, so the test waits for
        // the list before the assertions.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        LibraryFragment library = (LibraryFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = library.getView().findViewById(R.id.pager);
        AppHost.waitUntil("the Greats list", () -> composers(home).size() > 0);

        assertNotNull(home.findViewById(R.id.toolbar));
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_player) != null);
        assertEquals(home.getString(R.string.app_name), ((TextView) home.findViewById(R.id.toolbarTv)).getText().toString());
        List<String> entries = drawerEntries(home);
        // containsAll rather than equals, so extra drawer entries do not fail the test; the
        // failure message lists the entries found.
        assertTrue(entries.toString(), entries.containsAll(List.of("Library", "The Greats", "Search", "Must Know", "Playlists", "Radio")));
        // Two pages, with the Greats first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(home.getString(R.string.the_greats), pager.getAdapter().getPageTitle(0));
        assertEquals(List.of("Bach", "Beethoven", "Mozart"), composers(home));
        // Prints what was seen, so a passing run still records the home screen in the test output.
        System.out.println("Home screen: title " + ((TextView) home.findViewById(R.id.toolbarTv)).getText()
                + ", drawer " + entries + ", pages [" + pager.getAdapter().getPageTitle(0) + ", "
                + pager.getAdapter().getPageTitle(1) + "], the Greats " + composers(home));
    }

    @Test
    public void turningTheScreenDuringTheFirstLoadShowsTheProgressThenTheGreats() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // waitBeforeServices does not run the started services itself, so the load stays pending
        // and the progress stays up across the turn.
        AppHost.waitBeforeServices("the progress", () -> progressShown(controller.get()));
        // recreate stands for turning the screen: a new HomeActivity replaces the old one, so
        // controller.get() is read again after it.
        controller.recreate();
        HomeActivity home = controller.get();
        // The new activity must hide the pager and show the progress while the load from before
        // the turn is still pending.
        AppHost.waitBeforeServices("the pages hidden", () -> home.findViewById(R.id.pager).getVisibility() == View.GONE);
        assertTrue(progressShown(home));
        // waitUntil runs the started services, after which the Greats must reach the new activity.
        AppHost.waitUntil("the Greats list", () -> composers(home).size() > 0);
        assertEquals(List.of("Bach", "Beethoven", "Mozart"), composers(home));
    }

    /**
     * False when the progress view is missing or it or any ancestor is not visible, since isShown
     * checks the whole chain.
     */
    private static boolean progressShown(HomeActivity home) {
        View progress = home.findViewById(R.id.loading_progress);
        return progress != null && progress.isShown();
    }

    /**
     * Collects the text1 label of each drawer row; rows without one are skipped.
     */
    static List<String> drawerEntries(BaseActivity activity) {
        ListView list = activity.findViewById(R.id.content);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text1);
            if (text != null) {
                entries.add(text.getText().toString());
            }
        }
        return entries;
    }

    /**
     * Each adapter item is a Cursor at that row, and last_name is read from it. Pages whose view
     * is not created add nothing, so the list stays empty until the Greats are loaded.
     */
    static List<String> composers(HomeActivity home) {
        LibraryFragment library = (LibraryFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<String> names = new ArrayList<>();
        for (androidx.fragment.app.Fragment page : library.getChildFragmentManager().getFragments()) {
            if (page instanceof ComposerListFragment && page.getView() != null) {
                ListAdapter adapter = ((ComposerListFragment) page).getListView().getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    names.add(((android.database.Cursor) adapter.getItem(i)).getString(
                            ((android.database.Cursor) adapter.getItem(i)).getColumnIndex("last_name")));
                }
            }
        }
        return names;
    }
}
