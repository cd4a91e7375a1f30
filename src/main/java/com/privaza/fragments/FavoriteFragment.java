/*
 * Hosts a two-page pager inside a LoadingAwareFragment, pairing a favorite-tracks list with a
 * favorite-albums list. The fragment is retained across configuration changes, so the adapter
 * built on the first activity creation is reused and reattached to the pager, and its pages come
 * from the child fragment manager. The library-loading, service-callback and retry hooks that the
 * base class requires are left empty here.
 */
package com.privaza.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.privaza.R;

public class FavoriteFragment extends LoadingAwareFragment {

    private String TAG = "FavoriteFragment";
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mSectionsPagerAdapter alive across rotation, which is why
        // onActivityCreated builds it only when it is null.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    @Override
    protected void loadLibraryIfRequired() {

    }

    @Override
    public void onServiceCallback(int requestId, Intent originalIntent, int resultCode, Bundle resultData) {

    }

    @Override
    protected void retryFailedOperation() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSectionsPagerAdapter == null) {
            mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        }
        // The adapter is set again on each activity creation, because onActivityCreated runs again
        // after rotation, while the null check above avoids building a second adapter.
        viewPager.setAdapter(mSectionsPagerAdapter);

        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin));
        viewPager.setPageMarginDrawable(R.drawable.pager_separator);
        // tryOpenSubpage runs last, once the pager has its adapter, margin and separator.
        tryOpenSubpage();
    }


    /**
     * Page index 0 maps to tracks and 1 to albums. getItem and getPageTitle must agree with the
     * count of 2 from getCount. Any other index yields null.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FavoriteTrackFragment.newInstance();
                case 1:
                    return FavoriteAlbumFragment.newInstance();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getActivity().getString(R.string.favorite_track);
                case 1:
                    return getActivity().getString(R.string.favorite_album);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
