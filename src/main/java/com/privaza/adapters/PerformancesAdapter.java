/*
 * Turns the rows of a performance cursor into PerformanceJson objects and binds them to
 * performance_item list rows. Each swapCursor call rebuilds the list from scratch, reading every
 * row through createPerformanceJson. getView renders one entry using a ViewHolder cached in the
 * row's tag. A static set of performance ids, shared by every instance of the adapter, records
 * which performances were marked as added. getView shows a flag for those ids, and save and
 * restore carry the set through a Bundle.
 */
package com.privaza.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privaza.R;
import com.privaza.service.dto.PerformanceJson;
import com.privaza.service.dto.PerformerJson;
import com.privaza.utils.CaPicasso;
import com.privaza.utils.HandyUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PerformancesAdapter extends BaseAdapter {

    private Context context;
    /**
     * Static, so marks outlive any single adapter and every instance sees them at once; getAdded
     * returns this live set itself.
     */
    private static HashSet<Long> added = new HashSet<Long>();
    private ArrayList<PerformanceJson> performance = new ArrayList<PerformanceJson>();

    public PerformancesAdapter(Context context) {
        this.context = context;
    }

    public static HashSet<Long> getAdded() {
        return added;
    }

    /**
     * Replaces the whole list with the cursor's rows. A null or closed cursor leaves the list
     * empty, and each path calls notifyDataSetChanged so the view redraws either way.
     */
    public void swapCursor(Cursor cursor) {
        performance.clear();
        if (cursor == null) {
            notifyDataSetChanged();
            return;
        }
        if (cursor.isClosed()) {
            notifyDataSetChanged();
            return;
        }

        // Rewinds before the loop so every row is read even if the caller already moved the
        // cursor; moveToNext from -1 lands on row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            PerformanceJson performanceJson = createPerformanceJson(cursor);
            performance.add(performanceJson);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds one entry from the cursor's current row and accepts two row shapes. When a work_name
     * column exists, the id comes from _id and the title from work_name; otherwise they come from
     * performance__id and performance_work_title. The remaining columns are read by the same names
     * in both shapes.
     */
    private PerformanceJson createPerformanceJson(Cursor cursor) {
        final int keyWorkName = cursor.getColumnIndex("work_name");
        boolean isPerformanceCreatedFromWork = -1 != keyWorkName;

        PerformanceJson performanceJson = new PerformanceJson();
        if (isPerformanceCreatedFromWork)
            performanceJson.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        else
            performanceJson.setId(cursor.getLong(cursor.getColumnIndex("performance__id")));

        performanceJson.setAlbumId(cursor.getLong(cursor.getColumnIndex("performance_album_id")));
        performanceJson.setImageUrl(cursor.getString(cursor.getColumnIndex("performance_image_url")));
        performanceJson.setReleaseDate(cursor.getString(cursor.getColumnIndex("performance_release_date")));
        performanceJson.setComposerName(cursor.getString(cursor.getColumnIndex("performance_composer_name")));
        if (isPerformanceCreatedFromWork)
            performanceJson.setWorkTitle(cursor.getString(cursor.getColumnIndex("work_name")));
        else
            performanceJson.setWorkTitle(cursor.getString(cursor.getColumnIndex("performance_work_title")));

        // Loading is stored as an int column, and only exactly 1 counts as true, so 0 or 2 both
        // give false.
        performanceJson.setLoading((cursor.getInt(cursor.getColumnIndex("performance_is_loading")) == 1));
        performanceJson.setTracks(cursor.getInt(cursor.getColumnIndex("performance_tracks")));
        performanceJson.setDurationSeconds(cursor.getInt(cursor.getColumnIndex("performance_dur")));

        // At most two performers are read, from fixed column pairs, and a pair is added only when
        // its name is not null. If name 1 is null and name 2 is set, the list holds one performer,
        // the second, at index 0.
        performanceJson.setPerformers(new ArrayList<PerformerJson>());
        final int keyPerformer1Name = cursor.getColumnIndex("performance_perf_1_name");
        final int keyPerformer1Type = cursor.getColumnIndex("performance_perf_1_type");
        final int keyPerformer2Name = cursor.getColumnIndex("performance_perf_2_name");
        final int keyPerformer2Type = cursor.getColumnIndex("performance_perf_2_type");

        if (!cursor.isNull(keyPerformer1Name)) {
            PerformerJson performerJson = new PerformerJson();
            performerJson.setName(cursor.getString(keyPerformer1Name));
            performerJson.setType(cursor.getString(keyPerformer1Type));
            performanceJson.getPerformers().add(performerJson);
        }
        if (!cursor.isNull(keyPerformer2Name)) {
            PerformerJson performerJson = new PerformerJson();
            performerJson.setName(cursor.getString(keyPerformer2Name));
            performerJson.setType(cursor.getString(keyPerformer2Type));
            performanceJson.getPerformers().add(performerJson);
        }

        return performanceJson;
    }

    /**
     * Only adds to the set without notifying, so the flag appears on the next redraw; clearAdded,
     * by contrast, empties the set and notifies at once.
     */
    public void markAsAdded(long performanceId) {
        added.add(performanceId);
    }

    public void clearAdded() {
        added.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the set into a long array under the key added, in the set's iteration order.
     */
    public void save(Bundle outState) {
        long[] a = new long[added.size()];
        int i = 0;
        for (Long id : added) {
            a[i] = id;
            i++;
        }
        outState.putLongArray("added", a);
    }

    /**
     * Merges the saved ids into the current set rather than replacing it; ids already present stay
     * and duplicates collapse. A missing key leaves the set unchanged.
     */
    public void restore(Bundle savedInstanceState) {
        long[] a = savedInstanceState.getLongArray("added");
        if (a != null) {
            for (long id : a) {
                added.add(id);
            }
        }
    }

    @Override
    public int getCount() {
        return performance.size();
    }

    @Override
    public Object getItem(int position) {
        return performance.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the performance id as the row id rather than the position.
        return performance.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches the child views only for a fresh row; a recycled convertView already
        // carries its ViewHolder in its tag, which is read back below.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.performance_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.performanceImage = (ImageView) convertView.findViewById(R.id.performance_picture);
            viewHolder.performanceImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.addedFlag = (ImageView) convertView.findViewById(R.id.performance_added_flag);
            viewHolder.composerName = (TextView) convertView.findViewById(R.id.composer_name);
            viewHolder.workName = (TextView) convertView.findViewById(R.id.work_name);
            viewHolder.performer1Name = (TextView) convertView.findViewById(R.id.performer_1_name);
            viewHolder.performer1Type = (TextView) convertView.findViewById(R.id.performer_1_type);
            viewHolder.performer2Name = (TextView) convertView.findViewById(R.id.performer_2_name);
            viewHolder.performer2Type = (TextView) convertView.findViewById(R.id.performer_2_type);
            viewHolder.tracksInfo = (TextView) convertView.findViewById(R.id.tracks_and_duration);
            viewHolder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.loading_indicator);

            convertView.setTag(viewHolder);
        }

        // Set on every call because a recycled row may come from a position of the other parity:
        // row 0 gets the even selector, row 1 the odd one.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.list_selector_holo_light);
        } else {
            convertView.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
        }

        viewHolder = (ViewHolder) convertView.getTag();

        PerformanceJson performanceJson = (PerformanceJson) getItem(position);

        boolean isLoading = performanceJson.isLoading();

        // The added flag and the spinner never show together. An id in the added set shows the
        // flag only while the entry is not loading, and a loading entry shows the spinner instead.
        viewHolder.addedFlag.setVisibility(isLoaded(performanceJson.getId()) && !isLoading ? View.VISIBLE : View.GONE);
        viewHolder.loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        String imageUrl = performanceJson.getImageUrl();
        // The stored image path is appended to a fixed base URL; the default album drawable shows
        // while loading and on error.
        CaPicasso.with(this.context)
                .load("https://media.example".concat(imageUrl))
                .placeholder(R.drawable.default_album)
                .error(R.drawable.default_album)
                .into(viewHolder.performanceImage);

        final int tracks = performanceJson.getTracks();
        final int durationSeconds = performanceJson.getDurationSeconds();

        // Composer and work title are shown or hidden as a pair, keyed on the composer name alone,
        // so an empty composer hides the title even if one is set.
        if (!TextUtils.isEmpty(performanceJson.getComposerName())) {
            viewHolder.composerName.setVisibility(View.VISIBLE);
            viewHolder.workName.setVisibility(View.VISIBLE);

            viewHolder.composerName.setText(performanceJson.getComposerName());
            viewHolder.workName.setText(performanceJson.getWorkTitle());
        } else {
            viewHolder.composerName.setVisibility(View.GONE);
            viewHolder.workName.setVisibility(View.GONE);
        }


        // The track count picks the plural form and is also the first format argument, with the
        // formatted duration second; for 1 track the singular pattern is used.
        viewHolder.tracksInfo.setText(
                context.getResources().getQuantityString(
                        R.plurals.tracks_info_pattern,
                        tracks, tracks, HandyUtils.formatDuration(durationSeconds)));


        // Every performer view gets its visibility set on each call, since a recycled row may keep
        // the visibility from an earlier entry.
        List<PerformerJson> performers = performanceJson.getPerformers();
        if (performers.size() > 0) {
            viewHolder.performer1Name.setVisibility(View.VISIBLE);
            viewHolder.performer1Type.setVisibility(View.VISIBLE);

            viewHolder.performer1Name.setText(performers.get(0).getName());
            viewHolder.performer1Type.setText(performers.get(0).getType());

            if (performers.size() > 1) {
                viewHolder.performer2Name.setVisibility(View.VISIBLE);
                viewHolder.performer2Type.setVisibility(View.VISIBLE);

                viewHolder.performer2Name.setText(performers.get(1).getName());
                viewHolder.performer2Type.setText(performers.get(1).getType());
            } else {
                viewHolder.performer2Name.setVisibility(View.GONE);
                viewHolder.performer2Type.setVisibility(View.GONE);
            }
        } else {
            viewHolder.performer1Name.setVisibility(View.GONE);
            viewHolder.performer1Type.setVisibility(View.GONE);

            viewHolder.performer2Name.setVisibility(View.GONE);
            viewHolder.performer2Type.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Checks the shared static set, so marks made through any instance count.
     */
    public boolean isLoaded(long performanceId) {
        return added.contains(performanceId);
    }

    /**
     * Holds the child views of one inflated row so recycled rows skip repeated findViewById
     * lookups.
     */
    private static class ViewHolder {
        ImageView performanceImage;
        ImageView addedFlag;
        TextView composerName;
        TextView workName;
        TextView performer1Name;
        TextView performer1Type;
        TextView performer2Name;
        TextView performer2Type;
        TextView tracksInfo;
        ProgressBar loadingIndicator;
    }
}
