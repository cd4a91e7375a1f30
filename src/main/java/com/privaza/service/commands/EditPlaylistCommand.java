/*
 * Sets the item order of a server playlist by sending all item ids, in order, as one
 * comma-separated item_list parameter. The local playlist row at internalId gets is_loading 1
 * while the request runs, and a finally block resets it to 0 whatever the outcome, including
 * exceptions. An "OK" result is reported as success, and any other result sends its error text to
 * the receiver under "error". Apart from that flag, no local rows change.
 */
package com.privaza.service.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.PlaylistCallResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class EditPlaylistCommand extends BaseCommand {
	
	public static final Parcelable.Creator<EditPlaylistCommand> CREATOR
    = new Parcelable.Creator<EditPlaylistCommand>() {
        public EditPlaylistCommand createFromParcel(Parcel in) {
            return new EditPlaylistCommand(in);
        }

        public EditPlaylistCommand[] newArray(int size) {
            return new EditPlaylistCommand[size];
        }
    };

	private long playlistId;
	
	private long [] ids; // ids of all items in playlist in their given order
	
	private long internalId;

	public EditPlaylistCommand() {}
	
	public EditPlaylistCommand(long[] ids, long playlistId, long internalId) {
		this.ids = ids;
		this.playlistId = playlistId;
		this.internalId = internalId;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		try {
		    updateState(context, 1);
		    
		    StringBuilder idList = new StringBuilder();
		    // For example, ids {5, 9, 2} become "5,9,2". The trailing comma is cut only when at
		    // least one id was added, so an empty array gives an empty item_list.
		    for(long id : ids) {
		        idList.append(id).append(',');
		    }
		    if(idList.length() > 0) {
		        idList.setLength(idList.length() - 1);
		    }
		    
		    URL updatePlaylist = buildUrlForActions("update_playlist_items")
		            .withParameter("mode", "edit_playlist")
		            .withParameter("public_playlist_id", String.valueOf(playlistId))
		            .withParameter("item_list", idList.toString())
		            .build();
		    
            HttpsURLConnection urlConnection = (HttpsURLConnection) updatePlaylist
                    .openConnection();
            
            PlaylistCallResult response = new Gson().fromJson(new InputStreamReader(
                    urlConnection.getInputStream()), PlaylistCallResult.class);
            
            if("OK".equals(response.getResult())) {
                notifySuccess();
            } else {
                Bundle params = new Bundle();
                params.putString("error", response.getError());
                notifyFailure(params);
            }
		} finally {
		    updateState(context, 0);
		}
	}
	
	/**
	 * Only the is_loading column of the row at internalId changes.
	 */
	private void updateState(Context context, int state) {
        ContentValues values = new ContentValues();
        values.put("is_loading", state);
        
        context.getContentResolver().update(CAProvider.getContentUri("playlist", internalId),
        		values, null, null);
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The length is written ahead of the array so the Parcel constructor can allocate an array
		// of exactly that size before readLongArray fills it. ids must be non-null here, because
		// its length is read.
		dest.writeInt(ids.length);
		dest.writeLongArray(ids);
		dest.writeLong(playlistId);
		dest.writeLong(internalId);
	}
	
	private EditPlaylistCommand(Parcel in) {
		ids = new long[in.readInt()];
		in.readLongArray(ids);
		playlistId = in.readLong();
		internalId = in.readLong();
	}
}
