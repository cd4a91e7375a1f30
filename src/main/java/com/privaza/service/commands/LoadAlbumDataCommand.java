/*
 * Fetches one album's details from the "album" action and stores the album, its performances and
 * their tracks locally. execute parses the response into a container and queues an insert for the
 * album row. Then, for each performance, it queues that performance's insert followed by inserts
 * for its tracks. Everything is applied in one provider batch before the album_track_performance
 * view is notified. The album id comes from the constructor or the parcel.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.AlbumDataContainer;
import com.privaza.service.dto.AlbumJson;
import com.privaza.service.dto.AlbumPerformanceJson;
import com.privaza.service.dto.AlbumTrackJson;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class LoadAlbumDataCommand extends BaseCommand {

  private static final String TAG = "LoadAlbumDataCommand";

  /**
   * Stays 0 when the no-argument constructor is used.
   */
  private long albumId;

  public LoadAlbumDataCommand() {
  }

  public LoadAlbumDataCommand(long albumId) {
    this.albumId = albumId;
  }

  private LoadAlbumDataCommand(Parcel in) {
    albumId = in.readLong();
  }

  @Override public void execute(Context context) throws MalformedURLException, IOException {
    HttpsURLConnection conn = (HttpsURLConnection) buildUrlForActions("album")
        .withParameter("a_id", String.valueOf(albumId))
        .withParameter("mode", "library")
        .build()
        .openConnection();
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    AlbumDataContainer container = new Gson().fromJson(new InputStreamReader(conn.getInputStream()),
        AlbumDataContainer.class);
    // Gson has already consumed the body, so the connection closes before the rows are built.
    conn.disconnect();
    AlbumJson album = container.getAlbumInfo();
    // A response without album info leaves album null, and this line throws out of execute.
    Log.d("albumInfo", String.valueOf(album.getId()));
    operations.add(ContentProviderOperation.newInsert(CAProvider.getContentUri("album"))
        .withValues(album.asContentValues())
        .build());
    List<AlbumPerformanceJson> performances = container.getAlbumPerformances();
    if (performances != null) {
      // One counter is shared by performances and tracks, so ord gives a single running order
      // across both tables. For example, performances with 2 and 1 tracks get ords 0, 1, 2 and 3,
      // 4, with each performance first.
      int counter = 0;
      // loop over performances
      for (AlbumPerformanceJson apJson : performances) {
        // Links each performance to the requested album id.
        apJson.setAlbumId(albumId);
        List<AlbumTrackJson> tracks = apJson.getTracks();
        // calculate duration
        for (AlbumTrackJson track : tracks) {
          // Adds each track's duration to whatever the performance already holds, for example 0 +
          // 300 + 420 = 720. The performance row is built after this loop, so it carries the sum.
          apJson.setDuration(apJson.getDuration() + track.getDuration());
        }
        ContentValues values = apJson.asContentValues();
        values.put("ord", counter++);
        operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("album_performance"))
            .withValues(values)
            .build());
        // loop over tracks in performance
        for (AlbumTrackJson track : tracks) {
          // Tracks reference their performance through the performance's own id.
          track.setAlbumPerformanceId(apJson.getId());
          // tracks without a subtitle take the work title
          if (TextUtils.isEmpty(track.getSubtitle())) {
            track.setSubtitle(apJson.getWorkTitle());
          }
          values = track.asContentValues();
          values.put("ord", counter++);
          operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("album_track"))
              .withValues(values)
              .build());
        }
      }
    }
    // Batch failures are only logged, and neither a success nor a failure callback is sent.
    try {
      context.getContentResolver().applyBatch(CAProvider.AUTHORITY, operations);
      context.getContentResolver().notifyChange(CAProvider.getContentUri("album_track_performance"), null);
    } catch (Exception e) {
      Log.e(TAG, "Failed loading performances", e);
    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Only the album id is parceled, matching the private constructor.
    dest.writeLong(albumId);
  }

  public static final Parcelable.Creator<LoadAlbumDataCommand> CREATOR = new Parcelable.Creator<LoadAlbumDataCommand>() {
    @Override public LoadAlbumDataCommand createFromParcel(Parcel source) {
      return new LoadAlbumDataCommand(source);
    }

    @Override public LoadAlbumDataCommand[] newArray(int i) {
      return new LoadAlbumDataCommand[i];
    }
  };
}
