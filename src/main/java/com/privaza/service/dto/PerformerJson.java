/*
 * Holds a performer parsed by Gson and lets Android pass it between components as a Parcelable.
 * writeToParcel and the private Parcel constructor must use the same order, id, name, type and
 * then notable, because a parcel is read back by position.
 */
package com.privaza.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PerformerJson implements Parcelable {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("notable")
    @Expose
    private boolean notable;

    public PerformerJson() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNotable() {
        return notable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        // The boolean travels as an int, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeInt(notable ? 1 : 0);
    }

    private PerformerJson(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.notable = in.readInt() == 1;
    }

    /**
     * Android looks up this field by the exact name CREATOR to rebuild instances; it always builds
     * the base type, so a parcelled AlbumPerformer comes back as a plain PerformerJson.
     */
    public static final Parcelable.Creator<PerformerJson> CREATOR = new Parcelable.Creator<PerformerJson>() {
        public PerformerJson createFromParcel(Parcel in) {
            return new PerformerJson(in);
        }

        public PerformerJson[] newArray(int size) {
            return new PerformerJson[size];
        }
    };

}
