/*
 * Shows the must-know works for a composer, period or genre taken from the search criteria in the
 * activity intent, and lets the user queue a work's performance or start a composer radio stream.
 * A CursorLoader fills the list adapter from the content provider, while for a composer search an
 * AsyncQueryHandler fetches the composer row to fill the header and remember its id in static
 * CompID. Tapping a row asks the service helper to load that performance's tracks, and
 * onServiceCallback records each successful load in the static added set, which isLoaded consults
 * to avoid duplicates. The radio button runs GetStreamTask, which downloads the stream's tracks,
 * inserts them into the track queue table and starts playback. onCreateView must run before
 * onActivityCreated, since the latter reads views from getView.
 */
package com.privaza.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.adapters.MustKnowAdapter;
import com.privaza.extras.SearchCriteria;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.GetTracksCommand;
import com.privaza.service.dto.RadioJSON;
import com.privaza.service.dto.Track;
import com.privaza.utils.CaPicasso;
import com.privaza.utils.HandyUtils;
import com.privaza.utils.SQLUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the loader callback for the works cursor and as a service listener that receives
 * track-loading results while the fragment is started.
 */
public class MustHaveResultsFragment extends BottomPaneListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		ServiceHelper.SFServiceCallbackListener {

	private String TAG = "MustHaveResultsFragment";
	/**
	 * Assigned in onCreateView, so getInstance returns the fragment whose view was created most
	 * recently; nothing here clears it.
	 */
	private static MustHaveResultsFragment mMustHaveResultsFragment = null;
	private MustKnowAdapter cursorAdapter;
	private InfoLoader infoLoader;
	private View composerInfo;
	private int imageSizePx;

	public static HashSet<Long> getAdded() {
		return added;
	}

	/**
	 * Performance ids confirmed as queued; static, so the record outlives a single fragment
	 * instance, and only onServiceCallback adds to it.
	 */
	private static HashSet<Long> added = new HashSet<Long>();
	private ProgressBar progressBarIndi;
	public static String mustHaveResultsFragment = "mustHaveResultsFragment";
	private Button playRadioMustCompBtn;
	/**
	 * Stays empty until CheckRadioAvaiableTask reads an id from its response; GetStreamTask sends
	 * this value as radio_id.
	 */
	private String radioID = "";
	/**
	 * Static composer id from the composer query's _id column, read again by onActivityResult.
	 */
	static String CompID = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		infoLoader = new InfoLoader(getActivity().getContentResolver(), this);
		final SearchCriteria searchCriteria = getActivity().getIntent().getParcelableExtra(
				SearchCriteria.EXTRA_SEARCH_CRITERIA);
		// -1 means no composer was chosen, so the adapter's composer flag is true only for a
		// composer search.
		cursorAdapter = new MustKnowAdapter(getActivity(), null, searchCriteria.getComposerId() != -1);
		composerInfo = getView().findViewById(R.id.composer_info);
		if (searchCriteria.getComposerId() != -1) {
			// Token 0 and the null cookie are ignored by InfoLoader; the row arrives in its
			// onQueryComplete.
			infoLoader.startQuery(0, null,
					CAProvider.getContentUri("must_know_composer", searchCriteria.getComposerId()), null, null, null,
					null);
		} else {
			composerInfo.setVisibility(View.GONE);
		}
		setListAdapter(cursorAdapter);
		Bundle bundle = new Bundle();
		bundle.putParcelable(SearchCriteria.EXTRA_SEARCH_CRITERIA, searchCriteria);
		// The criteria travel in the loader args so onCreateLoader can rebuild the same query;
		// loader id 0 is the only one used.
		getLoaderManager().initLoader(0, bundle, this);

		// Converts 128dp to pixels for the square composer picture, e.g. 256 px on a screen with
		// density 2.0.
		imageSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getActivity().getResources()
				.getDisplayMetrics());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startPerformanceLoading(position);
			}
		});

		// Must follow adapter creation, since the saved state is restored into that adapter.
		if (savedInstanceState != null) {
			cursorAdapter.restore(savedInstanceState);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		cursorAdapter.save(outState);
	}

	public void setComposerInfo(String name, String imageUrl) {
		// composerInfo is null until onActivityCreated has run, in which case the header update is
		// skipped.
		if (composerInfo != null) {
			((TextView) composerInfo.findViewById(R.id.composer_name)).setText(name);
			ImageView imageView = ((ImageView) composerInfo.findViewById(R.id.composer_picture));
			playRadioMustCompBtn = ((Button) composerInfo.findViewById(R.id.playRadioMustCompBtn));
			// The image URL is a path appended to a fixed host; with null the layout's own image
			// is left in place.
			if (imageUrl != null) {
				CaPicasso.with(getActivity()).load("https://www.composer-library.example" + imageUrl)
						.resize(imageSizePx, imageSizePx)
						.centerCrop().placeholder(R.drawable.default_composer).error(R.drawable.default_composer)
						.into(imageView);
			}
			playRadioMustCompBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getMustStream(HandyUtils.FROM_LIST);
				}
			});
		}
	}

	public static MustHaveResultsFragment getInstance() {
		return mMustHaveResultsFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG, "requestCode=" + requestCode + "=resultCode=" + resultCode + "=data=" + intent);
		// Request code 1 with an OK result re-checks the radio for the stored composer, but only
		// once CompID has been filled.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (!TextUtils.isEmpty(CompID)) {
				checkRadio(CompID);
			}
		}
	}

	public void getMustStream(String listOrPlayer) {
		Log.d(TAG, "getStream=queueSize=" + listOrPlayer);
		// A new task per call, because an AsyncTask instance can be executed only once.
		GetStreamTask mGetStreamTask = new GetStreamTask(listOrPlayer);
		mGetStreamTask.execute();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// -1 marks an unset criterion; a composer id wins over period and genre. E.g. composer -1,
		// period 3, genre -1 filters on the period column with argument 3; every branch sorts by
		// w_ord.
		final SearchCriteria searchCriteria = args.getParcelable(SearchCriteria.EXTRA_SEARCH_CRITERIA);

		final String PERIOD_COLUMN = SQLUtils.constructViewItemName("w", "period_id");
		final String GENRE_COLUMN = SQLUtils.constructViewItemName("w", "genre_id");
		final String COMPOSER_COLUMN = SQLUtils.constructViewItemName("w", "composer_id");

		Uri uri = null;
		String where = null;
		String[] whereArgs = null;
		if (searchCriteria.getComposerId() != -1) {
			uri = CAProvider.getContentUri("work_And_Composer");
			where = SQLUtils.concatSelections(COMPOSER_COLUMN);
			whereArgs = SQLUtils.concatArgs(searchCriteria.getComposerId());
			return new CursorLoader(getActivity(), uri, null, where, whereArgs, "w_ord");
		} else {
			if (searchCriteria.getPeriodId() == -1 && searchCriteria.getGenreId() == -1) {
				uri = CAProvider.getContentUri("work_And_Composer");
				return new CursorLoader(getActivity(), uri, null, null, null,
						"w_ord");
			} else {
				if (searchCriteria.getGenreId() == -1) {
					uri = CAProvider.getContentUri("work_And_Composer");
					where = SQLUtils.concatSelections(PERIOD_COLUMN);
					whereArgs = SQLUtils.concatArgs(searchCriteria.getPeriodId());
					return new CursorLoader(getActivity(), uri, null, where, whereArgs,
							"w_ord");
				} else if (searchCriteria.getPeriodId() == -1) {
					uri = CAProvider.getContentUri("work_And_Composer");
					where = SQLUtils.concatSelections(GENRE_COLUMN);
					whereArgs = SQLUtils.concatArgs(searchCriteria.getGenreId());
					return new CursorLoader(getActivity(), uri, null, where, whereArgs,
							"w_ord");
				} else {
					uri = CAProvider.getContentUri("work_And_Composer");
					where = SQLUtils.concatSelections(GENRE_COLUMN, PERIOD_COLUMN);
					whereArgs = SQLUtils.concatArgs(searchCriteria.getGenreId(), searchCriteria.getPeriodId());
					return new CursorLoader(getActivity(), uri, null, where, whereArgs,
							"w_ord");
				}
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so service callbacks reach this fragment
		// only while it is started.
		PrivaZaApplication.getApplication().getServiceHelper().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		PrivaZaApplication.getApplication().getServiceHelper().removeListener(this);
	}

	private void startPerformanceLoading(int position) {
		// E.g. if performance 42 is already in added, no request is sent; the row is only marked
		// and a toast is shown.
		if (!isLoaded(getIdByPosition(position))) {
			showLoadingUi();
			cancelBottomPaneFadeOut();
			PrivaZaApplication.getApplication().getServiceHelper()
					.loadTracksToQueue(getIdByPosition(position));
			wakeBottomPanel();
		} else {
			cursorAdapter.markAsAdded(getIdByPosition(position));
			cursorAdapter.notifyDataSetChanged();
			Toast.makeText(getActivity(), R.string.this_performance_is_already_in_your_queue_, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMustHaveResultsFragment = this;
		View rootView = inflater.inflate(R.layout.fragment_must_know_result, container, false);
		progressBarIndi = (ProgressBar) rootView.findViewById(R.id.progressBarIndi);
		return rootView;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		cursorAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		cursorAdapter.changeCursor(null);
	}

	public boolean isLoaded(long performanceId) {
		return added.contains(performanceId);
	}

	/**
	 * Reads w_performance_id from the cursor row at the list position; this works because the
	 * loader passes a null projection, so all columns are returned.
	 */
	private long getIdByPosition(int position) {
		Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
		long id = cursor.getLong(cursor.getColumnIndex("w_performance_id"));
		return id;
	}

	@Override
	public void onServiceCallback(int callbackId, Intent queuedCommand, int status, Bundle extras) {
		// Only GetTracksCommand results are handled; any other command's callback is ignored.
		if (queuedCommand.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof GetTracksCommand) {
			hideLoadingUi();
			if (status == BaseCommand.RESULT_SUCCESS) {
				GetTracksCommand command = queuedCommand.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND);
				// Commands flagged as clear are not marked as added.
				if (command != null && !command.isClear()) {
					wakeBottomPanel();
					AudioServiceCompat.startPlayingSomething(getActivity());
					cursorAdapter.markAsAdded(command.getPerformanceId());
					added.add(command.getPerformanceId());
					cursorAdapter.notifyDataSetChanged();
				}
			} else {

				// The QUEUE_FULL extra chooses the dialog; any other failure gets a generic toast.
				if (extras != null && extras.getBoolean(GetTracksCommand.QUEUE_FULL)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.queue_is_full);
					builder.setMessage(R.string.queue_limit_message);
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
				} else {
					Toast.makeText(getActivity(), R.string.performance_load_error, Toast.LENGTH_LONG).show();
				}
				// The bottom pane fades out after a failure only when it is showing.
				if (isBottomPaneVisible()) {
					enqueueBottomPaneFadeOut();
				}
			}
		}
	}

	private void hideLoadingUi() {
	}

	private void showLoadingUi() {
	}

	/**
	 * Fetches a radio stream for radioID off the main thread, writes its tracks into the queue
	 * table, then starts playback on the UI thread.
	 */
	private class GetStreamTask extends AsyncTask<Void, Void, List<Track>> {
		String listOrPlayer = "";

		public GetStreamTask(String listOrPlayer) {
			this.listOrPlayer = listOrPlayer;
			Log.d(TAG, "listOrPlayer=queueSize=" + listOrPlayer);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Records this fragment as the source of the radio in shared state held by HandyUtils.
			HandyUtils.radioFrom = mustHaveResultsFragment;
			Log.d(TAG, "radioID==" + radioID);
			// Requests from the player skip the progress UI; otherwise playRadioMustCompBtn must
			// already be set by setComposerInfo.
			if (!listOrPlayer.equalsIgnoreCase(HandyUtils.FROM_PLAYER)) {
				progressBarIndi.setVisibility(View.VISIBLE);
				playRadioMustCompBtn.setClickable(false);
			}
		}

		@Override
		protected List<Track> doInBackground(Void... urls) {
			List<Track> tracks = null;
			URL url;
			try {

				// sp=5 and verbose=1 are passed to the server unchanged.
				url = BaseCommand.buildUrlForActions("get_stream").withParameter("radio_id", radioID)
						.withParameter("sp", "5").withParameter("verbose", "1").build();

				// Any exception from the connection, the cast or the Gson parse falls to the outer
				// catch, leaving tracks null.
				InputStream content = ((HttpsURLConnection) url.openConnection()).getInputStream();

				Gson gson = new Gson();
				RadioJSON radio = gson.fromJson(new InputStreamReader(content), RadioJSON.class);
				content.close();
				tracks = radio.getTracks();
				// Each insert uses the no-notify URI, and one notifyChange after the batch
				// refreshes observers a single time.
				final ArrayList<ContentProviderOperation> insertOps = new ArrayList<ContentProviderOperation>();
				for (Track track : tracks) {

					ContentValues values = new ContentValues();
					values.put("_track_main_id", track.getTrackId());
					values.put("url", track.getUrl());
					values.put("artist", track.getArtist());
					values.put("composer", track.getComposer());
					values.put("title", track.getTitle());
					values.put("subtitle", track.getSubtitle());
					values.put("album_title", track.getAlbumTitle());
					values.put("cover_art_url", track.getCoverArtUrl());
					values.put("duration", track.getDur());
					values.put("is_clip", track.getIsClip());
					values.put("is_radio", 1);
					insertOps.add(ContentProviderOperation
							.newInsert(CAProvider.getNoNotifyContentUri("track_queue"))
							.withValues(values).build());

				}
				try {
					getContext().getContentResolver().applyBatch(CAProvider.AUTHORITY, insertOps);
					getContext().getContentResolver().notifyChange(CAProvider.getContentUri("track_queue"),
							null);
				} catch (OperationApplicationException oae) {
					oae.printStackTrace();
					Log.e("OperationApp.Exception", oae.toString());
				} catch (RemoteException re) {
					re.printStackTrace();
					Log.e("RemoteException", re.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns null when fetching fails, but returns the parsed list even if the batch
			// insert failed.
			return tracks;
		}

		@Override
		protected void onPostExecute(List<Track> result) {
			super.onPostExecute(result);
			playRadioMustCompBtn.setClickable(true);
			progressBarIndi.setVisibility(View.GONE);
			int queue = PrivaZaApplication.getApplication().getQueueSize();
			// A null result or a negative queue size leaves playback untouched.
			if (queue < 0 || result == null) {

			} else {
				if (listOrPlayer.equalsIgnoreCase(HandyUtils.FROM_PLAYER)) {

				} else {
					AudioServiceCompat.startPlayingSomething(getActivity());
					wakeBottomPanelRadio();
				}
			}
		}
	}

	/**
	 * Static, with a weak reference, so a pending query does not keep the fragment alive.
	 */
	private static class InfoLoader extends AsyncQueryHandler {

		private WeakReference<MustHaveResultsFragment> fragmentRef;

		public InfoLoader(ContentResolver cr, MustHaveResultsFragment fragment) {
			super(cr);
			fragmentRef = new WeakReference<MustHaveResultsFragment>(fragment);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// An empty cursor leaves the header unchanged; the cursor is closed in both cases.
			if (cursor.moveToFirst()) {
				String composerName = cursor.getString(cursor.getColumnIndex("name"));
				String composerImageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
				// CompID is stored even if the fragment has already been collected.
				CompID = cursor.getString(cursor.getColumnIndex("_id"));
				MustHaveResultsFragment fragment = fragmentRef.get();
				if (fragment != null) {
					fragment.setComposerInfo(composerName, composerImageUrl);
					fragment.checkRadio(CompID);
				}

			}
			cursor.close();
		}
	}

	/**
	 * Asks the server whether a radio exists for a composer and shows or hides the radio button
	 * from the answer.
	 */
	class CheckRadioAvaiableTask extends AsyncTask<Void, Void, String> {
		private String composerValue;

		public CheckRadioAvaiableTask(String composerValue) {
			this.composerValue = composerValue;
		}

		@Override
		protected String doInBackground(Void... urls) {
			String response = "";
			URL url;
			String line;
			StringBuilder builder = new StringBuilder();
			try {
				url = BaseCommand.buildUrlForActions("check_radio")
						.withParameter("mode", "library")
						.withParameter("composer_id", composerValue).build();
				HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
				InputStream content = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				// Only the first line of the response is read and treated as the whole JSON body.
				line = reader.readLine();
				reader.close();
				response = line;
				builder.append(response);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// On any exception the response stays empty, so onPostExecute changes nothing.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, "checkRadioData=Response=" + result);
			// An empty response or a parse error leaves the button's visibility as it was; a
			// non-empty array takes its first element's id as radioID.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONArray arr = new JSONArray(result);
					if (arr.length() > 0) {
						playRadioMustCompBtn.setVisibility(View.VISIBLE);
						JSONObject row = arr.getJSONObject(0);
						radioID = row.getString("id");
					} else {
						playRadioMustCompBtn.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void checkRadio(final String CompID) {
	}

}
