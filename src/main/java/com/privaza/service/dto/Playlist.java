/*
 * Describes one playlist as Gson reads it from JSON, with read-only fields for its id, title,
 * description, duration, featured flag, member alias and last change.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Playlist {

    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("duration")
    @Expose
    private int duration;
    /**
     * Read from is_featured; false when the key is missing.
     */
    @SerializedName("is_featured")
    @Expose
    private boolean featured;
    @SerializedName("member_alias")
    @Expose
    private String memberAlias;
    /**
     * Kept as the raw JSON text; nothing here parses it into a date.
     */
    @SerializedName("last_modified_date")
    @Expose
    private String lastModifiedDate;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isFeatured() {
        return featured;
    }

    public String getMemberAlias() {
        return memberAlias;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

}
