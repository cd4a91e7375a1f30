package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privaza.fragments.SubscribeDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The subscribe prompt: adding an album's performance to a playlist while signed out. */
@RunWith(RobolectricTestRunner.class)
public class SubscribePromptTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void addingToAPlaylistSignedOutShowsThePromptUntilClosed() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlbumDetailsActivity.viewAlbum(home, 1);
        AlbumDetailsActivity album = Robolectric.buildActivity(AlbumDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = album.findViewById(android.R.id.list);
        AppHost.waitUntil("the album's performances", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);

        Fragment fragment = album.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.onContextItemSelected(AppHost.contextItem(R.id.menu_item_add_to_playlist, rows, 0));
        AppHost.settle();
        SubscribeDialogFragment prompt = (SubscribeDialogFragment) album.getSupportFragmentManager().findFragmentByTag("subscr_dialog");
        assertTrue(prompt.getDialog().isShowing());
        assertEquals(album.getString(R.string.subscription_required),
                ((TextView) prompt.getDialog().findViewById(R.id.subscribe_text)).getText().toString());
        assertNull(shadowOf(album).getNextStartedActivity());

        prompt.getDialog().findViewById(R.id.button_close).performClick();
        AppHost.settle();
        assertNull(album.getSupportFragmentManager().findFragmentByTag("subscr_dialog"));
    }
}
