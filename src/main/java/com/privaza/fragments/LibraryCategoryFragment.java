/*
 * Lists library works for one composer or one category and routes taps to the hosting activity.
 * onActivityCreated reads a composer id and a category id from the arguments, asks the service
 * helper for works for that pair, and starts a CursorLoader on "library_work" whose filter depends
 * on which id is set. Rows are sorted by ord and shown as single TextViews with alternating
 * backgrounds. A row of type "c" opens nested categories through Callbacks.showCategories; any
 * other row opens the work detail.
 */
package com.privaza.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.utils.HandyUtils;

public class LibraryCategoryFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String ARG_CATEGORY_ID = "arg_category_id";
    public static final String ARG_COMPOSER_ID = "arg_composer_id";

    /**
     * -1 marks an id as unset, and onCreateLoader chooses its filter from that. The -1 defaults
     * apply only when arguments exist; without arguments both ids stay 0.
     */
    private long categoryId;
    private long composerId;
    private CategoryListCursorAdapter cursorAdapter;
    private Callbacks callbacks;
    private ProgressBar buffering_indicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buffering_indicator = (ProgressBar) view.findViewById(R.id.buffering_indicator);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement Callbacks, or this cast throws ClassCastException.
        callbacks = (Callbacks)getActivity();

        Bundle args = getArguments();
        if (args != null) {
            composerId = args.getLong(ARG_COMPOSER_ID, -1);
            categoryId = args.getLong(ARG_CATEGORY_ID, -1);
        }

        setListAdapter(cursorAdapter = new CategoryListCursorAdapter(getActivity()));
        // The service request uses the ids just read; the list itself is filled from the provider
        // by the loader started next.
        PrivaZaApplication.getApplication().getServiceHelper().getWorks(composerId, categoryId);
        getLoaderManager().initLoader(0, null, this);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long clickedItemId) {
                // The item at a position is the cursor moved to that row, so its type and name
                // columns can be read directly. clickedItemId is the row's _id, supplied by
                // CursorAdapter.
                Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String title = cursor.getString(cursor.getColumnIndex("name"));
                // "c".equals tolerates a null type, so such a row opens as a work.
                if ("c".equals(type)) {
                    callbacks.showCategories(clickedItemId, composerId, title);
                } else {
                    callbacks.openWorkDetail(clickedItemId, title);
                }
            }
        });




    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The indicator comes up when a loader is created, and the adapter's newView hides it once
        // a row view is inflated.
        if (buffering_indicator != null)
            buffering_indicator.setVisibility(View.VISIBLE);
        String selection;
        String[] selectionArgs;
        // A category id takes precedence and selects its child rows by parent_id. Otherwise a
        // composer id selects that composer's top-level rows, where parent_id is null. With both
        // ids at -1 all rows load. For example, composerId 5 with categoryId -1 yields
        // "composer_id = ? AND parent_id is null" with that composer id as the argument.
        if (categoryId != -1) {
            selectionArgs = HandyUtils.longsAsStringArray(categoryId);
            selection = "parent_id = ?";
        } else if (composerId != -1) {
            selectionArgs = HandyUtils.longsAsStringArray(composerId);
            selection = "composer_id = ? AND parent_id is null";
        } else {
            selection = null;
            selectionArgs = null;
        }
        return new CursorLoader(getActivity(), CAProvider.getContentUri("library_work"), null, selection, selectionArgs, "ord");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursorAdapter.swapCursor(null);
    }

    /**
     * Both ids are always stored, so callers pass -1 for whichever one should not filter.
     */
    public static LibraryCategoryFragment newInstance(long composerId, long categoryId) {
        Bundle args = new Bundle();
        args.putLong(ARG_CATEGORY_ID, categoryId);
        args.putLong(ARG_COMPOSER_ID, composerId);
        LibraryCategoryFragment fragment = new LibraryCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host activity and cast in onActivityCreated. showCategories receives the
     * clicked row's id as categoryId together with the current composer id.
     */
    public static interface Callbacks {
        public void showCategories(long categoryId, long composerId, String categoryName);

        public void openWorkDetail(long workId, String workName);
    }

    private class CategoryListCursorAdapter extends CursorAdapter {

        public CategoryListCursorAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view;
            tv.setText(cursor.getString(cursor.getColumnIndex("name")));

            // The padding is saved first because setBackgroundResource can replace it with the
            // drawable's own padding; it is restored after the background changes.
            int paddingLeft = tv.getPaddingLeft();
            int paddingRight = tv.getPaddingRight();
            int paddingTop = tv.getPaddingTop();
            int paddingBottom = tv.getPaddingBottom();

            if (cursor.getPosition() % 2 == 0) {
                tv.setBackgroundResource(R.drawable.list_selector_holo_light);
            } else {
                tv.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
            }
            tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Hides the loading indicator when a row view is inflated, which happens only once the
            // loaded cursor has rows.
            if (buffering_indicator != null)
                buffering_indicator.setVisibility(View.GONE);
            return LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
        }
    }

}
