/*
 * Flattens album rows into a list in which each performance row is followed by its tracks.
 * setCursor walks the cursor once and builds Item entries, the ListView methods read from that
 * list, and getView picks the layout by item type. Two LoadingData sets, one for performance ids
 * and one for track ids, hold queue state shown as a spinner or an added flag; changing either one
 * redraws the list.
 */
package com.privaza.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privaza.R;
import com.privaza.service.dto.AlbumPerformanceJson;
import com.privaza.service.dto.AlbumTrackJson;
import com.privaza.utils.HandyUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the performances of an album (view album_track_performance), each one
 * followed by its tracks.
 */
public class AlbumPerformancesAdapter extends BaseAdapter {

    /**
     * These values are returned from getItemViewType, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_PERFORMANCE = 0;
    private static final int TYPE_TRACK = 1;

    /** A row: a performance or one of its tracks. */
    public static class Item {
        /**
         * Only one of performance and track is set, matching type.
         */
        private int type;
        private AlbumPerformanceJson performance;
        private AlbumTrackJson track;

        private Item(int type, AlbumPerformanceJson performance, AlbumTrackJson track) {
            this.type = type;
            this.performance = performance;
            this.track = track;
        }

        public int getType() {
            return type;
        }

        public AlbumPerformanceJson getPerformance() {
            return performance;
        }

        public AlbumTrackJson getTrack() {
            return track;
        }
    }

    /** Which ids are being loaded into the queue and which are already in it. */
    public class LoadingData {
        /**
         * LoadingData is an inner class so that each change can call the owning adapter's
         * notifyDataSetChanged. An id may sit in both sets, and getView then shows only the
         * spinner.
         */
        private HashSet<Long> loading = new HashSet<Long>();
        private HashSet<Long> loaded = new HashSet<Long>();

        public boolean isLoading(long id) {
            return loading.contains(id);
        }

        public boolean isLoaded(long id) {
            return loaded.contains(id);
        }

        public void setLoading(long id, boolean isLoading) {
            if (isLoading) {
                loading.add(id);
            } else {
                loading.remove(id);
            }
            notifyDataSetChanged();
        }

        public void setLoaded(long id, boolean isLoaded) {
            if (isLoaded) {
                loaded.add(id);
            } else {
                loaded.remove(id);
            }
            notifyDataSetChanged();
        }
    }

    private Context context;
    private ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Performance ids and track ids get separate sets, so the same number in each does not mix
     * their state.
     */
    private LoadingData perfLoadingData = new LoadingData();
    private LoadingData trackLoadingData = new LoadingData();

    public AlbumPerformancesAdapter(Context context) {
        this.context = context;
    }

    public LoadingData getPerfLoadingData() {
        return perfLoadingData;
    }

    public LoadingData getTrackLoadingData() {
        return trackLoadingData;
    }

    public void setCursor(Cursor cursor) {
        // The list is cleared first, so a null or closed cursor leaves it empty.
        items.clear();
        if (cursor != null && !cursor.isClosed()) {
            final int keyPerformanceId = cursor.getColumnIndex("c__id");
            Long lastPerformanceId = null;
            // Rewinds before the loop so that a cursor already moved by another reader is still
            // read from its first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long performanceId = cursor.getLong(keyPerformanceId);
                // Every row is one track; a header is added only when c__id differs from the
                // previous row. Rows with ids 7, 7, 9 give: performance 7, track, track,
                // performance 9, track. Rows of one performance must therefore be adjacent, or
                // that performance gets a second header.
                if (lastPerformanceId == null || lastPerformanceId != performanceId) {
                    items.add(new Item(TYPE_PERFORMANCE, AlbumPerformanceJson.fromViewCursor(cursor), null));
                    lastPerformanceId = performanceId;
                }
                items.add(new Item(TYPE_TRACK, null, AlbumTrackJson.fromViewCursor(cursor)));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Item item = items.get(position);
        // The id comes from whichever object the item holds.
        return item.getType() == TYPE_PERFORMANCE ? item.getPerformance().getId() : item.getTrack().getId();
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, one for each type constant.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        ViewHolder holder;
        // The list hands back only views of the same view type, so a reused view already has the
        // holder fields this item's type needs. The fields of the other type stay null.
        if (convertView == null) {
            holder = new ViewHolder();
            if (item.getType() == TYPE_PERFORMANCE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.album_performance_item, parent, false);
                holder.composerName = (TextView) convertView.findViewById(R.id.composer_name);
                holder.workName = (TextView) convertView.findViewById(R.id.work_name);
                holder.performers = (TextView) convertView.findViewById(R.id.performers);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.album_track_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.title);
            }
            // These three views are looked up in both layouts.
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.addedFlag = (ImageView) convertView.findViewById(R.id.performance_added_flag);
            holder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.loading_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        long id;
        LoadingData loadingData;
        if (item.getType() == TYPE_PERFORMANCE) {
            AlbumPerformanceJson performance = item.getPerformance();
            id = performance.getId();
            loadingData = perfLoadingData;
            holder.composerName.setText(performance.getComposerName());
            holder.workName.setText(performance.getWorkTitle());
            // The performers string is rendered as HTML.
            holder.performers.setText(Html.fromHtml(performance.getPerformersString()));
            holder.duration.setText(HandyUtils.formatDuration(performance.getDuration()));
        } else {
            AlbumTrackJson track = item.getTrack();
            id = track.getId();
            loadingData = trackLoadingData;
            // Track rows show the track value, then the subtitle, e.g. "3. Allegro".
            holder.title.setText(track.getTrack() + ". " + track.getSubtitle());
            holder.duration.setText(HandyUtils.formatDuration(track.getDuration()));
        }

        boolean isLoading = loadingData.isLoading(id);
        holder.loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // A running spinner hides the added flag, so at most one of the two is visible.
        holder.addedFlag.setVisibility(loadingData.isLoaded(id) && !isLoading ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        TextView composerName;
        TextView workName;
        TextView performers;
        TextView title;
        TextView duration;
        ImageView addedFlag;
        ProgressBar loadingIndicator;
    }
}
