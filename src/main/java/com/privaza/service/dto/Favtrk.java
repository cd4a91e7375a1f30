/*
 * Maps one entry of the favtrk list in FavoriteJson. Each entry is a recording with its composer
 * as plain text, its title, performers, album id and image, all filled by Gson from the serialized
 * keys.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Favtrk {

    /**
     * The value is a boxed Integer, so a missing recording_id or a_id stays null. Unboxing either
     * one without a check throws a NullPointerException.
     */
    @SerializedName("recording_id")
    @Expose
    private Integer recordingId;
    /**
     * The composer arrives as one string, unlike AlbumPerformanceJson, which holds a composer id
     * and name apart.
     */
    @SerializedName("composer")
    @Expose
    private String composer;
    @SerializedName("track_title")
    @Expose
    private String trackTitle;
    @SerializedName("performers")
    @Expose
    private List<FavPerformer> performers = null;
    @SerializedName("a_id")
    @Expose
    private Integer aId;
    @SerializedName("img")
    @Expose
    private String img;

    public Integer getRecordingId() {
        return recordingId;
    }

    public void setRecordingId(Integer recordingId) {
        this.recordingId = recordingId;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public List<FavPerformer> getPerformers() {
        return performers;
    }

    public void setPerformers(List<FavPerformer> performers) {
        this.performers = performers;
    }

    public Integer getAId() {
        return aId;
    }

    public void setAId(Integer aId) {
        this.aId = aId;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

}
