/*
 * Loads playable tracks from the "get_stream" action into the local track_queue table, for a
 * performance, a playlist, an album, an album performance or an album track. Each factory method
 * sets one source id, leaving the others at -1 or null, plus the clear flag, and the command can
 * travel as a Parcel before execute runs. execute refuses when the queue already holds 20 rows.
 * Otherwise it flags the performance and its works, or the playlist, as loading, requests the
 * tracks, and applies the deletes, inserts and loading resets in one provider batch before sending
 * change notifications and success callbacks. On failure it reports that and clears the loading
 * flags.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.Track;
import com.privaza.utils.HandyUtils;
import com.privaza.utils.SQLUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class GetTracksCommand extends BaseCommand {
  /**
   * Type codes put into result bundles under TYPE, so listeners can tell whether PERFORMANCE_ID
   * holds an album performance, an album track or an album id.
   */
  public static final int TYPE_PERF = 0;
  public static final int TYPE_TRACK = 1;
  public static final int TYPE_ALBUM = 2;
  /**
   * Bundle key set to true on the failure sent when the queue is already full.
   */
  public static final String QUEUE_FULL = "QUEUE_FULL";
  /**
   * Bundle key for the source id; it also carries album, album performance and album track ids.
   */
  public static final String PERFORMANCE_ID = "performanceId";
  public static final String TYPE = "type";

  /**
   * -1 marks an unused source id, and execute tests every numeric source against -1; playlistId
   * uses null for the same purpose.
   */
  private long performanceId = -1;
  private long albumId = -1;
  private long albumPerformanceId = -1;
  private long albumTrackId = -1;
  private String playlistId;
  private boolean clear;
  /**
   * Shared by all instances: each fetched track is mapped to the performanceId of the command that
   * fetched it, which is -1 for non-performance sources. This class only adds entries and never
   * removes them.
   */
  public static Map<Track, Long> perf_track = new HashMap<>();

  public GetTracksCommand() {
  }

  /**
   * Sets the same fields as forPerformance.
   */
  public GetTracksCommand(long performanceId, boolean clear) {
    this.performanceId = performanceId;
    this.clear = clear;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, so the two must change together.
   */
  private GetTracksCommand(Parcel in) {
    performanceId = in.readLong();
    albumId = in.readLong();
    albumPerformanceId = in.readLong();
    albumTrackId = in.readLong();
    playlistId = in.readString();
    // clear is carried as an int, with 1 meaning true.
    clear = in.readInt() == 1;
  }

  public static GetTracksCommand forPerformance(long performanceId, boolean clear) {
    GetTracksCommand cmd = new GetTracksCommand();
    cmd.performanceId = performanceId;
    cmd.clear = clear;
    return cmd;
  }

  public static GetTracksCommand forPlaylist(String playlistId, boolean clear) {
    GetTracksCommand cmd = new GetTracksCommand();
    cmd.playlistId = playlistId;
    cmd.clear = clear;
    return cmd;
  }

  public static GetTracksCommand forAlbum(long albumId, boolean clear) {
    GetTracksCommand cmd = new GetTracksCommand();
    cmd.albumId = albumId;
    cmd.clear = clear;
    return cmd;
  }

  public static GetTracksCommand forAlbumPerformance(long albumPerfId, boolean clear) {
    GetTracksCommand cmd = new GetTracksCommand();
    cmd.albumPerformanceId = albumPerfId;
    cmd.clear = clear;
    return cmd;
  }

  public static GetTracksCommand forAlbumTrack(long trackId, boolean clear) {
    GetTracksCommand cmd = new GetTracksCommand();
    cmd.albumTrackId = trackId;
    cmd.clear = clear;
    return cmd;
  }

  @Override public void execute(Context context) throws MalformedURLException, IOException {
    // Counts queued tracks by opening a cursor over the whole table.
    Cursor trackCursor = context.getContentResolver().query(CAProvider.getContentUri("track_queue"), null, null, null, null);
    int trackCount = trackCursor.getCount();
    trackCursor.close();
    // With 20 or more queued tracks nothing is fetched. The failure bundle carries QUEUE_FULL and,
    // for album sources only, the id and type, checked in the order album performance, album
    // track, album. For example, forAlbum(7, …) with 25 queued rows sends QUEUE_FULL=true,
    // performanceId=7, type=2.
    if (trackCount >= 20) {
      Bundle bundle = new Bundle();
      bundle.putBoolean(QUEUE_FULL, true);
      if (albumPerformanceId != -1) {
        bundle.putLong(PERFORMANCE_ID, albumPerformanceId);
        bundle.putInt(TYPE, TYPE_PERF);
      }
      else if (albumTrackId != -1) {
        bundle.putLong(PERFORMANCE_ID, albumTrackId);
        bundle.putInt(TYPE, TYPE_TRACK);
      }
      else if (albumId != -1) {
        bundle.putLong(PERFORMANCE_ID, albumId);
        bundle.putInt(TYPE, TYPE_ALBUM);
      }
      notifyFailure(bundle);
      return;
    }
    // Loading flags are set before the request. They return to 0 inside the batch on success, or
    // in the catch block on failure.
    if (performanceId != -1) {
      markPerformances(context, true);
      markWorks(context, true);
    }
    if (playlistId != null) {
      markPlaylists(context, true);
    }
    // Each source that is set adds its own query parameter; a factory-built command has only one.
    BaseCommand.UrlBuilder url = buildUrlForActions("get_stream");
    if (performanceId != -1) {
      url.withParameter("performance_id", String.valueOf(performanceId));
    }
    if (playlistId != null) {
      url.withParameter("playlist_id", String.valueOf(playlistId));
    }
    if (albumId != -1) {
      url.withParameter("a_id", String.valueOf(albumId));
    }
    if (albumPerformanceId != -1) {
      url.withParameter("ap_id", String.valueOf(albumPerformanceId));
    }
    if (albumTrackId != -1) {
      url.withParameter("recording_id", String.valueOf(albumTrackId));
    }
    try {
    // Everything from here on is inside the try, so network, parsing and batch errors take the
    // failure path below; errors from the count query and the marking steps above propagate to the
    // caller instead.
    HttpsURLConnection conn = (HttpsURLConnection) url.withParameter("sp", "5").build().openConnection();
    List<Track> trackList = new Gson().fromJson(new InputStreamReader(conn.getInputStream()),
        new TypeToken<List<Track>>() {
        }.getType());
    Log.d("GetTracksCommand:", trackList.toString());
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    // With clear, deleting every queued row is the first batch operation, so the new tracks
    // replace the queue instead of being appended.
    if (clear) {
      ops.add(ContentProviderOperation.newDelete(CAProvider.getNoNotifyContentUri("track_queue")).build());
    }
    for( Track track : trackList) {

      perf_track.put(track,performanceId);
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

      ops.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("track_queue")).withValues(values).build());
    }
    // is_loading is reset in the same batch as the inserts, so rows stop showing as loading
    // together with the tracks being stored.
    if (performanceId != -1) {
      ContentValues values = new ContentValues();
      values.put("is_loading", 0);
      ops.add(ContentProviderOperation.newUpdate(CAProvider.getNoNotifyContentUri("performance", performanceId))
          .withValues(values)
          .build());
      ContentValues workValues = new ContentValues();
      workValues.put("is_loading", 0);
      // Selects works by performance_id, the same selection markWorks uses.
      ops.add(ContentProviderOperation.newUpdate(CAProvider.getNoNotifyContentUri("work"))
          .withSelection(SQLUtils.concatSelections("performance_id"), HandyUtils.longsAsStringArray(performanceId))
          .withValues(workValues)
          .build());
    }
    if (playlistId != null) {
      ContentValues values = new ContentValues();
      values.put("is_loading", 0);
      // playlistId is split on "/" to supply the two selection arguments. For example, "m1/42"
      // binds member_alias=m1 and public_playlist_id=42, so the id is expected to hold two parts.
      ops.add(ContentProviderOperation.newUpdate(CAProvider.getContentUri("playlist"))
          .withSelection(
              SQLUtils.concatSelections("member_alias", "public_playlist_id"),
              playlistId.split("/"))
          .withValues(values)
          .build());
    }
      // The batch runs in list order: the optional delete, then the inserts, then the loading
      // resets.
      context.getContentResolver().applyBatch(CAProvider.AUTHORITY, ops);
      context.getContentResolver().notifyChange(CAProvider.getContentUri("track_queue"), null);
      // Performance sources also refresh the performance and work views and get a success bundle
      // holding only the id; album sources get the id and a type.
      if (performanceId != -1) {
        context.getContentResolver().notifyChange(CAProvider.getContentUri("performance_and_performers"), null);
        context.getContentResolver().notifyChange(CAProvider.getContentUri("work_And_Composer"), null);
        notifySuccess(toBundle(performanceId));
      }
      if (playlistId != null) {
        notifySuccess();
      }
      if (albumPerformanceId != -1) {
        notifySuccess(toBundle(albumPerformanceId, TYPE_PERF));
      }
      if (albumTrackId != -1) {
        notifySuccess(toBundle(albumTrackId, TYPE_TRACK));
      }
      if (albumId != -1) {
        notifySuccess(toBundle(albumId, TYPE_ALBUM));
      }
      // All three album sources share the album_track_performance notification.
      if (albumId != -1 || albumPerformanceId != -1 || albumTrackId != -1) {
        context.getContentResolver().notifyChange(CAProvider.getContentUri("album_track_performance"), null);
      }
    } catch (Exception e) {
      // Failure bundles use the same precedence as the queue-full case; performance and playlist
      // sources get a plain failure.
      if (albumPerformanceId != -1) {
        notifyFailure(toBundle(albumPerformanceId, TYPE_PERF));
      }
      else if (albumTrackId != -1) {
        notifyFailure(toBundle(albumTrackId, TYPE_TRACK));
      }
      else if (albumId != -1) {
        notifyFailure(toBundle(albumId, TYPE_ALBUM));
      }
      else {
        notifyFailure();
      }
      // Undoes the loading flags set before the request.
      if (performanceId != -1) {
        markPerformances(context, false);
        markWorks(context, false);
      }
      if (playlistId != null) {
        markPlaylists(context, false);
      }
    }
  }

  /**
   * Sets is_loading on all works of performanceId through the no-notify URI, then signals the
   * work_And_Composer view explicitly.
   */
  private void markWorks(Context context, boolean inProgress) {
    ContentValues workValues = new ContentValues();
    workValues.put("is_loading", inProgress ? 1 : 0);
    context.getContentResolver()
        .update(CAProvider.getNoNotifyContentUri("work"), workValues, SQLUtils.concatSelections("performance_id"),
            HandyUtils.longsAsStringArray(performanceId));
    context.getContentResolver().notifyChange(CAProvider.getContentUri("work_And_Composer"), null);
  }

  /**
   * Updates the single performance row addressed by id, then signals the
   * performance_and_performers view.
   */
  private void markPerformances(Context context, boolean inProgress) {
    ContentValues perfValues = new ContentValues();
    perfValues.put("is_loading", inProgress ? 1 : 0);
    context.getContentResolver().update(CAProvider.getNoNotifyContentUri("performance", performanceId), perfValues, null, null);
    context.getContentResolver().notifyChange(CAProvider.getContentUri("performance_and_performers"), null);
  }

  /**
   * Uses the same "/"-split selection as the success batch, on the plain playlist URI with no
   * separate notifyChange call.
   */
  private void markPlaylists(Context context, boolean inProgress) {
    ContentValues values = new ContentValues();
    values.put("is_loading", inProgress ? 1 : 0);
    context.getContentResolver()
        .update(CAProvider.getContentUri("playlist"),
            values,
            SQLUtils.concatSelections("member_alias", "public_playlist_id"),
            playlistId.split("/"));
  }

  /**
   * Bundle holding only the id, used for performance success.
   */
  private static Bundle toBundle(long performanceId) {
    Bundle bundle = new Bundle();
    bundle.putLong(PERFORMANCE_ID, performanceId);
    return bundle;
  }

  private static Bundle toBundle(long performanceId, int type) {
    Bundle bundle = new Bundle();
    bundle.putLong(PERFORMANCE_ID, performanceId);
    bundle.putInt(TYPE, type);
    return bundle;
  }

  public long getPerformanceId() {
    return performanceId;
  }

  public boolean isClear() {
    return clear;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order here defines the parcel layout that the private constructor reads.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(performanceId);
    dest.writeLong(albumId);
    dest.writeLong(albumPerformanceId);
    dest.writeLong(albumTrackId);
    dest.writeString(playlistId);
    dest.writeInt(clear ? 1 : 0);
  }

  /**
   * Parcelable creator that rebuilds the command from a Parcel through the private constructor.
   */
  public static final Parcelable.Creator<GetTracksCommand> CREATOR = new Parcelable.Creator<GetTracksCommand>() {
    @Override public GetTracksCommand createFromParcel(Parcel source) {
      return new GetTracksCommand(source);
    }

    @Override public GetTracksCommand[] newArray(int i) {
      return new GetTracksCommand[i];
    }
  };

}
