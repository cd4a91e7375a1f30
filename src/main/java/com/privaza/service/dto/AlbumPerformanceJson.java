/*
 * Carries one performance of a work on an album, parsed from JSON and copied to and from a local
 * table row. asContentValues writes the scalar fields plus the performers list formatted as text.
 * The nested tracks list is not part of that row and has to be stored separately through
 * AlbumTrackJson. Two readers rebuild an instance: fromCursor for plain table columns, and
 * fromViewCursor for a result whose columns carry a c_ prefix. Neither reader restores the
 * performers or tracks lists.
 */
package com.privaza.service.dto;

import android.content.ContentValues;
import android.database.Cursor;

import com.privaza.utils.HandyUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumPerformanceJson {

    @SerializedName("ap_id")
    private long id;
    /**
     * Without SerializedName, Gson binds albumId, performersString, duration, performers and
     * tracks to JSON keys spelled exactly like these field names.
     */
    private long albumId;
    @SerializedName("composer_id")
    private long composerId;
    @SerializedName("composer_name")
    private String composerName;
    @SerializedName("work_id")
    private long workId;
    @SerializedName("work_title")
    private String workTitle;
    private String performersString;
    private int duration;
    private List<PerformerJson> performers;
    /**
     * Only set from JSON or a setter; both cursor readers leave it null.
     */
    private List<AlbumTrackJson> tracks;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<AlbumTrackJson> getTracks() {
        return tracks;
    }

    public void setTracks(List<AlbumTrackJson> tracks) {
        this.tracks = tracks;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getComposerId() {
        return composerId;
    }

    public void setComposerId(long composerId) {
        this.composerId = composerId;
    }

    public String getComposerName() {
        return composerName;
    }

    public void setComposerName(String composerName) {
        this.composerName = composerName;
    }

    public long getWorkId() {
        return workId;
    }

    public void setWorkId(long workId) {
        this.workId = workId;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    public void setWorkTitle(String workTitle) {
        this.workTitle = workTitle;
    }

    public String getPerformersString() {
        return performersString;
    }

    public void setPerformersString(String performersString) {
        this.performersString = performersString;
    }

    public List<PerformerJson> getPerformers() {
        return performers;
    }

    public void setPerformers(List<PerformerJson> performers) {
        this.performers = performers;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The id is written to _id, so the JSON ap_id becomes the row key. albumId is written as 0
     * when neither JSON nor a setter supplied it, since long fields default to zero.
     */
    public ContentValues asContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("album_id", albumId);
        cv.put("composer_id", composerId);
        cv.put("composer_name", composerName);
        cv.put("work_id", workId);
        cv.put("work_title", workTitle);
        cv.put("duration", duration);
        cv.put("performers", HandyUtils.formatPerformers(getPerformers()));
        return cv;
    }

    /**
     * Expects a cursor on a row whose projection includes all eight plain column names.
     * performersString gets the stored text, while the performers list stays null.
     */
    public static AlbumPerformanceJson fromCursor(Cursor cursor) {
        AlbumPerformanceJson albumPerformance = new AlbumPerformanceJson();

        albumPerformance.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        albumPerformance.setAlbumId(cursor.getLong(cursor.getColumnIndex("album_id")));
        albumPerformance.setWorkId(cursor.getLong(cursor.getColumnIndex("work_id")));
        albumPerformance.setComposerId(cursor.getLong(cursor.getColumnIndex("composer_id")));
        albumPerformance.setWorkTitle(cursor.getString(cursor.getColumnIndex("work_title")));
        albumPerformance.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
        albumPerformance.setPerformersString(cursor.getString(cursor.getColumnIndex("performers")));
        albumPerformance.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));

        return albumPerformance;
    }

    /**
     * Reads the same fields as fromCursor, but each column name carries the c_ prefix, so the _id
     * column is looked up as c__id with two underscores. A cursor that uses the plain names finds
     * none of these columns.
     */
    public static AlbumPerformanceJson fromViewCursor(Cursor cursor) {
        AlbumPerformanceJson albumPerformance = new AlbumPerformanceJson();

        albumPerformance.setId(cursor.getLong(cursor.getColumnIndex("c__id")));
        albumPerformance.setAlbumId(cursor.getLong(cursor.getColumnIndex("c_album_id")));
        albumPerformance.setWorkId(cursor.getLong(cursor.getColumnIndex("c_work_id")));
        albumPerformance.setDuration(cursor.getInt(cursor.getColumnIndex("c_duration")));
        albumPerformance.setComposerId(cursor.getLong(cursor.getColumnIndex("c_composer_id")));
        albumPerformance.setWorkTitle(cursor.getString(cursor.getColumnIndex("c_work_title")));
        albumPerformance.setComposerName(cursor.getString(cursor.getColumnIndex("c_composer_name")));
        albumPerformance.setPerformersString(cursor.getString(cursor.getColumnIndex("c_performers")));

        return albumPerformance;
    }
}
