/*
 * Holds the answer to a playlist request as Gson reads it: a result text, an error text and a
 * public playlist id, which stays 0 when the JSON has none.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlaylistCallResult {

    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("error")
    @Expose
    private String error;
    @SerializedName("public_playlist_id")
    @Expose
    private long publicPlaylistId;

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public long getPublicPlaylistId() {
        return publicPlaylistId;
    }

}
