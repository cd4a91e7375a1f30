/*
 * Shows the playback queue as a list. A CursorLoader reads the provider's "track_queue" URI, and
 * its cursor is swapped into a SimpleCursorAdapter that fills the composer, title, subtitle and
 * artist views of each row. Each load writes the row count into the header as "[n]" and reports it
 * to the host activity through QueueCallbacks. A row click turns that row's cursor into a Track
 * for the activity. Each row's remove button carries its track id as a tag, so one shared listener
 * can ask the service helper to remove that track.
 */
package com.privaza.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.PrivaZaApplication;
import com.privaza.NowPlayingActivity;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.service.dto.Track;
import com.privaza.utils.HandyUtils;

/**
 * The queue tracks fragment, showing a list of upcoming tracks,
 * with ability to play and remove them.
 */

public class PlayerQueueFragment extends ListFragment 
       implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * The host activity must implement this. onActivityCreated and onLoadFinished cast
     * getActivity() to it without a check, so any other host throws ClassCastException.
     */
    public static interface QueueCallbacks {
        void onQueueItemClicked(Track track);
        void onQueueSizeChange(int size);
    }

    /** The view that displays the number of tracks in the queue. */
    private TextView tracksInQueue;
    private ImageView close_queue;

    /**
     * Built in onActivityCreated. The loader callbacks swap cursors into it, so they depend on it
     * already existing.
     */
    private CursorAdapter adapter;
    /**
     * One listener serves every row's remove button. It reads the Long track id that bindView
     * stored as the button's tag.
     */
    private View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			PrivaZaApplication.getApplication().getServiceHelper()
	        .removeTrack((Long)v.getTag());
		}
    	
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_queue, container, false /* attachToRoot */);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tracksInQueue = (TextView) view.findViewById(R.id.tracks_in_queue);
        close_queue = (ImageView)view.findViewById(R.id.image_close_queue);
        close_queue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The close button does nothing unless the host is a NowPlayingActivity.
				if(getActivity() instanceof NowPlayingActivity){
					((NowPlayingActivity)getActivity()).closeDrawer();
				}
			}
		});

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cursor starts null and is supplied by the loader. Columns map to views by position,
        // so "artist" fills R.id.performer. Flags 0 leave refreshing to the loader.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.queue_list_item, null,
                HandyUtils.asArray(new String[]{
                                "composer",
                                "title",
                                "subtitle",
                                "artist"
                                }),
                HandyUtils.asIntArray(
                               R.id.composer,
                               R.id.title,
                               R.id.subtitle,
                               R.id.performer),
                0) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				super.bindView(view, context, cursor);
				// Rows alternate by cursor position: rows 0, 2, 4 use the light selector, and rows
				// 1, 3, 5 use the odd-queue selector.
				if(cursor.getPosition()%2 == 0){
					view.setBackgroundResource(R.drawable.list_selector_holo_light);
				}else{
					view.setBackgroundResource(R.drawable.list_selector_odd_queue);
				}
				long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
				// The row's tag holds its remove button
				View remove = (View) view.getTag();
				// The id is reset on every bind because recycled rows are rebound to other tracks.
				// A stale tag would remove the wrong track.
				remove.setTag(trackId);
				remove.setOnClickListener(listener);
			}
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = super.newView(context, cursor, parent);
				// Caching the remove button as the row tag spares bindView a findViewById call on
				// each bind.
				view.setTag(view.findViewById(R.id.remove));
				return view;
			}
        	
        };

        setListAdapter(adapter);

        // Loader id 0. onCreateLoader ignores the Bundle.
        getLoaderManager().initLoader(0, new Bundle(), this);
        
        // attach callback for when an item is actually clicked
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns its cursor moved to the clicked row, so Track.from reads
                // that row.
                Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
                ((QueueCallbacks)getActivity()).onQueueItemClicked(Track.from(cursor));
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With null projection, selection and sort order, the loader gets all columns and all rows
        // in the provider's default order.
        CursorLoader loader = new CursorLoader(getActivity(),
                CAProvider.getContentUri("track_queue"),
                null,
                null,
                null,
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        adapter.swapCursor(data);
        // Update the number of tracks in queue
        StringBuilder sb = new StringBuilder();
        // For example, a cursor of 3 rows gives "[3]".
        sb.append("[").append(data.getCount()).append("]");
        tracksInQueue.setText(sb.toString());
        
        
        ((QueueCallbacks)getActivity()).onQueueSizeChange(data.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        adapter.swapCursor(null);
    }
}
