/*
 * Hosts a two-page pager of PlaylistsListFragment pages, where each page's position is passed as
 * its playlist type. Position 0 is titled "featured" and position 1 "mine". The fragment is
 * retained across configuration changes, so its pager adapter survives and is bound again to the
 * inherited viewPager each time the activity is created. Refresh requests find child pages by the
 * tag that makeFragmentName builds and call refresh on them. Service callbacks only switch to
 * retry mode, and only on a failure during a load.
 */
package com.privaza.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.privaza.R;
import com.privaza.service.commands.BaseCommand;

public class PlaylistsFragment extends LoadingAwareFragment {

  /**
   * The adapter that will provide fragments for each of the sections. A
   * {@link FragmentPagerAdapter} derivative keeps every loaded fragment in memory.
   */
  private SectionsPagerAdapter mSectionsPagerAdapter;
  private String TAG = "PlaylistsFragment";
  /**
   * Each position is passed unchanged to newInstance as the playlist type.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return PlaylistsListFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	
    	Log.d(TAG,"getPageTitle: "+position);
      switch (position) {
        case 0: return getActivity().getString(R.string.featured);
        case 1: return getActivity().getString(R.string.mine);
      }
      // Positions other than 0 and 1 have no title. getCount keeps the pager within those two.
      return null;
    }

    @Override
    public int getCount() {
      return 2;
    }
  }

  public PlaylistsFragment() {
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps mSectionsPagerAdapter, which the null check in
    // onActivityCreated then reuses.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Create the adapter that will return a fragment for each of the two sections.
    if (mSectionsPagerAdapter == null) {
      // The child fragment manager is used because the pages are nested inside this fragment.
      mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
    }

    // Set up the ViewPager with the sections adapter.
    viewPager.setAdapter(mSectionsPagerAdapter);
    viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin));
    viewPager.setPageMarginDrawable(R.drawable.pager_separator);
    tryOpenSubpage();
  }

 
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_playlist, menu);
}

public boolean onOptionsItemSelected(MenuItem item) {
  // Refresh is triggered here, but the return value still comes from super.
  if (item.getItemId() == R.id.menu_refresh) refreshCurrentItem();
  return super.onOptionsItemSelected(item);
}

/**
 * Get Fragment in current page, and force refresh.
 */
public void refreshCurrentItem() {
    int page = viewPager.getCurrentItem();
    PlaylistsListFragment fragment = (PlaylistsListFragment) 
            getChildFragmentManager().findFragmentByTag(makeFragmentName(
                    viewPager.getId(), page));
    fragment.refresh();
}

public void refreshPlaylists() {
    PlaylistsListFragment fragment = (PlaylistsListFragment) 
            getChildFragmentManager().findFragmentByTag(makeFragmentName(
                    viewPager.getId(), 0));
    // A page the pager has not created yet has no fragment under its tag, so each page is checked
    // for null.
    if (fragment != null)  fragment.refresh();

    fragment = (PlaylistsListFragment) 
            getChildFragmentManager().findFragmentByTag(makeFragmentName(
                    viewPager.getId(), 1));
    if (fragment != null)  fragment.refresh();
}

/**
 * The tag has to match the one FragmentPagerAdapter gives its pages. For pager id 42 and index 1
 * it is "android:switcher:42:1".
 */
private static String makeFragmentName(int viewId, long index) {
    return "android:switcher:" + viewId + ":" + index;
}

@Override
public void onServiceCallback(int requestId, Intent intent, int resultCode,
        Bundle resultData) {
    // A success needs no action here.
    if (resultCode == BaseCommand.RESULT_SUCCESS) {
        return;
    } 
    
    // Other failures, or a failure while not loading, are ignored.
    if (resultCode == BaseCommand.RESULT_FAILURE && isLoading) {
        showRetryMode();
    }
}

@Override
protected void loadLibraryIfRequired() {
}

@Override
protected void retryFailedOperation() {
    loadLibraryIfRequired();
}

}
