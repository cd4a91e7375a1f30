/*
 * Wraps the top-level favtrk array of a JSON payload as Favtrk objects. A missing key leaves the
 * list null rather than empty.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class FavoriteJson {

    @SerializedName("favtrk")
    @Expose
    private List<Favtrk> favtrk = null;

    public List<Favtrk> getFavtrk() {
        return favtrk;
    }

    public void setFavtrk(List<Favtrk> favtrk) {
        this.favtrk = favtrk;
    }

}
