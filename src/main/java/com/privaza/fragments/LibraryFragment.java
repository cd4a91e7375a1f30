/*
 * Hosts a two-tab library pager, with the greats composer list and a search page, and manages
 * loading of the library data. loadLibraryIfRequired checks off the main thread whether the
 * library is stored, shows or hides the progress state from the result, and asks the service
 * helper to load the library data once per session. A successful LibraryComposersCommand ends the
 * progress state, and a failure while loading switches to retry mode. A retry clears the session
 * flag so the load runs again.
 */
package com.privaza.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.LibraryComposersCommand;

/**
 * Library access, displays the main tabs: Greats, and Search
 * <p/>
 */

public class LibraryFragment extends LoadingAwareFragment {

    private SectionsPagerAdapter mSectionsPagerAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new adapter is built on each activity creation, even though the instance is retained.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);

        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin));
        viewPager.setPageMarginDrawable(R.drawable.pager_separator);

        tryOpenSubpage();
    }

    @Override
    protected void loadLibraryIfRequired() {

        // isLibraryLoaded runs on a background thread, and its result is handled on the main
        // thread in onPostExecute, where the progress views are touched.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return PrivaZaApplication.getApplication().getConfigManager().isLibraryLoaded();
            }

            @Override
            protected void onPostExecute(Boolean isLoaded) {
                if (!isLoaded) {
                    showProgressState();
                } else {
                    hideProgressState(false);

                }
                // The session flag limits the load request to once per session. It is set right
                // after the request, before any result arrives, and in this class only
                // retryFailedOperation clears it.
                if (!PrivaZaApplication.getApplication().isLoadedLibraryInSession()) {
                    PrivaZaApplication.getApplication().getServiceHelper().loadLibraryData();
                    PrivaZaApplication.getApplication().setLoadedLibraryInSession(true);
                }

            }

        };
        asyncTask.execute();

    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Index 0 is the greats list and 1 is the search page. The titles in getPageTitle and the
         * count of 2 must match, and any other index yields null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return ComposerListFragment.newGreatsFragment();
                case 1:
                    return LibrarySearchFragment.newInstance();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getActivity().getString(R.string.the_greats);
                case 1:
                    return getActivity().getString(android.R.string.search_go);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    @Override
    public void onServiceCallback(int requestId, Intent originalIntent, int resultCode, Bundle resultData) {
        // Success is acted on only for LibraryComposersCommand, while failure of any command shows
        // retry mode, but only while isLoading is set.
        if (resultCode == BaseCommand.RESULT_SUCCESS) {
            if (originalIntent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof LibraryComposersCommand) {
                hideProgressState(true);
            }
        } else if (resultCode == BaseCommand.RESULT_FAILURE) {
            if (isLoading) showRetryMode();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void retryFailedOperation() {
        // Clearing the flag first lets loadLibraryIfRequired request the library data again
        // instead of skipping the request.
        PrivaZaApplication.getApplication().setLoadedLibraryInSession(false);
        loadLibraryIfRequired();
    }
}
