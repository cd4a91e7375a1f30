/*
 * Hosts one top-level section chosen from the intent that started the activity or was re-delivered
 * to it. showSection maps TARGET_EXTRA to a fragment, hands it SUBSCREEN_EXTRA as an argument and
 * swaps it into content_frame. onCreate does this only on a fresh start, while onNewIntent does it
 * for every new intent.
 */
package com.privaza;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.privaza.fragments.DrawerFragment;
import com.privaza.fragments.FavoriteFragment;
import com.privaza.fragments.LibraryFragment;
import com.privaza.fragments.LoadingAwareFragment;
import com.privaza.fragments.MustKnowFragment;
import com.privaza.fragments.PlaylistsFragment;
import com.privaza.fragments.RadioFragment;

/**
 * The launcher: shows the section the drawer asks for (TARGET_EXTRA) on its page (SUBSCREEN_EXTRA).
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_generic);

        initDrawer();
        toolbarTv.setText(R.string.app_name);
        // After recreation the fragment manager restores the shown fragment itself, so building
        // one here would put a second copy over it.
        if (savedInstanceState == null) {
            showSection(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it rather than the launching
        // one.
        setIntent(intent);
        showSection(intent);
    }

    private void showSection(Intent intent) {
        Fragment fragment;
        // A missing extra reads as 0, which, like any value outside 1 to 4, falls to the library
        // section.
        switch (intent.getIntExtra(DrawerFragment.TARGET_EXTRA, 0)) {
            case 1:
                fragment = new MustKnowFragment();
                break;
            case 2:
                fragment = new PlaylistsFragment();
                break;
            case 3:
                fragment = new FavoriteFragment();
                break;
            case 4:
                fragment = new RadioFragment();
                break;
            default:
                fragment = new LibraryFragment();
                break;
        }
        Bundle args = new Bundle();
        // Passes -1 when the intent names no page.
        args.putInt(LoadingAwareFragment.SUBSCREEN_ARG, intent.getIntExtra(DrawerFragment.SUBSCREEN_EXTRA, -1));
        fragment.setArguments(args);
        // replace, not add, so a section chosen through onNewIntent takes the place of the
        // previous one instead of stacking over it.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
