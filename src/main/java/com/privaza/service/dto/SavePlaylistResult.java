package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SavePlaylistResult {

    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("error")
    @Expose
    private String error;

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

}
