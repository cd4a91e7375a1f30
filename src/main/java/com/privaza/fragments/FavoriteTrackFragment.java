/*
 * Shows the user's favorite tracks from the content provider and lets a tap fetch one track's
 * data, while a service callback reacts to favorite-track commands. A CursorLoader on the
 * "favorite" URI, sorted by track_title, feeds FavlistsCursorAdapter, and each refresh asks the
 * service helper for favorites. The type argument picks the layout and gates the sign-in check and
 * the context menu: only type 1, which newInstance sets, gets them. The adapter keeps a set of ids
 * marked as added, which is cleared on start, on stop and when a command fails.
 */
package com.privaza.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.PrivaZaApplication;
import com.privaza.LoginActivity;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.FavoriteTrackCommand;
import com.privaza.service.commands.GetTrackData;
import com.privaza.service.commands.GetTracksCommand;

import java.util.HashSet;

public class FavoriteTrackFragment extends BottomPaneListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ServiceHelper.SFServiceCallbackListener {

    /**
     * Created in onActivityCreated, which precedes onStart in the fragment lifecycle, so onStart
     * and onStop can use it without a null check.
     */
    private FavlistsCursorAdapter adapter = null;
    public static final String ARG_TYPE_ID = "arg_type_id";
    public static final String ARG_CHOOSER = "arg_chooser";

    /**
     * Read from the arguments in onCreate. Only FAVORITE_TRACK (1) selects the playlist layout,
     * the sign-in overlay and the context menu.
     */
    private int type;
    /**
     * Passed to markAsAdded when a FavoriteTrackCommand succeeds.
     */
    private int position;
    private static final int FAVORITE_TRACK = 1;
    private ProgressBar buffering_indicator;
    /**
     * Defaults to false when ARG_CHOOSER is absent, as it is for fragments built by newInstance.
     */
    private boolean isChooser = false;
    /**
     * Inflated lazily from a ViewStub the first time the user is found signed out. After that it
     * is only toggled between visible and gone.
     */
    private View notSignedIn;
    private Button signIn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes getArguments is non-null; newInstance always supplies a bundle.
        type = getArguments().getInt(ARG_TYPE_ID);
        isChooser = getArguments().getBoolean(ARG_CHOOSER, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here. initLoader reuses an existing loader with that id
        // rather than starting a new query.
        getLoaderManager().initLoader(0, null, this);
        // The adapter starts with no cursor and shows nothing until onLoadFinished swaps one in.
        setListAdapter(adapter = new FavlistsCursorAdapter(getActivity()));

        if (type == FAVORITE_TRACK) {
            registerForContextMenu(getListView());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For favorite tracks the layout is fragment_playlist, which must contain the
        // not_logged_in_stub that refreshSighedInStatus inflates; other types get fragment_list.
        if (type == FAVORITE_TRACK) {
            return inflater.inflate(R.layout.fragment_playlist, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_list, container, false);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // May be null if the layout lacks this id, hence the null checks before each use.
        buffering_indicator = (ProgressBar) view.findViewById(R.id.buffering_indicator);
    }

    @Override
    protected void onBottomPaneClicked() {
        super.onBottomPaneClicked();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing on both start and stop means the added marks last only while the fragment is
        // started. clearAdded also redraws the list.
        adapter.clearAdded();
        Log.d("onStart", "clearAdded");


    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checking sign-in on resume lets the overlay update after returning from
        // LoginActivity; refresh then requests favorites.
        if (type == FAVORITE_TRACK) refreshSighedInStatus();
        refresh();

    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.clearAdded();
        Log.d("onStop", "clearAdded");
    }

    /**
     * Swaps between the sign-in overlay and the list. When signed out, it shows the overlay
     * (inflating it and wiring its button to LoginActivity on first use) and hides the list. When
     * signed in, it hides the overlay if it exists and shows the list.
     */
    private void refreshSighedInStatus() {
        if (!PrivaZaApplication.getApplication().getUserManager().isSignedIn()) {
            if (notSignedIn == null) {
                // A ViewStub can be inflated only once, so the result is kept in notSignedIn and
                // later calls only change its visibility.
                notSignedIn = ((ViewStub) getView().findViewById(R.id.not_logged_in_stub)).inflate();
                signIn = (Button) getView().findViewById(R.id.button_signIn);
                signIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(loginIntent);
                    }
                });
            } else {
                notSignedIn.setVisibility(View.VISIBLE);
            }
            getListView().setVisibility(View.GONE);
        } else {
            if (notSignedIn != null) {
                notSignedIn.setVisibility(View.GONE);
            }
            getListView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onServiceCallback(int requestId, Intent originalIntent, int resultCode, Bundle resultData) {
        // Only results whose original intent carries a FavoriteTrackCommand are handled. On
        // success, the item is marked, playback starts and the bottom panel wakes. On failure, the
        // user sees either a queue-full dialog or an error toast, and the bottom pane fades if it
        // is shown.
        if (originalIntent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof FavoriteTrackCommand) {
            if (resultCode == BaseCommand.RESULT_SUCCESS) {
                // The callback can arrive after the fragment is detached, when getActivity is
                // null, so UI work is skipped in that case.
                if (getActivity() != null) {
                    // mark the current item as added
                    adapter.markAsAdded(position);
                    adapter.notifyDataSetChanged();
                    AudioServiceCompat.startPlayingSomething(getActivity());
                    wakeBottomPanel();
                }
            } else {
                // A failure with QUEUE_FULL set in its result bundle gets a dialog. Any other
                // failure, including one with a null bundle, clears the added marks and shows the
                // load-error toast.
                if (getActivity() != null && resultData != null && resultData.getBoolean(GetTracksCommand.QUEUE_FULL)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.queue_is_full);
                    builder.setMessage(R.string.queue_limit_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                } else {
                    if (getActivity() != null) {
                        adapter.clearAdded();
                        Toast.makeText(getActivity(), R.string.performance_load_error, Toast.LENGTH_LONG).show();
                    }
                }
                if (isBottomPaneVisible()) {
                    enqueueBottomPaneFadeOut();
                }
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row of the provider's "favorite" URI with no projection or filter, sorted
        // by track_title.
        return new CursorLoader(getActivity(), CAProvider.getContentUri("favorite"), null, null, null, "track_title");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
        // closes it.
        adapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
        // to close.
        adapter.swapCursor(null);
    }


    /**
     * Only ARG_TYPE_ID is set, to FAVORITE_TRACK, so instances built here always use the
     * sign-in-aware playlist layout.
     */
    public static FavoriteTrackFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_ID, FAVORITE_TRACK);
        FavoriteTrackFragment fav = new FavoriteTrackFragment();
        fav.setArguments(args);
        return fav;

    }

    /**
     * Public so the host can trigger a reload. It updates sign-in visibility for the
     * favorite-track type, then asks the service helper to fetch favorites.
     */
    public void refresh() {
        if (type == FAVORITE_TRACK) refreshSighedInStatus();
        PrivaZaApplication.getApplication().getServiceHelper().getFavorites();
    }

    public class FavlistsCursorAdapter extends CursorAdapter {
        /**
         * Resolved once per adapter from the enclosing fragment's resources, so the fragment must
         * already be attached when the adapter is built.
         */
        int thumbnailDimensions = getResources().getDimensionPixelSize(R.dimen.image_dimensions_in_list);
        /**
         * Ids of rows marked as added; isLoaded checks membership, and the set ignores duplicate
         * marks.
         */
        private HashSet<Long> added = new HashSet<Long>();

        public FavlistsCursorAdapter(Context context) {
            super(context, null, 0);
        }

        public HashSet<Long> getAdded() {
            return added;
        }

        public void markAsAdded(long id) {
            added.add(id);
        }

        public void clearAdded() {
            added.clear();
            // Makes bound rows redraw once the set is emptied.
            notifyDataSetChanged();
        }

        public boolean isLoaded(long id) {
            return added.contains(id);
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.favorite_list_item, parent, false);
            // The holder caches child views on the row, so bindView can read them from the tag
            // instead of searching the view tree on each bind.
            ViewHolder holder = new ViewHolder();
            holder.track_title = (TextView) view.findViewById(R.id.track_title_fav);
            holder.composer = (TextView) view.findViewById(R.id.composer_name_fav);
            holder.viewParent = (RelativeLayout) view.findViewById(R.id.favorite_list_row);
            holder.image_view = (ImageView) view.findViewById(R.id.fav_composer_picture);
            view.setTag(holder);
            return view;

        }


        @Override
        public void bindView(View view, final Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // Columns are looked up by name, and getColumnIndex returns -1 for a missing column,
            // so the cursor must include track_title and recording_id.
            holder.track_title.setText(cursor.getString(cursor.getColumnIndex("track_title")));
            Log.d("Track_title_data", cursor.getString(cursor.getColumnIndex(("recording_id"))));

            // Even cursor positions get the normal selector and odd positions the alternate one,
            // so rows 0, 2 and 4 share one background and rows 1, 3 and 5 the other.
            if (cursor.getPosition() % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_selector_holo_light);
            } else {
                view.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
            }

            // Captured as final so the click listener, which is re-set on each bind, acts on this
            // row's recording even after the view is recycled.
            final String recordingId = cursor.getString(cursor.getColumnIndex("recording_id"));

            holder.viewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buffering_indicator != null)
                        buffering_indicator.setVisibility(View.VISIBLE);
                    cancelBottomPaneFadeOut();

                    try {
                        // get() waits for the GetTrackData task to finish before the bottom panel
                        // wakes, and any exception from the task lands in the catch below.
                        GetTrackData trackData = new GetTrackData(recordingId);
                        trackData.execute(context).get();
                        wakeBottomPanel();

                        // The indicator stays visible for 2000 ms after the task returns, then
                        // hides if the fragment still holds it.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (buffering_indicator != null)
                                    buffering_indicator.setVisibility(View.GONE);
                            }
                        }, 2000);

                    } catch (Exception e) {
                        // On failure the indicator hides at once and the user sees the load-error
                        // toast.
                        Log.e("favTtr", e.toString());
                        e.printStackTrace();
                        if (buffering_indicator != null)
                            buffering_indicator.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.performance_load_error, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

    }

    /**
     * Static, so it holds no reference to the fragment; newView fills only four of its fields.
     */
    public static class ViewHolder {
        TextView track_title;
        TextView composer;
        RelativeLayout viewParent;
        ImageView image_view;
        ProgressBar loadingProgress;
        TextView performer_name;
        TextView performer_type;
    }
}
