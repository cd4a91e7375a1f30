/*
 * Shows the performances of one work, or of one performer when a performer is passed in the
 * arguments, as a list backed by a content-provider cursor, and queues a chosen performance's
 * tracks through the service helper. onActivityCreated picks the mode from the arguments, starts a
 * CursorLoader for the matching provider view, and asks the service helper once to fetch
 * performances, after which the loader refills the adapter as rows land. In work mode an
 * AsyncQueryHandler fills the header with work and composer details. Track requests are matched by
 * tracksRequestId, so only the matching service callback, received between onResume and onPause,
 * updates the adapter and starts playback. The radio buttons run a background task that fetches a
 * stream, inserts its tracks into the queue table and starts playback.
 */
package com.privaza.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.AddToPlaylistActivity;
import com.privaza.AlbumDetailsActivity;
import com.privaza.BaseActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.adapters.PerformancesAdapter;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.GetTracksCommand;
import com.privaza.service.dto.PerformanceJson;
import com.privaza.service.dto.PerformerJson;
import com.privaza.service.dto.RadioJSON;
import com.privaza.service.dto.Track;
import com.privaza.utils.CaPicasso;
import com.privaza.utils.HandyUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkDetailFragment extends BottomPaneListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ServiceHelper.SFServiceCallbackListener {

    public static final String ARG_WORK_ID = "arg_work_id";

    public static final String ARG_PERFORMER = "arg_performer";

    private static final int LOADER_ID_WORK = 0, LOADER_ID_PERFORMER = 1;
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog_tag";
    private static final String LOADED_STATE = "loaded";
    /**
     * Holds the fragment whose view was most recently inflated, set in onCreateView and handed out
     * by getInstance; it is private and this class never clears it, so it can outlive that
     * fragment's view.
     */
    private static WorkDetailFragment mWorkDetailFragment;
    /**
     * Stored into HandyUtils.radioFrom by GetStreamTask to record this screen as the source of the
     * radio stream.
     */
    public static String workDetailFragment = "workDetailFragment";
    public String TAG = "Work_Detail_Fragment";
    private TextView composerName, workName, performancesCount;
    private ImageView composerPicture;
    private long workId;
    private InfoLoader infoLoader;
    private PerformancesAdapter cursorAdapter;
    /**
     * -1 means no track request is outstanding; it takes the id returned by loadTracksToQueue and
     * goes back to -1 when the matching callback arrives or when onResume finds the request no
     * longer pending.
     */
    private int tracksRequestId = -1;
    /**
     * Records that the performances fetch was already requested; it is saved in the instance state
     * so a recreated fragment reuses the provider data instead of fetching again.
     */
    private boolean loaded = false;
    private boolean performerMode = false;
    private PerformerJson performer;
    private ProgressBar buffering_indicator;
    /**
     * Last list position tapped; a second tap on the same position only shows a toast, and
     * onResume resets it to -1 after a cross click.
     */
    private int previousPos = -1;
    Context context;
    private Button playRadioCompBtn, playRadioPerfBtn;
    private final String composerStr = "composer";
    private final String performerStr = "performer";
    /**
     * Remembers which radio kind, composer or performer, was last checked so onActivityResult can
     * run the same check again.
     */
    private String checkRadioStr = "";

    public static WorkDetailFragment getInstance() {
        return mWorkDetailFragment;
    }

    /**
     * Filled from the first entry of a non-empty radio check response and sent as radio_id by
     * GetStreamTask; it stays empty until such a response arrives.
     */
    private String radioID = "";
    private String composerId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here rather than in onCreate, so getInstance returns null until this fragment
        // first inflates its view.
        mWorkDetailFragment = this;
        return inflater.inflate(R.layout.fragment_work_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        composerName = (TextView) view.findViewById(R.id.composer_name);
        workName = (TextView) view.findViewById(R.id.work_name);
        performancesCount = (TextView) view.findViewById(R.id.performances_count);
        composerPicture = (ImageView) view.findViewById(R.id.composer_picture);
        buffering_indicator = (ProgressBar) view.findViewById(R.id.buffering_indicator);
        playRadioCompBtn = (Button) view.findViewById(R.id.playRadioCompBtn);
        playRadioPerfBtn = (Button) view.findViewById(R.id.playRadioPerfBtn);

        // onLoadFinished writes the row count into this view after swapping the cursor, so this
        // watcher is what hides the indicator shown in onCreateLoader; with zero rows the count
        // reads "0" and the indicator stays visible.
        performancesCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (cursorAdapter != null && buffering_indicator != null && cursorAdapter.getCount() > 0) {
                    buffering_indicator.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Both radio buttons start the same stream task with FROM_LIST, so each plays whatever
        // radioID the latest successful check stored.
        playRadioCompBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStream(HandyUtils.FROM_LIST);
            }
        });

        playRadioPerfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStream(HandyUtils.FROM_LIST);
            }
        });

    }

    /********
     * Description : Fetches the radio stream, queues its tracks
     * and starts playback
     * ********/
    public void getStream(String listOrPlayer) {
        Log.d(TAG, "getStream=" + "queueSize=" + listOrPlayer);
        // Every call starts a new task; passing FROM_PLAYER suppresses the indicator, the button
        // lock and the automatic playback start inside the task.
        new GetStreamTask(listOrPlayer).execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // A missing work id reads as -1; the mode is decided by whether a performer parcelable is
        // present, not by the work id.
        workId = args.getLong(ARG_WORK_ID, -1);
        performer = args.getParcelable(ARG_PERFORMER);
        performerMode = performer != null;

        if (!performerMode) {
            // The query handler exists only in work mode, and loadWorkInfo relies on it being set
            // first.
            infoLoader = new InfoLoader(getActivity().getContentResolver(), this);
            loadWorkInfo();
        } else {
            // Performer mode has no work header to fill, so the header is hidden and the performer
            // radio check runs at once instead of after a query.
            hideWorkDetailContainer();
            checkRadioStr = performerStr;
            checkRadio(checkRadioStr);
        }

        registerForContextMenu(getListView());
        // The adapter is set before the loader starts so onLoadFinished and onLoaderReset always
        // have an adapter to swap cursors into.
        setListAdapter(cursorAdapter = new PerformancesAdapter(getActivity()));
        // The loader id follows the work id, while the fetch below follows the performer; a work
        // id of -1 selects the performer loader, which reads performer.getId().
        getLoaderManager().initLoader(workId != -1 ? LOADER_ID_WORK : LOADER_ID_PERFORMER, null, this);

        // Restoring the adapter brings back its added marks, and restoring loaded keeps the fetch
        // below from repeating after recreation.
        if (savedInstanceState != null) {
            cursorAdapter.restore(savedInstanceState);
            loaded = savedInstanceState.getBoolean(LOADED_STATE, false);
        }

        // The flag is set before the request, so the performances are requested at most once per
        // saved-state lifetime.
        if (!loaded) {
            loaded = true;

            if (performer == null)
                PrivaZaApplication.getApplication().getServiceHelper().getPerformances(workId);
            else
                PrivaZaApplication.getApplication().getServiceHelper().getPerformances(performer.getId());
        }

    }

    private void hideWorkDetailContainer() {
        // Some layouts lack the scroll view around the header, hence the null check on it only.
        getView().findViewById(R.id.work_detail_container).setVisibility(View.GONE);
        View scrollContainer = getView().findViewById(R.id.work_detail_container_scroll_view);
        if (scrollContainer != null)
            scrollContainer.setVisibility(View.GONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // Tapping row 3 twice in a row shows the toast on the second tap; tapping 3, 5, 3 loads
        // row 3 again, and startPerformanceLoading then checks the adapter's own loaded state.
        if (position == previousPos) {
            Toast.makeText(getActivity(), R.string.this_performance_is_already_in_your_queue_, Toast.LENGTH_SHORT).show();
        } else
            startPerformanceLoading(id);

        previousPos = position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cursorAdapter.save(outState);
        outState.putBoolean(LOADED_STATE, loaded);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.menu_work_detail, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        PerformanceJson performance = (PerformanceJson) cursorAdapter.getItem(info.position);
        // The view album entry is offered only when the performance has a positive album id.
        menu.findItem(R.id.menu_item_view_album).setVisible(performance.getAlbumId() > 0);

    }

    @Override
    protected void onBottomPaneClicked() {
        super.onBottomPaneClicked();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the cursor row id, which the handlers below use as the performance id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_item_add_to_playlist:
                openPlaylistChooser(info.id);
                return true;
            case R.id.menu_item_add_to_queue:
                startPerformanceLoading(info.id);
                return true;
            case R.id.menu_item_view_album:
                PerformanceJson performance = (PerformanceJson) cursorAdapter.getItem(info.position);
                AlbumDetailsActivity.viewAlbum(getActivity(), performance.getAlbumId());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Signed-in users get the playlist picker with the performance id; anyone else gets the
     * subscribe dialog instead.
     */
    private void openPlaylistChooser(long performanceId) {

        if (PrivaZaApplication.getApplication().getUserManager().isSignedIn()) {
            Intent result = new Intent(getActivity(), AddToPlaylistActivity.class);
            result.putExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_ID, performanceId);
            startActivity(result);
        } else {
            new SubscribeDialogFragment().show(getFragmentManager(), "subscr_dialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isCrossClick is a one-shot flag: the window ignores touches and the indicator shows for
        // 4000 ms, then both are restored, and the flag is cleared so this runs once per setting.
        if (HandyUtils.isCrossClick) {
            previousPos = -1;
            buffering_indicator.setVisibility(View.VISIBLE);
            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    buffering_indicator.setVisibility(View.GONE);
                    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }, 4000);
            HandyUtils.isCrossClick = false;
        }
        // Redraws rows so added marks changed while the fragment was paused appear.
        cursorAdapter.notifyDataSetChanged();
        // The listener is registered only while resumed, so a callback can be missed; if the
        // tracked request finished meanwhile, the progress dialog is dismissed and the id cleared
        // here.
        PrivaZaApplication.getApplication().getServiceHelper().addListener(this);
        if (tracksRequestId != -1 && !PrivaZaApplication.getApplication().getServiceHelper().isPending(tracksRequestId)) {
            dismissProgressDialogIfExists();
            tracksRequestId = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PrivaZaApplication.getApplication().getServiceHelper().removeListener(this);
    }

    private void loadWorkInfo() {
        // Queries the combined work and composer view for this work id; the token 0 and null
        // cookie are not read by onQueryComplete.
        infoLoader.startQuery(0, null, CAProvider.getContentUri("lib_work_and_composer"), null, "_id = ?",
                HandyUtils.longsAsStringArray(workId), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The indicator is shown each time a loader is created and is hidden by the count watcher
        // once rows exist.
        if (buffering_indicator != null)
            buffering_indicator.setVisibility(View.VISIBLE);

        // Both loaders order rows by performance_ord; the performer loader filters on the
        // performer's id.
        if (id == LOADER_ID_WORK) {
            String[] workIdArgs = HandyUtils.longsAsStringArray(workId);
            return new CursorLoader(getActivity(), CAProvider.getContentUri("performance_and_performers"),
                    null, "work__id = ?", workIdArgs, "performance_ord");
        } else {
            return new CursorLoader(getActivity(), CAProvider.getContentUri("performers_performances"),
                    null, "pp_performer_id = ?", new String[]{performer.getId()}, "performance_ord");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursorAdapter.swapCursor(data);
        performancesCount.setText(String.valueOf(cursorAdapter.getCount()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can close it.
        cursorAdapter.swapCursor(null);
    }

    private void startPerformanceLoading(long performanceId) {
        // A performance already loaded is only marked added with a toast; otherwise a new track
        // request starts and its id replaces any earlier one, so only the latest request's
        // callback is handled.
        if (cursorAdapter.isLoaded(performanceId)) {
            cursorAdapter.markAsAdded(performanceId);
            cursorAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.this_performance_is_already_in_your_queue_, Toast.LENGTH_SHORT).show();
        } else {
            cancelBottomPaneFadeOut();
            tracksRequestId = PrivaZaApplication.getApplication().getServiceHelper().loadTracksToQueue(performanceId);
            wakeBottomPanel();
        }
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle payload) {
        // Callbacks for other requests are ignored.
        if (requestId == tracksRequestId) {
            tracksRequestId = -1;
            dismissProgressDialogIfExists();
            ((BaseActivity) getActivity()).checkQueue();
            if (resultCode == BaseCommand.RESULT_SUCCESS) {
                // The id marked added comes from the callback payload, not from the row that was
                // tapped.
                cursorAdapter.markAsAdded(payload.getLong(GetTracksCommand.PERFORMANCE_ID));
                cursorAdapter.notifyDataSetChanged();
                // if not started play yet
                AudioServiceCompat.startPlayingSomething(getActivity());
                wakeBottomPanel();
            } else {
                // loading didn't go well
                if (payload != null && payload.getBoolean(GetTracksCommand.QUEUE_FULL)) {
                    // failed due to full queue
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    dlg.setTitle(R.string.queue_is_full);
                    dlg.setMessage(R.string.queue_limit_message);
                    dlg.setCancelable(true);
                    dlg.setPositiveButton(android.R.string.ok, null);
                    dlg.show();

                } else {
                    Toast.makeText(getActivity(), R.string.performance_load_error, Toast.LENGTH_LONG).show();
                }
                // After a failure the bottom pane fades out only if it is currently showing.
                if (isBottomPaneVisible())
                    enqueueBottomPaneFadeOut();
            }
        }
    }

    private void dismissProgressDialogIfExists() {
        // The progress dialog is found by tag, and nothing happens when none is showing.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Holds the fragment weakly so a pending query does not keep it alive; if the fragment is
     * gone, the result is dropped but the cursor is still closed.
     */
    private static class InfoLoader extends AsyncQueryHandler {

        private WeakReference<WorkDetailFragment> fragmentRef;

        public InfoLoader(ContentResolver cr, WorkDetailFragment fragment) {
            super(cr);
            fragmentRef = new WeakReference<WorkDetailFragment>(fragment);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // Only the first row is read; an empty cursor leaves the header as it was.
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("c_first_name")) + " " +
                        cursor.getString(cursor.getColumnIndex("c_last_name"));
                String workName = cursor.getString(cursor.getColumnIndex("w_name"));
                String pictureUrl = cursor.getString(cursor.getColumnIndex("c_image_url"));
                String composerId = cursor.getString(cursor.getColumnIndex("w_composer_id"));

                WorkDetailFragment fragment = fragmentRef.get();

                if (fragment != null) {
                    fragment.setWorkAndComposerInfo(name, workName, pictureUrl, composerId);
                }
            }

            cursor.close();
        }
    }

    /**
     * Fills the header, stores the composer id and then runs the composer radio check that depends
     * on it; the picture, when present, is resized to the list image size, center-cropped and
     * falls back to the default composer drawable.
     */
    public void setWorkAndComposerInfo(String name, String workName, String pictureUrl, String composerId) {
        composerName.setText(name);
        this.workName.setText(workName);

        this.composerId = composerId;
        checkRadioStr = composerStr;
        checkRadio(checkRadioStr);

        if (pictureUrl != null)
            CaPicasso.with(getActivity()).load("https://www.music-archive.example" + pictureUrl).resizeDimen(
                    R.dimen.image_dimensions_in_list, R.dimen.image_dimensions_in_list).centerCrop()
                    .placeholder(R.drawable.default_composer).error(R.drawable.default_composer).into(composerPicture);
    }

    private void checkRadio(String composerPerformer) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode=" + requestCode + "=" + "resultCode=" + resultCode + "=" + "data=" + data);
        // A result with request code 1 and RESULT_OK repeats the last radio check, but only if one
        // was recorded.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (!TextUtils.isEmpty(checkRadioStr)) {
                checkRadio(checkRadioStr);
            }
        }
    }

    /********
     * Description : This task checks availability of radio
     * for the respective composer/performer.
     * If available, the matching radio button is made visible
     * and the radio id is stored.
     * ********/
    class CheckRadioAvaiableTask extends AsyncTask<Void, Void, String> {

        /**
         * Decides both which id is sent and which button is shown when a radio exists.
         */
        private String composerPerformer;

        public CheckRadioAvaiableTask(String composerPerformer) {
            this.composerPerformer = composerPerformer;
        }

        @Override
        protected String doInBackground(Void... voids) {

            String result = null;

            // Composer mode sends the stored composer id; any other value sends the performer's
            // id.
            String id = this.composerPerformer.equalsIgnoreCase(composerStr) ?
                    "" + composerId : performer.getId(); // Get the composerId or performerId
            String compOrPerfIdStr = this.composerPerformer.equalsIgnoreCase(composerStr) ?
                    "composer_id" : "performer_id";
            String workIdStr = "" + workId;

            try {
                // The request sends mode=library plus either composer_id or performer_id, chosen
                // above.
                URL url = BaseCommand.buildUrlForActions("check_radio")
                        .withParameter("mode", "library").withParameter(compOrPerfIdStr, id)
                        .build();

                URL checkRadioUrl = new URL(url.toString());

                HttpURLConnection urlConnection = (HttpURLConnection) checkRadioUrl.openConnection();

                InputStream checkRadioData = urlConnection.getInputStream();

                BufferedReader r = new BufferedReader(new InputStreamReader(checkRadioData));

                StringBuilder totalJsonString = new StringBuilder();

                // Only the first line of the body is read, so the response is taken as a
                // single-line JSON array; any exception leaves the result null.
                result = r.readLine();
                r.close();
                urlConnection.disconnect();

                totalJsonString.append(result);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(TAG, "checkRadioData=" + "Response=" + result);
            Log.d(TAG, "composerPerformer==" + this.composerPerformer);

            // A null or empty response leaves both buttons as they were.
            if (!TextUtils.isEmpty(result)) {

                try {

                    JSONArray jsonArrayTracks = new JSONArray(result);

                    // A non-empty array shows the button for the checked kind and stores the first
                    // entry's id as radioID; an empty array hides both buttons.
                    if (jsonArrayTracks.length() > 0) {

                        if (this.composerPerformer.equalsIgnoreCase(composerStr)) {
                            playRadioCompBtn.setVisibility(View.VISIBLE);
                        }

                        if (this.composerPerformer.equalsIgnoreCase(performerStr)) {
                            playRadioPerfBtn.setVisibility(View.VISIBLE);
                        }


                        JSONObject jsonObject = jsonArrayTracks.getJSONObject(0);
                        radioID = jsonObject.getString("id");
                    } else {
                        playRadioCompBtn.setVisibility(View.GONE);
                        playRadioPerfBtn.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /********
     * Description : This task is to get the Radio Tracks
     * Inserted into the DB and played
     * ********/
    private class GetStreamTask extends AsyncTask<Void, Void, List<Track>> {

        String listOrPlayer = "";

        public GetStreamTask(String listOrPlayer) {
            this.listOrPlayer = listOrPlayer;
            Log.d(TAG, "listOrPlayer=" + "queueSize=" + listOrPlayer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Records this screen as the radio source before the stream is requested.
            HandyUtils.radioFrom = workDetailFragment;
            Log.d(TAG, "radioID==" + radioID);

            // Only calls from the list show the indicator and lock the composer button until
            // onPostExecute.
            if (!listOrPlayer.equalsIgnoreCase(HandyUtils.FROM_PLAYER)) {
                buffering_indicator.setVisibility(View.VISIBLE);
                playRadioCompBtn.setClickable(false);
            }
        }

        @Override
        protected List<Track> doInBackground(Void... voids) {


            List<Track> tracks = null;
            try {

                // Requests the stream for the stored radio id with sp set to 5 and verbose set to
                // 1.
                URL url = BaseCommand.buildUrlForActions("get_stream").withParameter("radio_id", radioID)
                        .withParameter("sp", "5").withParameter("verbose", "1").build();

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                Gson gson = new Gson();

                RadioJSON dto = gson.fromJson(new InputStreamReader(connection.getInputStream()), RadioJSON.class);
                connection.disconnect();

                tracks = dto.getTracks();

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // Each track becomes one insert into track_queue marked is_radio 1, sent to the
                // no-notify URI so the batch does not notify per row; one notifyChange on the
                // normal URI follows the batch instead.
                for (Track track : tracks) {
                    ContentValues vals = new ContentValues();
                    vals.put("_track_main_id", track.getTrackId());
                    vals.put("url", track.getUrl());
                    vals.put("artist", track.getArtist());
                    vals.put("composer", track.getComposer());
                    vals.put("title", track.getTitle());
                    vals.put("subtitle", track.getSubtitle());
                    vals.put("album_title", track.getAlbumTitle());
                    vals.put("cover_art_url", track.getCoverArtUrl());
                    vals.put("duration", track.getDur());
                    vals.put("is_clip", track.getIsClip());
                    vals.put("is_radio", 1);


                    operations.add(ContentProviderOperation
                            .newInsert(CAProvider.getNoNotifyContentUri("track_queue"))
                            .withValues(vals).build());
                }

                try {
                    getContext().getContentResolver().applyBatch(CAProvider.AUTHORITY, operations);
                    getContext().getContentResolver().notifyChange(
                            CAProvider.getContentUri("track_queue"), null);
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    Log.e("OperationApp.Exception", e.toString());
                    tracks = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("RemoteException", e.toString());
                    tracks = null;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return tracks;
        }

        @Override
        protected void onPostExecute(List<Track> tracks) {
            super.onPostExecute(tracks);
            // The button lock and the indicator are released whatever the result.
            playRadioCompBtn.setClickable(true); // Make clickable true after completion of task
            buffering_indicator.setVisibility(View.GONE);
            int qSize = PrivaZaApplication.getApplication().getQueueSize();
            // Playback starts only with a non-empty track list and not from the player; from the
            // player, 10 fetched tracks are queued but nothing is started here.
            if (qSize >= 0 && tracks != null && !tracks.isEmpty() && !listOrPlayer.equalsIgnoreCase(HandyUtils.FROM_PLAYER)) {

                AudioServiceCompat.startPlayingSomething(getActivity());

                wakeBottomPanelRadio();
            }

        }
    }

}
