/*
 * Carries one track, keyed by its recording id, and moves it between JSON, a table row built by
 * asContentValues, and two cursor readers. The JSON key album_performance_id is stored in the
 * column album_perf_id, and the JSON recording_id becomes the row's _id.
 */
package com.privaza.service.dto;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class AlbumTrackJson {

    @SerializedName("recording_id")
    private long id;
    @SerializedName("album_performance_id")
    private long albumPerformanceId;
    /**
     * Disk and track numbers are kept exactly as given by the dsk and trk keys; no range check is
     * made on them.
     */
    @SerializedName("dsk")
    private int disk;
    @SerializedName("trk")
    private int track;
    /**
     * Held as an int and copied unchanged into the duration column.
     */
    @SerializedName("dur")
    private int duration;
    @SerializedName("subtitle")
    private String subtitle;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAlbumPerformanceId() {
        return albumPerformanceId;
    }

    public void setAlbumPerformanceId(long albumPerformanceId) {
        this.albumPerformanceId = albumPerformanceId;
    }

    public int getDisk() {
        return disk;
    }

    public void setDisk(int disk) {
        this.disk = disk;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Column names here match those that fromCursor reads, so a written row reads back with the
     * same six values.
     */
    public ContentValues asContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("album_perf_id", albumPerformanceId);
        cv.put("disk", disk);
        cv.put("track", track);
        cv.put("duration", duration);
        cv.put("subtitle", subtitle);
        return cv;
    }

    /**
     * Reads the cursor's current row; all six columns must be present in its projection.
     */
    public static AlbumTrackJson fromCursor(Cursor cursor) {
        AlbumTrackJson albumTrack = new AlbumTrackJson();

        albumTrack.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        albumTrack.setAlbumPerformanceId(cursor.getLong(cursor.getColumnIndex("album_perf_id")));
        albumTrack.setDisk(cursor.getInt(cursor.getColumnIndex("disk")));
        albumTrack.setTrack(cursor.getInt(cursor.getColumnIndex("track")));
        albumTrack.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        albumTrack.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));

        return albumTrack;
    }

    /**
     * Only the id column keeps its plain name _id. The other five are read with a tr_ prefix, for
     * example disk from tr_disk, so the cursor must expose an unprefixed _id alongside the
     * prefixed track columns.
     */
    public static AlbumTrackJson fromViewCursor(Cursor cursor) {
        AlbumTrackJson albumTrack = new AlbumTrackJson();

        albumTrack.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        albumTrack.setAlbumPerformanceId(cursor.getLong(cursor.getColumnIndex("tr_album_perf_id")));
        albumTrack.setDisk(cursor.getInt(cursor.getColumnIndex("tr_disk")));
        albumTrack.setTrack(cursor.getInt(cursor.getColumnIndex("tr_track")));
        albumTrack.setDuration(cursor.getInt(cursor.getColumnIndex("tr_duration")));
        albumTrack.setSubtitle(cursor.getString(cursor.getColumnIndex("tr_subtitle")));

        return albumTrack;
    }
}
