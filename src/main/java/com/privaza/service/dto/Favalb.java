/*
 * Maps one entry of the favalb list in FavoriteAlbumJson. It holds the album id, label, release
 * date, duration, image and performers, all as parsed by Gson.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Expose marks only matter when the Gson instance is built to exclude unmarked fields. Every field
 * here carries one, so all of them are read either way.
 */
@SuppressWarnings("unused")
public class Favalb {

    /**
     * Uses a boxed Integer rather than an int, so a missing a_id or dur key stays null instead of
     * becoming 0; callers must check for null before unboxing.
     */
    @SerializedName("a_id")
    @Expose
    private Integer aId;
    @SerializedName("label")
    @Expose
    private String label;
    @SerializedName("release_date")
    @Expose
    private String releaseDate;
    @SerializedName("dur")
    @Expose
    private Integer dur;
    @SerializedName("performers")
    @Expose
    private List<AlbumPerformer> performers = null;
    @SerializedName("img")
    @Expose
    private String img;

    public Integer getAId() {
        return aId;
    }

    public void setAId(Integer aId) {
        this.aId = aId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Integer getDur() {
        return dur;
    }

    public void setDur(Integer dur) {
        this.dur = dur;
    }

    public List<AlbumPerformer> getPerformers() {
        return performers;
    }

    public void setPerformers(List<AlbumPerformer> performers) {
        this.performers = performers;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

}
