/*
 * Shows a given list of PerformanceJson entries in performance_item rows, backed by ArrayAdapter's
 * own storage. For each row, getView copies the first two performers into instance fields, looks
 * up the row's child views and fills them, loading the image through CaPicasso. A per-instance set
 * of performance ids marks entries as added, which getView shows as a flag.
 */
package com.privaza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class WorkSearchAdapter extends ArrayAdapter<PerformanceJson> {

    private ImageView performance_picture;
    private ImageView performance_added_flag;
    private TextView performer_1_name;
    private TextView performer_1_type;
    private TextView performer_2_name;
    private TextView performer_2_type;
    private TextView tracks_and_duration;
    private List<PerformerJson> performerJsons = new ArrayList<PerformerJson>();
    String performer1, performer2, type1, type2;
    Context context;

    private ProgressBar loading_indicator;
    /**
     * Held by this instance alone, so marks last only as long as the adapter.
     */
    private HashSet<Long> added = new HashSet<Long>();



    public WorkSearchAdapter(final Context context, final List<PerformanceJson> performances) {
        super(context, 0, performances);
        this.context = context;
    }

    public HashSet<Long> getAdded() {
        return added;
    }

    /**
     * Adds without notifying, so the flag appears only on the next redraw.
     */
    public void markAsAdded(long performanceId) {
        added.add(performanceId);
    }

    public void clearAdded() {
        added.clear();
        notifyDataSetChanged();
    }


    public boolean isLoaded(long performanceId) {
        return added.contains(performanceId);
    }

    @Override
    public View getView(int position, View rootView, ViewGroup container) {

        PerformanceJson performanceJson = getItem(position);

        // Reset so a row never shows performers left over from a previous row
        performer1 = null;
        performer2 = null;
        type1 = null;
        type2 = null;

        // Only the first two performers are kept, and a third or later one is skipped. With a null
        // or empty list, all four strings stay null and the performer text views are set to null
        // text.
        performerJsons = performanceJson.getPerformers();
        if (performerJsons != null && !performerJsons.isEmpty()) {
            for (int i = 0; i < performerJsons.size(); i++) {
                if (i == 0) {
                    performer1 = performerJsons.get(i).getName();
                    type1 = performerJsons.get(i).getType();
                } else if (i == 1) {
                    performer2 = performerJsons.get(i).getName();
                    type2 = performerJsons.get(i).getType();
                }
            }
        }



        // Inflates only when no recycled view is given. No holder is kept, so the child views are
        // looked up again on every call.
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.performance_item, container, false);
        }

            performance_picture = (ImageView) rootView.findViewById(R.id.performance_picture);
            performance_added_flag = (ImageView) rootView.findViewById(R.id.performance_added_flag);
            performer_1_name = (TextView) rootView.findViewById(R.id.performer_1_name);
            performer_1_type = (TextView) rootView.findViewById(R.id.performer_1_type);
            performer_2_name = (TextView) rootView.findViewById(R.id.performer_2_name);
            performer_2_type = (TextView) rootView.findViewById(R.id.performer_2_type);
            tracks_and_duration = (TextView) rootView.findViewById(R.id.tracks_and_duration);


        // A null image path skips the load. Any pending request on the reused image view is
        // cancelled so a late result cannot overwrite it, and the default composer drawable is set
        // directly.
        if (performanceJson.getImageUrl() != null) {
            CaPicasso.with(context)
                    .load("https://media.example".concat(performanceJson.getImageUrl()))
                    .resizeDimen(R.dimen.image_dimensions_in_list, R.dimen.image_dimensions_in_list)
                    .centerCrop()
                    .placeholder(R.drawable.default_composer)
                    .error(R.drawable.default_composer)
                    .into(performance_picture);
        } else {
            CaPicasso.with(context).cancelRequest(performance_picture);
            performance_picture.setImageResource(R.drawable.default_composer);
        }

                // Unlike PerformancesAdapter, the flag ignores the loading state, and the track
                // text is built by concatenation: 3 tracks gives "3 tracks [" plus the formatted
                // duration plus "]".
                performance_added_flag.setVisibility(isLoaded(performanceJson.getId()) ? View.VISIBLE : View.GONE);
                performer_1_name.setText(performer1);
                performer_1_type.setText(type1);
                performer_2_name.setText(performer2);
                performer_2_type.setText(type2);
                tracks_and_duration.setText(performanceJson.getTracks() + " tracks [" +
                        HandyUtils.formatDuration(performanceJson.getDurationSeconds()) + "]");

                // Same parity rule as PerformancesAdapter: even positions get the plain selector,
                // odd positions the odd one.
                if (position % 2 == 0) {
                    rootView.setBackgroundResource(R.drawable.list_selector_holo_light);
                } else {
                    rootView.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
                }

        return rootView;
    }
}
