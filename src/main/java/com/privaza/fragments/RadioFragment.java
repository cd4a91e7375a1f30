/*
 * Lists radio choices and turns the chosen one into queued tracks. On activity creation,
 * GetRadioStationsTask fetches the radio library over HTTPS and fills the list with station,
 * period-group and genre-group names, keeping their ids in radioIds at the same positions. A tap
 * stores the id in the static radioID and runs GetStreamTask. That task fetches the stream, writes
 * its tracks into the track_queue table in one batch and, when started from the list, starts the
 * audio service and wakes the radio panel. Other code can reach the last shown instance through
 * getInstance and call getStream with HandyUtils.FROM_PLAYER to queue more tracks of the same
 * choice.
 */
package com.privaza.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.dto.GenreGroup;
import com.privaza.service.dto.PeriodGroup;
import com.privaza.service.dto.Radio;
import com.privaza.service.dto.RadioJSON;
import com.privaza.service.dto.Radiostation;
import com.privaza.service.dto.Track;
import com.privaza.utils.HandyUtils;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * The Radio section: lists the radio stations and plays the one the user picks.
 */
public class RadioFragment extends BottomPaneListFragment {

    /**
     * Set in onCreateView, so getInstance returns null until a view has been created, and after
     * that the fragment whose view was created last.
     */
    private static RadioFragment mRadioFragment;
    public static String radioFragment = "radioFragment";
    /**
     * Static, so getStream, which takes no id, reuses the last chosen id, even from another
     * instance; it stays empty until a row is tapped.
     */
    private static String radioID = "";
    private String TAG = "RadioFragment";
    private ProgressBar buffering_indicator;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> radioIds = new ArrayList<String>();

    public static RadioFragment getInstance() {
        return mRadioFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRadioFragment = this;
        return inflater.inflate(R.layout.fragment_radio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buffering_indicator = (ProgressBar) view.findViewById(R.id.buffering_indicator);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new adapter on each activity creation starts with no names, matching radioIds, which
        // the task clears before filling it.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item);
        setListAdapter(adapter);
        new GetRadioStationsTask().execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions line up with radioIds because names and ids are appended together in the same
        // order.
        radioID = radioIds.get(position);
        getStream(HandyUtils.FROM_LIST);
    }

    /********
     * Description : Fetches the stream of the current station, queues its tracks
     * and starts playback
     * ********/
    public void getStream(String listOrPlayer) {
        // The fetch runs in the background, and the caller gets no result back.
        Log.d(TAG, "getStream=listOrPlayer=" + listOrPlayer);
        new GetStreamTask(listOrPlayer).execute();
    }

    /********
     * Description : This task loads the radio stations,
     * period groups and genre groups into the list
     * ********/
    private class GetRadioStationsTask extends AsyncTask<Void, Void, Radio> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            buffering_indicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Radio doInBackground(Void... voids) {
            Radio radio = null;
            // Any failure in building the URL, connecting or parsing is caught and leaves radio
            // null, which onPostExecute reports as a network error.
            try {
                URL url = BaseCommand.buildUrlForActions("radio").withParameter("mode", "library").build();

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                radio = new Gson().fromJson(new InputStreamReader(connection.getInputStream()), Radio.class);
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return radio;
        }

        @Override
        protected void onPostExecute(Radio radio) {
            super.onPostExecute(radio);
            buffering_indicator.setVisibility(View.GONE);
            if (radio != null) {
                radioIds.clear();
                // Stations come first, then period groups, then genre groups. Each id is added
                // with its name, so list position N reads radioIds entry N.
                for (Radiostation station : radio.getRadiostations()) {
                    radioIds.add(station.getId());
                    adapter.add(station.getName());
                }
                for (PeriodGroup periodGroup : radio.getPeriodGroups()) {
                    radioIds.add(periodGroup.getId());
                    adapter.add(periodGroup.getName());
                }
                for (GenreGroup genreGroup : radio.getGenreGroups()) {
                    radioIds.add(genreGroup.getId());
                    adapter.add(genreGroup.getName());
                }
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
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
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Records the radio list as the source of the current playback in a shared static.
            HandyUtils.radioFrom = radioFragment;
            Log.d(TAG, "radioID==" + radioID);

            // Only a request from the list shows the spinner and disables the list, which blocks a
            // second tap until onPostExecute enables it again.
            if (!listOrPlayer.equalsIgnoreCase(HandyUtils.FROM_PLAYER)) {
                buffering_indicator.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
            }
        }

        @Override
        protected List<Track> doInBackground(Void... voids) {

            List<Track> tracks = null;
            try {

                // The id chosen last goes into radio_id, along with the fixed sp and verbose
                // values.
                URL url = BaseCommand.buildUrlForActions("get_stream").withParameter("radio_id", radioID)
                        .withParameter("sp", "5").withParameter("verbose", "1").build();

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                RadioJSON dto = new Gson().fromJson(new InputStreamReader(connection.getInputStream()),
                        RadioJSON.class);
                connection.disconnect();

                // If parsing yields no object, reading its tracks throws, and the outer catch
                // returns the still-null list.
                tracks = dto.getTracks();

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                for (Track track : tracks) {
                    ContentValues vals = new ContentValues();
                    // Each track becomes one row, with is_radio set to 1 to mark it as coming from
                    // the radio.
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

                    // Inserts go through the no-notify URI, so observers are not told once per
                    // row; the single notifyChange after the batch tells them once.
                    operations.add(ContentProviderOperation
                            .newInsert(CAProvider.getNoNotifyContentUri("track_queue"))
                            .withValues(vals).build());
                }

                try {
                    // applyBatch hands all the inserts to the provider for this authority in one
                    // call.
                    PrivaZaApplication.getApplication().getContentResolver()
                            .applyBatch(CAProvider.AUTHORITY, operations);
                    PrivaZaApplication.getApplication().getContentResolver().notifyChange(
                            CAProvider.getContentUri("track_queue"), null);
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    Log.e("OperationApp.Exception", e.toString());
                    // A failed batch returns null, so onPostExecute does not start playback.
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
            // For a request from the player nothing happens here: the tracks are only queued, and
            // this fragment does not start playback.
            if (!listOrPlayer.equalsIgnoreCase(HandyUtils.FROM_PLAYER)) {
                getListView().setEnabled(true);
                buffering_indicator.setVisibility(View.GONE);
                // Playback starts only for a non-empty result.
                if (tracks != null && !tracks.isEmpty()) {
                    AudioServiceCompat.startPlayingSomething(getActivity());

                    wakeBottomPanelRadio();
                }
            }
        }
    }

}
