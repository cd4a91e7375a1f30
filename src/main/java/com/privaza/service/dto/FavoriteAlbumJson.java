/*
 * Wraps the top-level favalb array of a JSON payload. The list stays null, not empty, when that
 * key is missing.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class FavoriteAlbumJson {

    @SerializedName("favalb")
    @Expose
    private List<Favalb> favalb = null;

    public List<Favalb> getFavalb() {
        return favalb;
    }

    public void setFavalb(List<Favalb> favalb) {
        this.favalb = favalb;
    }

}
