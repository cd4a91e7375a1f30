/*
 * Hosts a two-page pager of must-know browsing, by composer and by period/genre, and requests a
 * refresh of must-know data no more than once per app session unless a retry clears the flag. It
 * switches between progress, content and retry states based on whether the data is already loaded
 * and on the service callbacks it receives.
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
import com.privaza.service.commands.MustHaveCommand;

public class MustKnowFragment extends LoadingAwareFragment {

	private SectionsPagerAdapter sectionsPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the fragment instance survives activity
		// recreation.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Create the adapter that will return a fragment for each of the two
		// primary sections of the fragment.
		sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		// Set up the ViewPager with the sections adapter.
		viewPager.setAdapter(sectionsPagerAdapter);
		viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin));
		viewPager.setPageMarginDrawable(R.drawable.pager_separator);
		tryOpenSubpage();
	}

	@Override
	protected void loadLibraryIfRequired() {
		// The loaded check runs on a background thread, and the UI state changes in onPostExecute
		// on the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return PrivaZaApplication.getApplication().getConfigManager().isMustKnowLoaded();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					showProgressState();
				} else {
					hideProgressState(false);
				}
				// The session flag is set right after the request so that reopening the screen
				// does not fetch again; retryFailedOperation clears it.
				if (!PrivaZaApplication.getApplication().isLoadedMustKnowInSession()) {
					PrivaZaApplication.getApplication().getServiceHelper().refreshMustHaveData();
					PrivaZaApplication.getApplication().setLoadedMustKnowInSession(true);
				}
			}

		}.execute();

	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			switch (position) {
			case 0:
				return ComposerListFragment.newMustKnowFragment();
			case 1:
				return new MustKnowPeriodGenreFragment();
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.by_composer);
			case 1:
				return getString(R.string.by_period_genre);
			}
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public void onServiceCallback(int callbackId, Intent queuedCommand, int status, Bundle extras) {
		// Success hides the progress only for a MustHaveCommand, whereas a failure from any
		// command shows retry mode while loading.
		if (status == BaseCommand.RESULT_SUCCESS) {
			if (queuedCommand.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof MustHaveCommand) {
				hideProgressState(true);
			}
		} else if (status == BaseCommand.RESULT_FAILURE) {
			if (isLoading) {
				showRetryMode();
			}
		}
	}

	@Override
	protected void retryFailedOperation() {
		// Clearing the flag makes loadLibraryIfRequired send the refresh request again.
		PrivaZaApplication.getApplication().setLoadedMustKnowInSession(false);
		loadLibraryIfRequired();
	}

}
