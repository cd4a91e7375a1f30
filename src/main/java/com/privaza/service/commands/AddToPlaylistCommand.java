/*
 * Adds one performance to a server playlist over HTTPS, creating the playlist first when a name is
 * set, and reports the outcome through the receiver inherited from BaseCommand. When a name is
 * present, execute sends two requests in order, and the create response supplies the playlist id
 * used by the add request. Both responses are parsed as JSON with Gson and count as success only
 * when their result is "OK". The four fields travel through a Parcel in one fixed order: playlist
 * id, type, performance id, then name.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.privaza.service.dto.PlaylistCallResult;
import com.privaza.service.dto.SavePlaylistResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AddToPlaylistCommand extends BaseCommand {
	
	/**
	 * These values for performanceType choose the action and id parameter sent by execute; any
	 * other value behaves like PERF_TYPE_PERFORMANCE.
	 */
	public static final int PERF_TYPE_PERFORMANCE = 0;
	public static final int PERF_TYPE_AP  = 1;
	public static final int PERF_TYPE_AT  = 2;
	
	/**
	 * This stays -1 when the command is built from a name; execute then replaces it with the id
	 * returned by the create request.
	 */
	private long playlistId = -1L;
	
	private long performanceId;
	
	private String playlistName;
	
	private int performanceType = 0;

	public static final Parcelable.Creator<AddToPlaylistCommand> CREATOR
		= new Parcelable.Creator<AddToPlaylistCommand>() {
		public AddToPlaylistCommand createFromParcel(Parcel in) {
		    return new AddToPlaylistCommand(in);
		}
		
		public AddToPlaylistCommand[] newArray(int size) {
		    return new AddToPlaylistCommand[size];
		}
	};
	
	public AddToPlaylistCommand() {
	}
	
	/**
	 * Adds track to existing play list
	 * @param playlistId
	 * @param performanceId
	 * @param type
	 */
	public AddToPlaylistCommand(long playlistId, long performanceId, int type) {
		this.playlistId 				= playlistId;
		this.performanceId 			= performanceId;
		this.performanceType 	= type;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so changing one side
	 * without the other mixes up the values.
	 */
	private AddToPlaylistCommand(Parcel in) {
		playlistId = in.readLong();
		performanceType = in.readInt();
		performanceId = in.readLong();
		playlistName = in.readString();
	}

	/**
	 * Creates a play list with the given name, then adds the performance to it.
	 * If playlistName is empty, the performance is added to the playlist given by playlistId.
	 * @param playlistName
	 * @param performanceId
	 * @param type
	 */
	public AddToPlaylistCommand(String playlistName, long performanceId, int type) {
		this.performanceId 				= performanceId;
		this.playlistName  				= playlistName;
		this.performanceType 	= type;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		// Both null and "" skip creation and send the add request to the current playlistId.
		if(!TextUtils.isEmpty(playlistName)) {

			URL createPlaylist = buildUrlForActions("create_playlist")
					.withParameter("mode", "edit_playlist")
					.withParameter("title", playlistName).build();
			
		    HttpsURLConnection urlConnection = (HttpsURLConnection) createPlaylist
		    		.openConnection();
		    
		    PlaylistCallResult response = new Gson().fromJson(new InputStreamReader(
					urlConnection.getInputStream()), PlaylistCallResult.class);
		    urlConnection.disconnect();
		    
		    // Any result other than "OK" ends execute here, so the add request is never sent and
		    // the server's error text goes to the receiver under "error".
		    if(!"OK".equals(response.getResult())) {
		    	Bundle params = new Bundle();
		    	params.putString("error", response.getError());
		    	notifyFailure(params);
		    	return;
		    }
		    // Save playlist id so we can add to it in upcoming request
		    playlistId = response.getPublicPlaylistId();
		}
		
		String perfidParameterName = "performance_id";
		String actionName = "add_performance";
		// action name and id parameter name depend on the performance type
		switch (performanceType) {
		// For example, PERF_TYPE_AT with performance id 42 sends action add_recording with
		// recording_id=42, while the default keeps add_performance and performance_id.
		case PERF_TYPE_AP: 
			actionName = "add_album_performance";
			perfidParameterName = "ap_id";
			break;
		
		case PERF_TYPE_AT: 
			actionName = "add_recording";
			perfidParameterName = "recording_id";
			break;
		}
		
	    URL addToPlaylist = buildUrlForActions(actionName)
				.withParameter("mode", "edit_playlist")
				.withParameter("public_playlist_id", Long.toString(playlistId))
				.withParameter(perfidParameterName, Long.toString(performanceId))
				.build();
	    HttpsURLConnection urlConnection = (HttpsURLConnection) addToPlaylist
	    		.openConnection();
	    
	    SavePlaylistResult response = new Gson().fromJson(new InputStreamReader(
				urlConnection.getInputStream()), SavePlaylistResult.class);
	    urlConnection.disconnect();
	    
	    // Success carries no extras, while failure passes the server's error string.
	    if("OK".equals(response.getResult())) {
	    	notifySuccess();
	    } else {
	    	Bundle params = new Bundle();
	    	params.putString("error", response.getError());
	    	notifyFailure(params);
	    }
	    
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(playlistId);
		dest.writeInt(performanceType);
		dest.writeLong(performanceId);
		dest.writeString(playlistName);
	}

}
