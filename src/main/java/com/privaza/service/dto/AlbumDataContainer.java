/*
 * Holds one parsed JSON payload. It pairs an album's details, read from the key album_info, with
 * its list of performances under album_performances. Gson fills both fields, and either one stays
 * null when its key is absent.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumDataContainer {

    @SerializedName("album_info")
    private AlbumJson albumInfo;
    @SerializedName("album_performances")
    private List<AlbumPerformanceJson> albumPerformances;

    public AlbumJson getAlbumInfo() {
        return albumInfo;
    }

    public void setAlbumInfo(AlbumJson albumInfo) {
        this.albumInfo = albumInfo;
    }

    public List<AlbumPerformanceJson> getAlbumPerformances() {
        return albumPerformances;
    }

    public void setAlbumPerformances(List<AlbumPerformanceJson> albumPerformances) {
        this.albumPerformances = albumPerformances;
    }
}
