/*
 * Lets the user pick a period and a genre from two spinners filled from the content provider, then
 * opens MustHaveActivity with both choices as search criteria. One loader feeds each spinner. Each
 * loader shows the progress bar when it is created, and the bar is hidden once both adapters hold
 * a cursor. An empty result asks the application's service helper to refresh the data. Views are
 * bound in onViewCreated, which runs before onActivityCreated attaches adapters to the spinners.
 */
package com.privaza.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.PrivaZaApplication;
import com.privaza.MustHaveActivity;
import com.privaza.R;
import com.privaza.extras.SearchCriteria;
import com.privaza.schema.CAProvider;

public class MustKnowPeriodGenreFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "MustKnowPeriodGenreFragment";
    /**
     * Loader ids; onCreateLoader uses them to pick the provider path, and the load callbacks use
     * them to pick the adapter.
     */
    private static final int LOADER_PERIODS = 0;
    private static final int LOADER_GENRES = 1;

    private SimpleCursorAdapter periodsAdapter;
    private SimpleCursorAdapter genresAdapter;
    private ProgressBar bufferingBar;
    private Spinner periodsSpinner;
    private Spinner genresSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_must_know_genre, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupViews runs first so the view fields are set before onActivityCreated uses the
        // spinners.
        super.onViewCreated(setupViews(view), savedInstanceState);
    }

    private View setupViews(View view) {
        bufferingBar = view.findViewById(R.id.buffering_indicator);
        periodsSpinner = view.findViewById(R.id.period_select);
        genresSpinner = view.findViewById(R.id.genre_select);
        view.findViewById(R.id.must_have_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor and shows the "title" column in text1; as a
        // CursorAdapter it reads row ids from the cursor's _id column, which getSelectedItemId
        // returns.
        periodsAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        periodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodsSpinner.setAdapter(periodsAdapter);

        genresAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        genresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genresSpinner.setAdapter(genresAdapter);

        // initLoader reuses a loader that already exists under the same id, so its last cursor is
        // delivered again instead of querying anew.
        getLoaderManager().initLoader(LOADER_PERIODS, new Bundle(), this);
        getLoaderManager().initLoader(LOADER_GENRES, new Bundle(), this);
    }

    protected void startSearch() {
        final Intent intent = new Intent(getActivity(), MustHaveActivity.class);
        // With no rows, getSelectedItemId returns AdapterView.INVALID_ROW_ID, so an empty spinner
        // passes Long.MIN_VALUE rather than a real id.
        intent.putExtra(SearchCriteria.EXTRA_SEARCH_CRITERIA, new SearchCriteria(
                genresSpinner.getSelectedItemId(),
                periodsSpinner.getSelectedItemId(),
                -1L
        ));
        startActivity(intent);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs once per new loader, so the bar appears again if either loader is recreated.
        showBuffering();
        Uri uri = null;
        switch (id) {
            case LOADER_PERIODS:
                uri = CAProvider.getContentUri("period");
                break;
            case LOADER_GENRES:
                uri = CAProvider.getContentUri("genre");
                break;
        }

        // The null arguments ask for every column and row in the provider's default order; an
        // unknown id leaves the uri null.
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // hide only once the other loader has delivered too
        if ((loader.getId() == LOADER_PERIODS ? genresAdapter : periodsAdapter).getCursor() != null) {
            hideBuffering();
        }
        // Nothing cached yet: ask the service to fetch the data
        if (data.getCount() == 0) {
            // Fires on every empty delivery; this cursor is still handed to its adapter below.
            PrivaZaApplication.getApplication().getServiceHelper().refreshMustHaveData();
        }

        switch (loader.getId()) {
            case LOADER_PERIODS:
                // changeCursor also closes the cursor the adapter held before.
                periodsAdapter.changeCursor(data);
                break;
            case LOADER_GENRES:
                genresAdapter.changeCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is about to become invalid, so the adapter drops it before it can be read
        // again.
        hideBuffering();
        switch (loader.getId()) {
            case LOADER_PERIODS:
                periodsAdapter.changeCursor(null);
                break;
            case LOADER_GENRES:
                genresAdapter.changeCursor(null);
                break;
        }
    }

    private void showBuffering() {
        bufferingBar.setVisibility(View.VISIBLE);
    }

    private void hideBuffering() {
        bufferingBar.setVisibility(View.GONE);
    }
}
