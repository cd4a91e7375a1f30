/*
 * Maps one album from a search result whose JSON uses short keys such as a_t and l_n. Gson stores
 * them in fields with longer names, while the getters and setters keep the short forms, so getAT
 * returns albumTitle and getLN returns labelName. All ids arrive here as Strings, including a_id,
 * which AlbumJson and Favalb hold as numbers.
 */
package com.privaza.service.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class SearchAlbumJSON {

    /**
     * Gson's String handling also accepts a numeric JSON value and stores its text, so this works
     * whether a_id is sent as a number or as a string.
     */
    @SerializedName("a_id")
    @Expose
    private String aId;
    @SerializedName("a_t")
    @Expose
    private String albumTitle;
    @SerializedName("l_id")
    @Expose
    private String labelId;
    @SerializedName("l_n")
    @Expose
    private String labelName;
    @SerializedName("r_d")
    @Expose
    private String releaseDate;
    /**
     * The p_p key fills this list of PP entries; it stays null when the key is missing.
     */
    @SerializedName("p_p")
    @Expose
    private List<PP> performers = null;
    @SerializedName("img")
    @Expose
    private String img;

    public String getAId() {
        return aId;
    }

    public void setAId(String aId) {
        this.aId = aId;
    }

    public String getAT() {
        return albumTitle;
    }

    public void setAT(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getLId() {
        return labelId;
    }

    public void setLId(String labelId) {
        this.labelId = labelId;
    }

    public String getLN() {
        return labelName;
    }

    public void setLN(String labelName) {
        this.labelName = labelName;
    }

    public String getRD() {
        return releaseDate;
    }

    public void setRD(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public List<PP> getPP() {
        return performers;
    }

    public void setPP(List<PP> performers) {
        this.performers = performers;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * Each entry holds an id, the text under key n stored as name, and a crd string that is passed
     * through unchanged. getN and setN read and write name.
     */
    class PP {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("n")
        @Expose
        private String name;
        @SerializedName("crd")
        @Expose
        private String crd;

        public String getCrd() {
            return crd;
        }

        public void setCrd(String crd) {
            this.crd = crd;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getN() {
            return name;
        }

        public void setN(String name) {
            this.name = name;
        }

    }
}
