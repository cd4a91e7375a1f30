/*
 * Models one playable track that arrives in one of three ways: parsed from JSON by Gson through
 * the exposed, renamed fields, built from a database row by from(Cursor), or rebuilt from a Parcel
 * when passed between Android components. The getters and setters are plain field access with no
 * checks or defaults. writeToParcel and the private Parcel constructor form a pair that must write
 * and read the same thirteen fields in the same order.
 */
package com.privaza.service.dto;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Track implements Parcelable {

    @Expose
    @SerializedName("album_title")
    private String albumTitle;
    @Expose
    @SerializedName("album_url")
    private String albumUrl;
    @Expose
    @SerializedName("track_id")
    private String trackId;
    @Expose
    @SerializedName("track_main_id")
    private String trackMainId;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("composer")
    private String composer;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("subtitle")
    private String subtitle;
    @Expose
    @SerializedName("artist")
    private String artist;
    @Expose
    @SerializedName("cover_art_url")
    private String coverArtUrl;
    /**
     * Boxed, so it can be null when the JSON omits it; this is why writeToParcel uses writeValue
     * rather than writeInt for it.
     */
    @Expose
    @SerializedName("dur")
    private Integer dur;
    @Expose
    @SerializedName("is_clip")
    private Boolean isClip;
    @Expose
    private int isRadio;

    public int getIsRadio() {
        return isRadio;
    }

    public void setIsRadio(int isRadio) {
        this.isRadio = isRadio;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        this.albumUrl = albumUrl;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackMainId() {
        return trackMainId;
    }

    public void setTrackMainId(String trackMainId) {
        this.trackMainId = trackMainId;
    }

    public String getCoverArtUrl() {
        return coverArtUrl;
    }

    public void setCoverArtUrl(String coverArtUrl) {
        this.coverArtUrl = coverArtUrl;
    }

    public Integer getDur() {
        return dur;
    }

    public void setDur(Integer dur) {
        this.dur = dur;
    }

    public Boolean getIsClip() {
        return isClip;
    }

    public void setIsClip(Boolean isClip) {
        this.isClip = isClip;
    }

    public Track() {}

    /**
     * Copies the cursor's current row into a new Track, so the caller must have moved the cursor
     * onto a row first. Columns are looked up by name on every call. Numeric ids become strings,
     * so an _id of 42 gives "42". albumTitle and albumUrl are not read and stay null.
     */
    public static Track from(Cursor cursor) {
        final Track track = new Track();
        track.setTrackId(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
        track.setTrackMainId(String.valueOf(cursor.getLong(cursor.getColumnIndex("_track_main_id"))));
        track.setComposer(cursor.getString(cursor.getColumnIndex("composer")));
        track.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        track.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
        track.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
        track.setCoverArtUrl(cursor.getString(cursor.getColumnIndex("cover_art_url")));
        track.setDur(cursor.getInt(cursor.getColumnIndex("duration")));
        // Only a stored value of exactly 1 counts as a clip; 0, 2 or any other value gives false,
        // so isClip is never null on this path.
        track.setIsClip(cursor.getInt(cursor.getColumnIndex("is_clip")) == 1);
        // Kept as the raw int with no 0/1 mapping, unlike is_clip above.
        track.setIsRadio(cursor.getInt(cursor.getColumnIndex("is_radio")));
        track.setUrl(cursor.getString(cursor.getColumnIndex("url")));

        return track;
    }

    /**
     * Parcelable Create
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            // Delegates to the private constructor, which reads the fields back in the order
            // writeToParcel wrote them.
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Parcelable
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the Parcel format; adding or moving a field here needs the
        // same change in Track(Parcel).
        dest.writeString(this.trackId);
        dest.writeString(this.trackMainId);
        dest.writeString(this.url);
        dest.writeString(this.composer);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.albumTitle);
        dest.writeString(this.artist);
        dest.writeString(this.coverArtUrl);
        dest.writeString(this.albumUrl);
        // writeValue tags the type and accepts null, so a null dur or isClip survives the round
        // trip, where writeInt on a null Integer would fail on unboxing.
        dest.writeValue(this.dur);
        dest.writeValue(this.isClip);
        dest.writeInt(this.isRadio);
    }

    private Track(Parcel source) {
        this.trackId = source.readString();
        this.trackMainId = source.readString();
        this.url = source.readString();
        this.composer = source.readString();
        this.title = source.readString();
        this.subtitle = source.readString();
        this.albumTitle = source.readString();
        this.artist = source.readString();
        this.coverArtUrl = source.readString();
        this.albumUrl = source.readString();
        // readValue returns Object, hence the casts; a null written by writeValue comes back as
        // null.
        this.dur = (Integer) source.readValue(Integer.class.getClassLoader());
        this.isClip = (Boolean) source.readValue(Boolean.class.getClassLoader());
        this.isRadio = source.readInt();
    }
}
