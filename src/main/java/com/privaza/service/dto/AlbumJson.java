/*
 * Carries one album between three forms. Gson fills it from JSON using the serialized keys,
 * asContentValues turns it into a row for a local table, and fromCursor builds it back from such a
 * row. Column names differ from the JSON keys in places: the JSON key img becomes the column
 * image_url, and album_title becomes title. Performers travel one way: the list goes out as a
 * single formatted string, and reading a row fills performersString while the performers list
 * stays null.
 */
package com.privaza.service.dto;

import android.content.ContentValues;
import android.database.Cursor;

import com.privaza.utils.HandyUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumJson {

    @SerializedName("a_id")
    private long id;
    @SerializedName("album_title")
    private String title;
    @SerializedName("n_dsk")
    private int disks;
    @SerializedName("release_date")
    private String releaseDate;
    @SerializedName("img")
    private String imageUrl;
    @SerializedName("label_name")
    private String label;
    @SerializedName("album_upc") // Universal Product Code
    private String albumUpc;
    @SerializedName("n_trk")
    private int tracks;
    @SerializedName("dur")
    private int durationSeconds;

    /**
     * Without SerializedName, Gson matches this field to a JSON key spelled performers, by its
     * field name. The cursor reader never fills it.
     */
    private List<PerformerJson> performers;
    /**
     * Only fromCursor sets this, from the performers column. asContentValues ignores it and
     * formats the performers list instead, so an album read from a row and written back stores
     * whatever formatPerformers yields for a null list rather than this text.
     */
    private String performersString;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDisks() {
        return disks;
    }

    public void setDisks(int disks) {
        this.disks = disks;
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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAlbumUpc() {
        return albumUpc;
    }

    public void setAlbumUpc(String albumUpc) {
        this.albumUpc = albumUpc;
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

    public List<PerformerJson> getPerformers() {
        return performers;
    }

    public void setPerformers(List<PerformerJson> performers) {
        this.performers = performers;
    }

    public String getPerformersString() {
        return performersString;
    }

    public void setPerformersString(String performersString) {
        this.performersString = performersString;
    }

    /**
     * Keys match the column names that fromCursor reads, so a row written here can be read back by
     * it. The id goes into _id, which makes the JSON a_id the row key.
     */
    public ContentValues asContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("title", getTitle());
        cv.put("release_date", getReleaseDate());
        cv.put("dur", getDurationSeconds());
        cv.put("image_url", getImageUrl());
        cv.put("label_name", getLabel());
        cv.put("tracks", getTracks());
        cv.put("disks", getDisks());
        cv.put("album_upc", getAlbumUpc());
        cv.put("performers", HandyUtils.formatPerformers(getPerformers()));
        return cv;
    }

    /**
     * Reads the row the cursor is currently positioned on. Every column named here must be in the
     * cursor's projection, since getColumnIndex gives -1 for a missing name.
     */
    public static AlbumJson fromCursor(Cursor cursor) {
        AlbumJson album = new AlbumJson();

        album.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        album.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        album.setReleaseDate(cursor.getString(cursor.getColumnIndex("release_date")));
        album.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        album.setLabel(cursor.getString(cursor.getColumnIndex("label_name")));
        album.setAlbumUpc(cursor.getString(cursor.getColumnIndex("album_upc")));
        album.setPerformersString(cursor.getString(cursor.getColumnIndex("performers")));
        album.setTracks(cursor.getInt(cursor.getColumnIndex("tracks")));
        album.setDisks(cursor.getInt(cursor.getColumnIndex("disks")));
        album.setDurationSeconds(cursor.getInt(cursor.getColumnIndex("dur")));

        return album;
    }
}
