/*
 * Shows MustHaveResultsFragment inside the common drawer layout. startSearch puts a SearchCriteria
 * into the launching intent that holds the composer id, with -1 in its first two fields.
 */
package com.privaza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privaza.extras.SearchCriteria;
import com.privaza.fragments.MustHaveResultsFragment;

/**
 * Must Know results for the SearchCriteria in its intent.
 */
public class MustHaveActivity extends BaseActivity {

    public static void startSearch(Context context, long composerId) {
        context.startActivity(new Intent(context, MustHaveActivity.class)
                .putExtra(SearchCriteria.EXTRA_SEARCH_CRITERIA, new SearchCriteria(-1, -1, composerId)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_generic);

        initDrawer();
        toolbarTv.setText(R.string.app_name);
        if (savedInstanceState == null) {
            // The fragment gets no arguments here; the criteria stay in this activity's intent.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new MustHaveResultsFragment()).commit();
        }
    }
}
