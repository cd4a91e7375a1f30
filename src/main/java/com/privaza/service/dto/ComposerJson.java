/*
 * Holds one composer as parsed from JSON by Gson, with no conversion to or from database rows.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.SerializedName;

public class ComposerJson {

    @SerializedName("fn")
    private String firstName;
    @SerializedName("ln")
    private String lastName;
    /**
     * Kept separately from lastName under its own key, lnu; neither value is derived from the
     * other here.
     */
    @SerializedName("lnu")
    private String lastNameStripped;
    @SerializedName("img")
    private String imageUrl;
    /**
     * The keys gc and nc land in plain ints, so a payload without them leaves both fields at 0.
     */
    @SerializedName("gc")
    private int isGreat;
    @SerializedName("nc")
    private int isNotable;
    /**
     * Without SerializedName, Gson reads this from a JSON key named id; if that key is absent, the
     * field stays 0.
     */
    private long id;

    public int getIsGreat() {
        return isGreat;
    }

    public void setIsGreat(int isGreat) {
        this.isGreat = isGreat;
    }

    public int getIsNotable() {
        return isNotable;
    }

    public void setIsNotable(int isNotable) {
        this.isNotable = isNotable;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLastNameStripped() {
        return lastNameStripped;
    }

    public void setLastNameStripped(String lastNameStripped) {
        this.lastNameStripped = lastNameStripped;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
