/*
 * Replaces the local playlist_item table with the items of one public playlist fetched from
 * "list_playlist_items" in edit_playlist mode. execute downloads and parses the list with Gson. It
 * then queues a delete of all rows, followed by one insert per item, and applies them as a single
 * batch. The playlist id crosses a parcel so the command can be rebuilt before it runs.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.PlaylistItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GetPlaylistItemsCommand extends BaseCommand {
    /**
     * Sent as public_playlist_id; it selects the playlist but is not stored in the item rows.
     */
    private long playlistId;
    
    public GetPlaylistItemsCommand() {
    }
    
    public GetPlaylistItemsCommand(long playlistId) {
        super();
        this.playlistId = playlistId;
    }

    @Override
    public void execute(Context context) throws MalformedURLException, IOException {
            HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("list_playlist_items")
                    .withParameter("public_playlist_id", String.valueOf(playlistId))
                    .withParameter("mode", "edit_playlist").build().openConnection();
            // The download and parse happen before any operation is queued, so a failure here
            // throws and leaves the table untouched.
            List<PlaylistItem> results = new Gson().fromJson(new InputStreamReader(connection.getInputStream()),
                    new TypeToken<List<PlaylistItem>>(){}.getType());
            connection.disconnect();
            Log.e("Result", results.toString());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // A delete with no selection removes every item, so items from a previously loaded
        // playlist do not remain. Being first in the batch, it runs before the inserts.
        operations.add(ContentProviderOperation.newDelete(CAProvider.getContentUri("playlist_item")).build());
        
        ContentValues[] values = new ContentValues[results.size()];
        
        int i = 0;

        for (PlaylistItem json: results) {
            ContentValues cv = new ContentValues();
    
            cv.put("_id", json.getId());
            cv.put("title", json.getTitle());
            // ord records the position, 0 for the first item and 1 for the second, so the server's
            // order can be restored when reading.
            cv.put("ord", i);
            values[i++] = cv;
            
            
            // These inserts use the regular playlist_item URI, and no separate notifyChange
            // follows the batch.
            operations.add(ContentProviderOperation.newInsert(CAProvider.getContentUri("playlist_item"))
                    .withValues(cv).build());
        }
        
        try {
            ContentResolver resolver = context.getContentResolver();

            resolver.applyBatch(CAProvider.AUTHORITY, operations);
        }
        catch (Exception e) {
            Log.e("GetPlaylistItemsCommand", "Failed loading performances", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the private constructor, which reads back this single long.
        dest.writeLong(playlistId);
    }
    
    private GetPlaylistItemsCommand(Parcel in) {
        playlistId = in.readLong();
    }
    
    public static final Parcelable.Creator<GetPlaylistItemsCommand> CREATOR =
            new Parcelable.Creator<GetPlaylistItemsCommand>() {

                @Override
                public GetPlaylistItemsCommand createFromParcel(Parcel source) {
                    return new GetPlaylistItemsCommand(source);
                }

                @Override
                public GetPlaylistItemsCommand[] newArray(int size) {
                    return new GetPlaylistItemsCommand[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }
}
