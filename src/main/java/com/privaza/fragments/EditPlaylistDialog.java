/*
 * Edits a playlist through a local playlist_item table. On first creation it asks ServiceHelper to
 * fetch the items of the public playlist. A loader then shows that table sorted by ord, and each
 * row's remove button deletes its row through the content provider. Save collects the remaining
 * ids in order, sends them with both playlist ids to updatePlaylist, and shows a progress dialog.
 * Dismissing the dialog, unless for a configuration change, asks the service helper to clean up
 * the local items.
 */
package com.privaza.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.schema.CAProvider;

/**
 * Dialog that lists the items of one of my playlists, lets the user remove some
 * and saves the remaining ones.
 */
public class EditPlaylistDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_PUBLIC_PLAYLIST_ID = "arg_public_playlist_id";
    private static final String ARG_INTERNAL_PLAYLIST_ID = "arg_internal_playlist_id";

    private long publicPlaylistId;
    private long internalPlaylistId;
    private SimpleCursorAdapter adapter;

    /**
     * The clicked view's tag holds the playlist_item row id set in bindView. The delete removes
     * that row from the local provider only; the server learns of it on save.
     */
    private View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getContentResolver().delete(
                    CAProvider.getContentUri("playlist_item", (Long) v.getTag()), null, null);
        }
    };

    public static EditPlaylistDialog newInstance(long publicPlaylistId, long internalPlaylistId) {
        Bundle args = new Bundle();
        args.putLong(ARG_PUBLIC_PLAYLIST_ID, publicPlaylistId);
        args.putLong(ARG_INTERNAL_PLAYLIST_ID, internalPlaylistId);
        EditPlaylistDialog dialog = new EditPlaylistDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publicPlaylistId = getArguments().getLong(ARG_PUBLIC_PLAYLIST_ID);
        internalPlaylistId = getArguments().getLong(ARG_INTERNAL_PLAYLIST_ID);
        // Fetched only on a fresh start; after recreation the local table already holds the items
        // and any removals made so far.
        if (savedInstanceState == null) {
            PrivaZaApplication.getApplication().getServiceHelper().getPlaylistItems(publicPlaylistId);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog attaches the view itself.
        ListView list = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_playlist, null);
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.edit_playlist_item, null,
                new String[]{"title"}, new int[]{R.id.title}, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                View remove = view.findViewById(R.id.remove);
                // The tag and listener are set on every bind because list rows are reused for
                // different cursor rows.
                remove.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
                remove.setOnClickListener(removeListener);
            }
        };
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_playlist);
        builder.setView(list)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePlaylist();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the same loader id, initLoader reconnects to an existing loader instead of starting
        // a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped during a configuration change so that the recreated dialog still finds the local
        // items and the user's removals.
        if (!getActivity().isChangingConfigurations()) {
            PrivaZaApplication.getApplication().getServiceHelper().cleanPlaylistItems();
        }
    }

    private void savePlaylist() {
        // Sorted by ord like the list, so the saved order matches what the user saw.
        Cursor cursor = getActivity().getContentResolver().query(CAProvider.getContentUri("playlist_item"),
                new String[]{"_id"}, null, null, "ord");
        long[] ids = new long[cursor.getCount()];
        while (cursor.moveToNext()) {
            // getPosition is 0 for the first row after the first moveToNext, so ids is filled from
            // index 0 to count - 1.
            ids[cursor.getPosition()] = cursor.getLong(0);
        }
        cursor.close();

        PrivaZaApplication.getApplication().getServiceHelper()
                .updatePlaylist(publicPlaylistId, ids, internalPlaylistId);
        // Shown on the activity's fragment manager, so it outlives this dialog, which closes once
        // the button is pressed.
        new ProgressDialogFragment().show(getActivity().getSupportFragmentManager(), "progress");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns all columns, including _id, which CursorAdapter and bindView
        // need, and the title shown in each row.
        return new CursorLoader(getActivity(), CAProvider.getContentUri("playlist_item"),
                null, null, null, "ord");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    public static class ProgressDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Saving playlist");
            dialog.setMessage("Please wait");
            dialog.setCancelable(false);
            return dialog;
        }

    }

}
