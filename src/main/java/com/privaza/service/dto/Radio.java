/*
 * Holds a JSON payload of three lists: radio stations, period groups and genre groups. Gson fills
 * each list from its own key, and no code here links the lists to each other.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Radio {

    /**
     * Each list stays null, not empty, when its key is absent from the payload.
     */
    @SerializedName("radiostations")
    @Expose
    private List<Radiostation> radiostations = null;
    @SerializedName("period_groups")
    @Expose
    private List<PeriodGroup> periodGroups = null;
    @SerializedName("genre_groups")
    @Expose
    private List<GenreGroup> genreGroups = null;

    public List<Radiostation> getRadiostations() {
        return radiostations;
    }

    public void setRadiostations(List<Radiostation> radiostations) {
        this.radiostations = radiostations;
    }

    public List<PeriodGroup> getPeriodGroups() {
        return periodGroups;
    }

    public void setPeriodGroups(List<PeriodGroup> periodGroups) {
        this.periodGroups = periodGroups;
    }

    public List<GenreGroup> getGenreGroups() {
        return genreGroups;
    }

    public void setGenreGroups(List<GenreGroup> genreGroups) {
        this.genreGroups = genreGroups;
    }

}
