/*
 * Carries one performance of a work on an album. Gson fills it from the JSON keys in the
 * annotations, and the setters let other code change values after parsing. Alongside the JSON data
 * it keeps a loading flag that exists only in memory, so other code can mark a performance without
 * that mark ever reaching or coming from JSON.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PerformanceJson {

    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("album_id")
    @Expose
    private long albumId;
    @SerializedName("work_id")
    @Expose
    private long workId;
    @SerializedName("work_title")
    @Expose
    private String workTitle;
    @SerializedName("composer_id")
    @Expose
    private long composerId;
    @SerializedName("composer_name")
    @Expose
    private String composerName;
    /**
     * The date stays as the raw JSON text; nothing here parses it.
     */
    @SerializedName("release_date")
    @Expose
    private String releaseDate;
    @SerializedName("img")
    @Expose
    private String imageUrl;
    /**
     * Count of tracks from n_trk; 0 when the key is missing.
     */
    @SerializedName("n_trk")
    @Expose
    private int tracks;
    /**
     * Length in whole seconds from dur, e.g. 1550 for a 25:50 performance (25 × 60 + 50).
     */
    @SerializedName("dur")
    @Expose
    private int durationSeconds;
    /**
     * By default Gson builds elements of the declared type PerformerJson, not its subclasses; a
     * missing key leaves this null rather than an empty list.
     */
    @SerializedName("performers")
    @Expose
    private List<PerformerJson> performers;

    /**
     * Gson skips transient fields both ways, so this is false after every parse and never appears
     * in serialized output.
     */
    private transient boolean loading;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getWorkId() {
        return workId;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    public void setWorkTitle(String workTitle) {
        this.workTitle = workTitle;
    }

    public long getComposerId() {
        return composerId;
    }

    public String getComposerName() {
        return composerName;
    }

    public void setComposerName(String composerName) {
        this.composerName = composerName;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getTracks() {
        return tracks;
    }

    public void setTracks(int tracks) {
        this.tracks = tracks;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /**
     * Returns the stored list itself, so changes made through it change this performance.
     */
    public List<PerformerJson> getPerformers() {
        return performers;
    }

    public void setPerformers(List<PerformerJson> performers) {
        this.performers = performers;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

}
