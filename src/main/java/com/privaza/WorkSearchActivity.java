/*
 * Shows WorkSearchFragment for a work id and a heading taken from the launching intent under the
 * plain keys "workId" and "heading". A missing id arrives as -1 and a missing heading as null.
 */
package com.privaza;

import android.os.Bundle;

import com.privaza.fragments.WorkSearchFragment;

/**
 * Performances of a work found by the library search.
 */
public class WorkSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_generic);

        initDrawer();
        toolbarTv.setText(R.string.app_name);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong(WorkSearchFragment.ARG_WORK_ID, getIntent().getLongExtra("workId", -1));
            // The heading uses a literal argument key rather than a constant of the fragment.
            args.putString("heading", getIntent().getStringExtra("heading"));
            WorkSearchFragment fragment = new WorkSearchFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
