/*
 * Binds rows of a work-and-composer cursor to must_know_item views. Each row shows the work title,
 * the composer name unless composerMode is on, a spinner while the row's w_is_loading column is 1,
 * and an added flag for performance ids recorded through markAsAdded. That record is a static set
 * shared by every instance, which save and restore copy to and from a Bundle as a long array.
 */
package com.privaza.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.privaza.R;

import java.util.HashSet;

/**
 * Shows the Must Know works (view work_And_Composer): work title, composer name
 * (unless all works are of one composer), loading and added-to-queue state.
 */
public class MustKnowAdapter extends CursorAdapter {

    /**
     * Static, so ids marked through one adapter show as added in every other adapter and outlive
     * the adapter itself.
     */
    private static HashSet<Long> added = new HashSet<Long>();
    private boolean composerMode;

    public MustKnowAdapter(Context context, Cursor cursor, boolean composerMode) {
        super(context, cursor, 0);
        this.composerMode = composerMode;
    }

    public void markAsAdded(long performanceId) {
        added.add(performanceId);
    }

    public boolean isLoaded(long performanceId) {
        return added.contains(performanceId);
    }

    /**
     * Writes the set as a long array under the key "added", in the set's iteration order.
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

    public void restore(Bundle savedInstanceState) {
        long[] a = savedInstanceState.getLongArray("added");
        // The array is absent when save never wrote to this Bundle, and restore then adds nothing.
        // Restoring only adds ids; it never removes ids already in the set.
        if (a != null) {
            for (long id : a) {
                added.add(id);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.must_know_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.workName = (TextView) view.findViewById(R.id.work_name);
        holder.composerName = (TextView) view.findViewById(R.id.composer_name);
        holder.addedFlag = (ImageView) view.findViewById(R.id.performance_added_flag);
        holder.loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        // Set once per inflated view; views are reused only within this adapter, so the mode still
        // holds for them.
        holder.composerName.setVisibility(composerMode ? View.GONE : View.VISIBLE);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.workName.setText(cursor.getString(cursor.getColumnIndex("w_title")));
        holder.composerName.setText(cursor.getString(cursor.getColumnIndex("c_name")));

        // The loading state comes from the cursor, while the added state comes from the in-memory
        // set.
        boolean isLoading = cursor.getInt(cursor.getColumnIndex("w_is_loading")) == 1;
        long performanceId = cursor.getLong(cursor.getColumnIndex("w_performance_id"));
        holder.loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        holder.addedFlag.setVisibility(isLoaded(performanceId) && !isLoading ? View.VISIBLE : View.GONE);

        // Alternates the two selector backgrounds by cursor position, starting with the even rows.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_selector_holo_light);
        } else {
            view.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
        }
    }

    private static class ViewHolder {
        TextView workName;
        TextView composerName;
        ImageView addedFlag;
        ProgressBar loadingIndicator;
    }
}
