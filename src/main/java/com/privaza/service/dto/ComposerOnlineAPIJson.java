/*
 * Holds one composer entry as Gson reads it, mapping the short keys n and f to fields of the same
 * names; id is boxed, so a missing id stays null.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ComposerOnlineAPIJson {

    @SerializedName("id")
    @Expose
    private Long id;
    @SerializedName("n")
    @Expose
    private String n;
    @SerializedName("f")
    @Expose
    private int f;

    public Long getId() {
        return id;
    }

    public String getN() {
        return n;
    }

    public int getF() {
        return f;
    }

}
