/*
 * Shows the performances of one work, fetched as JSON over HTTPS, and lets the user queue them for
 * playback. onViewCreated stores the views and shows the progress bar. onActivityCreated then
 * reads the arguments, registers the context menu and starts loadPerf, which fetches through
 * loadPerformers off the UI thread and builds the adapter when it finishes. Tapping a row queues
 * that performance and opens the now-playing screen. Long-pressing a row offers add to playlist,
 * add to queue or view album. Queue requests go through the application's service helper, whose
 * callbacks this fragment receives only between onResume and onPause.
 */
package com.privaza.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privaza.AddToPlaylistActivity;
import com.privaza.AlbumDetailsActivity;
import com.privaza.BaseActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.NowPlayingActivity;
import com.privaza.R;
import com.privaza.adapters.WorkSearchAdapter;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.GetTracksCommand;
import com.privaza.service.dto.PerformanceJson;
import com.privaza.utils.HandyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class WorkSearchFragment extends BottomPaneListFragment implements ServiceHelper.SFServiceCallbackListener {

    /**
     * Argument key for the work id, read as a long that falls back to -1 when absent.
     */
    public static final String ARG_WORK_ID = "arg_work_id";
    private String separator_heading;
    private TextView separator;
    private Context context;
    /**
     * Assigned only in loadPerf's onPostExecute, so it stays null until the first load completes,
     * which is why onStop checks it.
     */
    WorkSearchAdapter adapter;
    private ProgressBar buffering_indicator;
    private ListView listView;
    private Long workId;

    /**
     * Id of the pending queue request started from the context menu, or -1 when none is pending;
     * onServiceCallback matches it and then resets it.
     */
    private int tracksRequestId = -1;
    /**
     * Position of the last row tapped in the list.
     */
    private int mposition;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_work_search,
                container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Bundle args = getArguments();
        workId = args.getLong(ARG_WORK_ID,-1L);
        // Optional heading for the separator, empty when the argument is absent.
        separator_heading = args.getString("heading","");

        separator = (TextView) getView().findViewById(R.id.separator);

        if(separator_heading != "") {
            separator.setText(separator_heading);
        }

        // Makes a long-press on a list row open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        // Runs after onViewCreated, so onPostExecute can rely on context and buffering_indicator
        // already being set.
        new loadPerf().execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        buffering_indicator = (ProgressBar)view.findViewById(R.id.buffering_indicator);
        listView = getListView();
        // Stays visible until loadPerf's onPostExecute hides it.
        buffering_indicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivaZaApplication.getApplication().getServiceHelper().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PrivaZaApplication.getApplication().getServiceHelper().removeListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_work_detail, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        PerformanceJson perf = adapter.getItem(info.position);
        // The view-album entry appears only when the performance has a positive album id.
        menu.findItem(R.id.menu_item_view_album).setVisible(perf.getAlbumId() > 0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_item_add_to_playlist:
                openPlaylistChooser((adapter.getItem(info.position)).getId());
                return true;
            case R.id.menu_item_add_to_queue:
                startPerformanceLoading((adapter.getItem(info.position)).getId());
                return true;
            case R.id.menu_item_view_album:
                PerformanceJson perf = adapter.getItem(info.position);
                AlbumDetailsActivity.viewAlbum(getActivity(), perf.getAlbumId());
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private void openPlaylistChooser(long performanceId) {

        // Signed-in users go to the playlist chooser with the performance id; anyone else gets the
        // subscribe dialog instead.
        if (PrivaZaApplication.getApplication().getUserManager().isSignedIn()) {
            Intent i = new Intent(getActivity(), AddToPlaylistActivity.class);
            i.putExtra(AddToPlaylistActivity.EXTRA_PERFORMANCE_ID,performanceId);
            startActivity(i);
        } else {
            new SubscribeDialogFragment().show(getFragmentManager(),"subscr_dialog");
        }
    }

    private void startPerformanceLoading(long perfid) {

        // If the adapter reports the performance as already loaded, the row is only marked as
        // added and a toast is shown; no request is sent.
        if(adapter.isLoaded(perfid)){
            adapter.markAsAdded(perfid);
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.this_performance_is_already_in_your_queue_, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeps the bottom pane from fading while the load runs; onServiceCallback queues the
        // fade-out again on failure.
        cancelBottomPaneFadeOut();
        // The id is recorded as added before the request, so the row shows as added at once.
        adapter.getAdded().add(perfid);
        adapter.notifyDataSetChanged();
        // Keeps the request id so onServiceCallback can recognise the reply to this request.
        tracksRequestId = PrivaZaApplication.getApplication().getServiceHelper().loadTracksToQueue(perfid);
        wakeBottomPanel();

    }

    /**
     * Holds the latest fetch result; doInBackground assigns it on the worker thread.
     */
    private List<PerformanceJson> performanceJsons = new ArrayList<PerformanceJson>();

    /**
     * The network fetch runs in doInBackground, and the adapter is built on the UI thread in
     * onPostExecute.
     */
    private class loadPerf extends  AsyncTask<Void , Void,List<PerformanceJson>>{


        @Override
        protected List<PerformanceJson> doInBackground(Void... params) {

            performanceJsons = loadPerformers(workId);
            return performanceJsons;
        }

        @Override
        protected void onPostExecute(final List<PerformanceJson> performanceJsons) {
            // With no view left, for example because the fragment is detached, the result is
            // dropped instead of touching views.
            if (getView() == null) {
                return;
            }

            buffering_indicator.setVisibility(View.GONE);
            adapter = new WorkSearchAdapter(context,performanceJsons);
            listView = getListView();
            listView.setAdapter(adapter);
            // A tap queues the tracks and opens NowPlayingActivity immediately. The request id is
            // not stored, so onServiceCallback ignores the reply.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mposition = i;
                    PrivaZaApplication.getApplication().getServiceHelper().loadTracksToQueue(performanceJsons.get(i).getId());
                    Intent intent = new Intent(getActivity(),NowPlayingActivity.class);
                    startActivity(intent);

                }
            });



        }

    }

    /**
     * Builds the request URL from the segment "perf&work_id=" plus the id (workId 42 gives
     * "perf&work_id=42") and the parameter mode=library. It then reads the HTTPS response and lets
     * Gson parse it. Any exception is logged and turned into an empty list.
     */
    public List<PerformanceJson> loadPerformers(long workId) {
        try {
            URL url = new BaseCommand.UrlBuilder(HandyUtils.asArray("perf&work_id="+workId)).withParameter("mode", "library").build();
            List<PerformanceJson> perfs;
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the generic type, so Gson builds
            // PerformanceJson elements instead of generic maps.
            Type jsonType = new TypeToken<List<PerformanceJson>>(){}.getType();
            perfs = gson.fromJson(new InputStreamReader(conn.getInputStream()), jsonType);
            conn.disconnect();
            return perfs;
        } catch (Exception e) {
            Log.e("WorkSearchActivity", "Error", e);
            return Collections.emptyList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // Clears the added marks when the fragment is no longer visible.
            adapter.clearAdded();
        }
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle resultData) {
        // Only the reply to the stored request is handled; resetting the id to -1 makes any repeat
        // reply ignored.
        if(requestId==tracksRequestId) {
            tracksRequestId = -1;
            ((BaseActivity)getActivity()).checkQueue();
            // The queue is checked before branching, so it happens on success and failure alike.
            if(resultCode==BaseCommand.RESULT_SUCCESS){
                adapter.notifyDataSetChanged();
                AudioServiceCompat.startPlayingSomething(getActivity());
            } else {
                // A QUEUE_FULL flag in the result bundle gets a dialog; any other failure,
                // including a null bundle, gets a toast.
                if(resultData!=null && resultData.getBoolean(GetTracksCommand.QUEUE_FULL)){
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(R.string.queue_is_full);
                    b.setMessage(R.string.queue_limit_message);
                    b.setCancelable(true);
                    b.setPositiveButton(android.R.string.ok, null);
                    b.show();
                } else {
                    Toast.makeText(getActivity(), R.string.performance_load_error, Toast.LENGTH_LONG).show();
                }

                // startPerformanceLoading cancelled the fade-out, so on failure it is scheduled
                // again if the pane is showing.
                if(isBottomPaneVisible()) {
                    enqueueBottomPaneFadeOut();
                }
            }
        }
    }
}
