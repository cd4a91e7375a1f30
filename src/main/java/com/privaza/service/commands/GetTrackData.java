/*
 * Fetches the stream tracks for one recording in the background and queues each one locally.
 * doInBackground builds a "get_stream" request with the recording id and parses the JSON body with
 * Gson into Track objects. For each track it inserts a track_queue row, signals the change, and
 * passes the track id to the application's service helper. The first Context argument is required,
 * and the task returns true when every track was handled or false as soon as any step throws.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.privaza.PrivaZaApplication;
import com.privaza.schema.CAProvider;
import com.privaza.service.dto.Track;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GetTrackData extends AsyncTask<Context,Void,Boolean> {
  /**
   * Recording id sent as the "recording_id" query parameter; it is set only by the constructor.
   */
  String recordingID;

  public GetTrackData(String recordingID) {
    this.recordingID = recordingID;
  }

  @Override
  protected Boolean doInBackground(Context... contexts) {
    try {
      BaseCommand.UrlBuilder trackUrl = BaseCommand.buildUrlForActions("get_stream").withParameter("recording_id", String.valueOf(recordingID));
      // The URL is logged before the "sp" parameter is added below, so the logged text lacks it.
      Log.e("url",trackUrl.toString());


      HttpsURLConnection conn = (HttpsURLConnection) trackUrl.withParameter("sp", "5").build().openConnection();
      // An empty JSON array gives zero loop passes and the task still returns true; a JSON null
      // body leaves trackList null, so the size call throws and the task returns false.
      List<Track> trackList = new Gson().fromJson(new InputStreamReader(conn.getInputStream()),
          new TypeToken<List<Track>>() {
          }.getType());

      Log.e("trackListSize", String.valueOf(trackList.size()));
      for( Track track : trackList) {
        // Each track gets its own one-insert batch, so tracks inserted before a later failure stay
        // queued.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("_track_main_id", track.getTrackId());
        values.put("url", track.getUrl());
        values.put("artist", track.getArtist());
        values.put("composer", track.getComposer());
        values.put("title", track.getTitle());
        values.put("subtitle", track.getSubtitle());
        values.put("album_title", track.getAlbumTitle());
        values.put("cover_art_url", track.getCoverArtUrl());
        values.put("duration", track.getDur());
        values.put("is_clip", track.getIsClip());


        // The insert goes through the no-notify URI, and observers are signalled by the explicit
        // notifyChange on the plain track_queue URI that follows.
        ops.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("track_queue")).withValues(values).build());

        contexts[0].getContentResolver().applyBatch(CAProvider.AUTHORITY, ops);
        contexts[0].getContentResolver().notifyChange(CAProvider.getContentUri("track_queue"), null);

        // Long.parseLong throws on a non-numeric track id after the row is already inserted, which
        // ends the loop and returns false.
        PrivaZaApplication.getApplication().getServiceHelper().loadTracksToQueue(Long.parseLong(track.getTrackId()));
      }

        return true;
      }
        catch(Exception e){
        // Network, parsing and provider errors all end here and become false.
        Log.e("GetTrack Command", e.toString());
        return false;
        }
  }
}
