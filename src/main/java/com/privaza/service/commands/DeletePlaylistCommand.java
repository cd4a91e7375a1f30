/*
 * Deletes a playlist on the server and removes the matching local row once the server answers
 * "OK". It keeps two ids: playlistId is sent as public_playlist_id, and internalId addresses the
 * local playlist row. The local row's is_loading column is set to 1 before the request, and the
 * finally block sets it back to 0 on every exit, including when the request throws.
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

public class DeletePlaylistCommand extends BaseCommand {
	
	public static final Parcelable.Creator<DeletePlaylistCommand> CREATOR
    = new Parcelable.Creator<DeletePlaylistCommand>() {
        public DeletePlaylistCommand createFromParcel(Parcel in) {
            return new DeletePlaylistCommand(in);
        }
        
        public DeletePlaylistCommand[] newArray(int size) {
            return new DeletePlaylistCommand[size];
        }
    };
    
	private long playlistId;
	
	private long internalId;
	
	public DeletePlaylistCommand() {}
	
	/**
	 * The local id comes first here, while writeToParcel writes the server id first.
	 */
	public DeletePlaylistCommand(long internalId, long playlistId) {
		this.playlistId = playlistId;
		this.internalId = internalId;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
	    try {
	        updateState(context, 1);
	        
	        URL deletePlaylist = buildUrlForActions("delete_playlist")
	                .withParameter("mode", "edit_playlist")
	                .withParameter("public_playlist_id", String.valueOf(playlistId)).build();
	        
	        HttpsURLConnection urlConnection = (HttpsURLConnection) deletePlaylist
	                .openConnection();
	        
	        PlaylistCallResult response = new Gson().fromJson(new InputStreamReader(
	                urlConnection.getInputStream()), PlaylistCallResult.class);
	        
	        if("OK".equals(response.getResult())) {
	            // The local row is deleted only after the server confirms; on failure it stays,
	            // and the server's error goes to the receiver under "error".
	            context.getContentResolver().delete(CAProvider.getContentUri("playlist", internalId), null, null);
	            notifySuccess();
	        } else {
	            updateState(context, 0);
	            Bundle params = new Bundle();
	            params.putString("error", response.getError());
	            notifyFailure(params);
	        }
	    } finally {
            updateState(context, 0);
        }
	}
	
	/**
	 * Changes only the is_loading column of the row at internalId: 1 marks it busy and 0 idle.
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
		// The order must match the Parcel constructor: server id first, then local id.
		dest.writeLong(playlistId);
		dest.writeLong(internalId);
	}
	
	private DeletePlaylistCommand(Parcel in) {
		playlistId = in.readLong();
		internalId = in.readLong();
	}

}
