/*
 * Holds one playlist entry as Gson reads it, just its numeric id and its title.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlaylistItem {

    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("title")
    @Expose
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
