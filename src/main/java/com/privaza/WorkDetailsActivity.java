/*
 * Lists the performances of either a work or a performer in WorkDetailFragment, depending on which
 * factory started the activity. forWork puts a work id in the intent, and forPerformer puts a
 * parcelable performer. onCreate copies both into the fragment arguments, so the fragment sees -1
 * or null for whichever one was not given.
 */
package com.privaza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privaza.fragments.WorkDetailFragment;
import com.privaza.service.dto.PerformerJson;

/**
 * Performances of a work, or of a performer.
 */
public class WorkDetailsActivity extends BaseActivity {

    private static final String EXTRA_WORK_ID = PrivaZaApplication.PACKAGE.concat(".EXTRA_WORK_ID");
    private static final String EXTRA_PERFORMER = PrivaZaApplication.PACKAGE.concat(".EXTRA_PERFORMER");

    public static void forWork(Context context, long workId) {
        context.startActivity(new Intent(context, WorkDetailsActivity.class)
                .putExtra(EXTRA_WORK_ID, workId));
    }

    public static void forPerformer(Context context, PerformerJson performer) {
        context.startActivity(new Intent(context, WorkDetailsActivity.class)
                .putExtra(EXTRA_PERFORMER, performer));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_generic);

        initDrawer();
        toolbarTv.setText(R.string.app_name);
        // On recreation the restored fragment keeps its arguments, so it is created only on a
        // fresh start.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong(WorkDetailFragment.ARG_WORK_ID, getIntent().getLongExtra(EXTRA_WORK_ID, -1));
            // getParcelableExtra returns null when the activity was started through forWork.
            args.putParcelable(WorkDetailFragment.ARG_PERFORMER, getIntent().getParcelableExtra(EXTRA_PERFORMER));
            WorkDetailFragment fragment = new WorkDetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
