/*
 * Parses a JSON reply made of a req object, which holds a radio id, and a tracks list; Gson fills
 * both.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class RadioJSON {

    @SerializedName("req")
    @Expose
    private Req req;
    @SerializedName("tracks")
    @Expose
    private List<Track> tracks = null;

    public Req getReq() {
        return req;
    }

    public void setReq(Req req) {
        this.req = req;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    /**
     * The radioId is kept as a String, unlike the long ids in AlbumJson. It is null when req lacks
     * radio_id.
     */
    public class Req {

        @SerializedName("radio_id")
        @Expose
        private String radioId;

        public String getRadioId() {
            return radioId;
        }

        public void setRadioId(String radioId) {
            this.radioId = radioId;
        }

    }
}
