/*
 * Shows one composer: a bio fragment in bio_frame and a category list in content_frame, both keyed
 * by the composer id from the launch intent. The category fragment calls back through Callbacks.
 * showCategories pushes a deeper list onto the back stack, and openWorkDetail leaves for
 * WorkDetailsActivity. Start it through showComposerCategories so that both extras are set.
 */
package com.privaza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privaza.fragments.ComposerBioFragment;
import com.privaza.fragments.LibraryCategoryFragment;

/**
 * A composer's header above its categories; categories open sub-categories, works open their performances.
 */
public class LibraryCategoryActivity extends BaseActivity implements LibraryCategoryFragment.Callbacks {

    private static final String EXTRA_COMPOSER_ID = PrivaZaApplication.PACKAGE.concat(".EXTRA_COMPOSER_ID");
    private static final String EXTRA_TITLE = PrivaZaApplication.PACKAGE.concat(".EXTRA_TITLE");
    private long composerId;

    public static void showComposerCategories(Context context, long composerId, String title) {
        context.startActivity(new Intent(context, LibraryCategoryActivity.class)
                .putExtra(EXTRA_COMPOSER_ID, composerId)
                .putExtra(EXTRA_TITLE, title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library_category);
        // This is -1 when the intent was not built by showComposerCategories.
        composerId = getIntent().getLongExtra(EXTRA_COMPOSER_ID, -1);

        initDrawer();
        title = getIntent().getStringExtra(EXTRA_TITLE);
        toolbarTv.setText(title);
        // On recreation the fragment manager restores both fragments and any back-stack levels, so
        // they are added only on a fresh start.
        if (savedInstanceState == null) {
            // The top level gets -1 as its category id, while deeper levels get the id the user
            // picked.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bio_frame, ComposerBioFragment.newInstance(composerId))
                    .add(R.id.content_frame, LibraryCategoryFragment.newInstance(composerId, -1))
                    .commit();
        }
    }

    @Override
    public void showCategories(long categoryId, long composerId, String categoryName) {
        // Added to the back stack so that Back returns to the previous category level rather than
        // closing the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, LibraryCategoryFragment.newInstance(composerId, categoryId))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openWorkDetail(long workId, String workName) {
        WorkDetailsActivity.forWork(this, workId);
    }
}
