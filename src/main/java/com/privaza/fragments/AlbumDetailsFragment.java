/*
 * Shows one album's details and its list of performances and tracks, and lets the user queue them
 * for playback or add them to a playlist. Two cursor loaders, restarted on every resume, feed the
 * album header and the list adapter. When the album row is missing, and once per fragment lifetime
 * otherwise, it also asks the service helper to fetch the album from the server. Taps and the
 * add-to-queue menu item send load requests and mark the item as loading in the adapter.
 * onServiceCallback, registered only between onResume and onPause, then clears that flag, starts
 * playback or shows an error.
 */
package com.privaza.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.AddToPlaylistActivity;
import com.privaza.BaseActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.adapters.AlbumPerformancesAdapter;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.AddToPlaylistCommand;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.GetTracksCommand;
import com.privaza.service.dto.AlbumJson;
import com.privaza.service.dto.AlbumPerformanceJson;
import com.privaza.service.dto.AlbumTrackJson;
import com.privaza.utils.CaPicasso;
import com.privaza.utils.HandyUtils;

public class AlbumDetailsFragment extends BottomPaneListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ServiceHelper.SFServiceCallbackListener {
    private ListView listView;

    private AlbumPerformancesAdapter adapter;

    /**
     * Arguments key written by newIstance and read back in onActivityCreated.
     */
    private static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
    /**
     * Instance-state key under which refreshedCacheOnStartup survives recreation.
     */
    private static final String REFRESHED_CACHE_ON_STARTUP = "refreshedCacheOnStartup";
    /**
     * Loader ids that onCreateLoader, onLoadFinished and onLoaderReset use to tell the album query
     * from the list query.
     */
    private static final int LOADER_ALBUM = 1;
    private static final int LOADER_PERFORMANCES = 2;
    /**
     * Becomes true once the album has been requested from the server, so later loads of a cached
     * row do not fetch it again.
     */
    private boolean refreshedCacheOnStartup=false;
    private long albumId;
    private String album_id;
    private String access_Token;

    /**
     * The album id travels in the fragment arguments, which the framework restores when it
     * recreates the fragment.
     */
    public static AlbumDetailsFragment newIstance(long album_id) {
        AlbumDetailsFragment c = new AlbumDetailsFragment();
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_ALBUM_ID, album_id);
        c.setArguments(extras);
        return c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a fragment not built by newIstance
        // would query album 0.
        albumId = getArguments().getLong(EXTRA_ALBUM_ID);
        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumPerformancesAdapter.Item i = (AlbumPerformancesAdapter.Item) adapter.getItem(position);
                // type 0 is a performance, type 1 a single track
                switch (i.getType()) {
                // Items of any other type are ignored on tap.
                case 0:
                    onPerformanceClicked(i.getPerformance(), position);
                    break;
                case 1:
                	onTrackClickedd(i.getTrack(), position);
                    break;
                }
            }
        });

        access_Token=PrivaZaApplication.getApplication().getUserManager().getAccessToken();
        if ((!TextUtils.isEmpty(access_Token)) ){
            Log.d("Access_Token si:", "present");
        }
        
        final View btn_play = getView().findViewById(R.id.play_whole_album_btn);
        btn_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 onAlbumClicked();
				
			}
		});
         
        // The adapter must exist before onResume starts the loaders, because onLoadFinished hands
        // the list cursor to it.
        adapter = new AlbumPerformancesAdapter(getActivity());
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        // Restoring the flag keeps a recreated fragment from requesting the album from the server
        // a second time.
        if (savedInstanceState != null) {
            refreshedCacheOnStartup=savedInstanceState.getBoolean(REFRESHED_CACHE_ON_STARTUP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(REFRESHED_CACHE_ON_STARTUP, refreshedCacheOnStartup);
    }

    /**
     * A track the adapter already marks as loaded only shows a toast. Otherwise the request goes
     * to the service helper and the track is marked loading until onServiceCallback receives the
     * GetTracksCommand result.
     */
    protected void onTrackClickedd(AlbumTrackJson track, int position) {
        if (adapter.getTrackLoadingData().isLoaded(track.getId())) {
            Toast.makeText(getActivity(), R.string.this_track_is_already_added_to_your_queue, Toast.LENGTH_SHORT).show();
        } else {
            // start loading
            cancelBottomPaneFadeOut();
            PrivaZaApplication.getApplication().getServiceHelper().loadAlbumTrackToQueue(track.getId());
            adapter.getTrackLoadingData().setLoading(track.getId(), true);
            Log.d("AlbumDetailsFragment", "onTrackClickedd...");
        }
    }

    /**
     * Same flow as onTrackClickedd, but it uses the adapter's performance loading data and the
     * performance queue request.
     */
    protected void onPerformanceClicked(AlbumPerformanceJson performance, int position) {
        if (adapter.getPerfLoadingData().isLoaded(performance.getId())) {
            Toast.makeText(getActivity(), R.string.this_performance_is_already_added_to_your_queue, Toast.LENGTH_SHORT).show();
        } else {
            // start loading
            cancelBottomPaneFadeOut();
            PrivaZaApplication.getApplication().getServiceHelper()
                    .loadAlbumPerformanceToQueue(performance.getId());
            adapter.getPerfLoadingData().setLoading(performance.getId(), true);
            Log.d("AlbumDetailsFragment", "onPerformanceClicked...");
        }
    }

    /**
     * Queues the whole album with no already-loaded check, so each press sends a new request.
     */
    protected void onAlbumClicked() {
        // start loading
        cancelBottomPaneFadeOut();
        PrivaZaApplication.getApplication().getServiceHelper().loadAlbumToQueue(albumId);

        wakeBottomPanel();
        Log.d("AlbumDetailsFragment", "onAlbumClicked...");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_album_detail, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position indexes the adapter item, while menuInfo.id, the list row id, is what the
        // playlist chooser receives.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AlbumPerformancesAdapter.Item i = (AlbumPerformancesAdapter.Item) adapter.getItem(menuInfo.position);
        switch (item.getItemId()) {
        case R.id.menu_item_add_to_queue:
            switch (i.getType()) {
            case 0:
                onPerformanceClicked(i.getPerformance(), menuInfo.position);
                break;
            case 1:
                onTrackClickedd(i.getTrack(), menuInfo.position);
                break;
            }
            return true;
        case R.id.menu_item_add_to_playlist:
            // playlist item type: 1 for a performance, 2 for a track
            openPlaylistChooser(menuInfo.id, i.getType() == 0 ? AddToPlaylistCommand.PERF_TYPE_AP : AddToPlaylistCommand.PERF_TYPE_AT);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Signed-in users get AddToPlaylistActivity with the id and type as extras. Everyone else gets
     * the subscribe dialog.
     */
    private void openPlaylistChooser(long performanceId, int type) {

        Log.d("AlbumDetailsFragment", "openPlaylistChooser...");

        if (PrivaZaApplication.getApplication().getUserManager().isSignedIn()) {

            Intent i = new Intent(getActivity(), AddToPlaylistActivity.class);
            i.putExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_ID, performanceId);
            i.putExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_TYPE, type);
            startActivity(i);
        } else {
        	SubscribeDialogFragment subscribeDialog=new SubscribeDialogFragment();
        	subscribeDialog.show(getFragmentManager(), "subscr_dialog");
        }

    }

    @Override
    public void onResume() {
        // restartLoader discards earlier results, so every return to this fragment re-queries both
        // the album and its list.
        super.onResume();
        
        // listen to Service events
        PrivaZaApplication.getApplication().getServiceHelper().addListener(this);
        // load stuff
        getLoaderManager().restartLoader(LOADER_ALBUM, null, this);
        getLoaderManager().restartLoader(LOADER_PERFORMANCES, null, this);
    }
    
    @Override
    public void onPause() {
        // Once removed, results that arrive while the fragment is paused are not delivered to
        // onServiceCallback here.
        super.onPause();
        // stop listening to Service events
        PrivaZaApplication.getApplication().getServiceHelper().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; navigate up
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("AlbumDetailsFragment", "onCreateLoader...");
        // Any id other than LOADER_PERFORMANCES, LOADER_ALBUM included, falls through to the
        // single-album query below.
        switch (id) {
        case LOADER_PERFORMANCES:
            // Selects the rows whose c_album_id equals this album's id, sorted by c_ord.
            return new CursorLoader(getActivity(), CAProvider.getContentUri("album_track_performance"), null,
                    "c_album_id = ?", HandyUtils.asArray(new String[]{String.valueOf(albumId)}), "c_ord");
        }
        // Content uri for the one album row keyed by albumId.
        return new CursorLoader(getActivity(), CAProvider.getContentUri("album", albumId), null, null, null, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("AlbumDetailsFragment", "onLoadFinished...");
        if (loader.getId() == LOADER_ALBUM) {
            boolean refresh=true;
                // moveToFirst is false on an empty cursor, so refresh ends up true exactly when no
                // cached album row exists.
                boolean successfullyMovedToFirst=data.moveToFirst();
                if (successfullyMovedToFirst) {
                    AlbumJson album = AlbumJson.fromCursor(data);
                    populateAlbumData(album);
                }
                refresh=!successfullyMovedToFirst;
            // Example: on the first load with a cached row, refresh is false but the flag is
            // false, so one fetch runs and sets the flag. Later loads of that row skip the fetch.
            // An empty cursor triggers a fetch every time.
            if (refresh || !refreshedCacheOnStartup) {
                // load from server when nothing is cached, and once right after startup to
                // update the cache, to avoid drowning the device in too much network traffic.
                PrivaZaApplication.getApplication().getServiceHelper().loadAlbum(albumId);
                refreshedCacheOnStartup=true;
            }
        }
        if (loader.getId() == LOADER_PERFORMANCES) { 
            // Hands the adapter a new cursor on each reload of the list query.
            adapter.setCursor(data);
        }
    }

    /**
     * Reached only when an album row exists, so the progress bar stays visible until real data
     * arrives.
     */
    private void populateAlbumData(AlbumJson album) {
        Log.d("AlbumDetailsFragment", "populateAlbumData...");
        getView().findViewById(R.id.album_data_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);

        TextView tvTitle = (TextView) getView().findViewById(R.id.album_title);
        TextView tvLabelPerformers = (TextView) getView().findViewById(R.id.label_performers);
        TextView tvLabelCd = (TextView) getView().findViewById(R.id.cd_label);
        TextView tvLabelTracks = (TextView) getView().findViewById(R.id.tracks_label);
        TextView tvLabelLength = (TextView) getView().findViewById(R.id.length_label);
        TextView tvLabelLabel = (TextView) getView().findViewById(R.id.label_label);
        TextView tvLabelReleaseDate = (TextView) getView().findViewById(R.id.release_label);
        ImageView img = (ImageView)getView().findViewById(R.id.composer_picture);
        
        Log.d("album id fragment", String.valueOf(album.getId()));
        album_id = String.valueOf(album.getId());
        tvTitle.setText(album.getTitle());
        tvLabelPerformers.setText(Html.fromHtml(album.getPerformersString()));
        // The pattern strings are formatted with the values and then parsed as HTML for styled
        // text.
        tvLabelCd.setText(Html.fromHtml(getString(R.string.cd_label_pattern, album.getDisks())));
        tvLabelTracks.setText(Html.fromHtml(getString(R.string.cd_tracks_pattern, album.getTracks())));
        tvLabelLength.setText(Html.fromHtml(getString(R.string.cd_length_pattern,
                HandyUtils.formatDuration(album.getDurationSeconds()))));
        tvLabelLabel.setText((album.getLabel()));
        tvLabelReleaseDate.setText(getString(R.string.album_rel_pattern, album.getReleaseDate()));
        
        // The image address is built by prefixing a fixed site host to the album's image path. The
        // default album drawable shows while loading and on failure.
        CaPicasso.with(getActivity())
                .load("https://www.tunes-site.example".concat(album.getImageUrl()))
                .placeholder(R.drawable.default_album).error(R.drawable.default_album).into(img);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("AlbumDetailsFragment", "onLoaderReset...");
        // Only the list needs its cursor dropped, because populateAlbumData has already copied the
        // album values into views.
        if (loader.getId() == LOADER_PERFORMANCES) { 
            adapter.setCursor(null);
        }
    }
    
	@Override
	public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle resultData) {
		Log.d("AlbumDetailsFragment", "onServiceCallback...");
		// The command that produced this result travels in the intent under EXTRA_COMMAND.
		Parcelable parcelExtra = intent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND);
		// only GetTracksCommand results are of interest here
		if (parcelExtra instanceof GetTracksCommand) {
			
			((BaseActivity) getActivity()).checkQueue();
	            // PERFORMANCE_ID and TYPE pick which loading map to update: TYPE_PERF goes to the
	            // performance map, any other value to the track map.
	            long id = resultData.getLong(GetTracksCommand.PERFORMANCE_ID);
	            AlbumPerformancesAdapter.LoadingData data;
	            int type = resultData.getInt(GetTracksCommand.TYPE);
	            if (type==GetTracksCommand.TYPE_PERF) {
	                data = adapter.getPerfLoadingData();
	            } else {
	                data = adapter.getTrackLoadingData();
	            }
	            // The loading flag is cleared on success and on failure alike.
	            data.setLoading(id, false);
	            // On success the item is marked loaded, so later taps only show the already-queued
	            // toast.
	            if (resultCode == BaseCommand.RESULT_SUCCESS) {
	            	// service reported success loading data
	                data.setLoaded(id, true);
	                // if no song is already playing, start to play this one
	                AudioServiceCompat.startPlayingSomething(getActivity());
	                // wake up bottom panel
	                wakeBottomPanel();
	            } else {
	            	// this is an error
	                if (resultData != null && resultData.getBoolean(GetTracksCommand.QUEUE_FULL)) {
	                	// special case: queue is full, display helpful error message
	                	AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
	                	// A full queue gets a dismissable dialog instead of the generic toast.
	                	b.setTitle(R.string.queue_is_full);
	                	b.setMessage(R.string.queue_limit_message);
	                	b.setCancelable(true);
	                	b.setPositiveButton(android.R.string.ok, null);
	                    b.show();
	                } else {
	                	// generic cannot load performance message
	                    Toast.makeText(getActivity(), R.string.performance_load_error, Toast.LENGTH_LONG).show();
	                }
	                
	                // The tap cancelled the bottom pane's fade-out, so a failure schedules it
	                // again if the pane is still showing.
	                if (isBottomPaneVisible()) {
	                    // false alarm
	                    enqueueBottomPaneFadeOut();
	                }
	            }
		}
	}	
}
