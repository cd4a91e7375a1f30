/*
 * Describes a work with its title, composer, category and a count, and can be passed between
 * Android components as a Parcelable. The id field is stored by setId but never read: getId and
 * the Parcel format both work from work_id instead, and id itself is not written to the Parcel.
 */
package com.privaza.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkTitleJson implements Parcelable {

    private String id;
    private Long work_id;
    private String work_title;
    private int composer_id;
    private String composer_name;
    private String category_name;
    private int count;

    public String getId() {
        // Derived from work_id, so a work_id of 17 gives "17" and a null work_id gives "null";
        // whatever setId stored is ignored.
        return "" + work_id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Long getWork_id() {
        return work_id;
    }

    public void setWork_id(Long work_id) {
        this.work_id = work_id;
    }

    public String getWork_title() {
        return work_title;
    }

    public void setWork_title(String work_title) {
        this.work_title = work_title;
    }

    public int getComposer_id() {
        return composer_id;
    }

    public void setComposer_id(int composer_id) {
        this.composer_id = composer_id;
    }

    public String getComposer_name() {
        return composer_name;
    }

    public void setComposer_name(String composer_name) {
        this.composer_name = composer_name;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Parcelable Create
     */
    public static final Creator<WorkTitleJson> CREATOR = new Creator<WorkTitleJson>() {
        @Override
        public WorkTitleJson createFromParcel(Parcel source) {
            return new WorkTitleJson(source);
        }

        @Override
        public WorkTitleJson[] newArray(int size) {
            return new WorkTitleJson[size];
        }
    };

    /**
     * Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes six fields in a fixed order that the Parcel constructor reads back one for one;
        // writeLong unboxes work_id, so it must be set before parcelling.
        dest.writeLong(this.work_id);
        dest.writeString(this.work_title);
        dest.writeInt(this.composer_id);
        dest.writeString(this.composer_name);
        dest.writeString(this.category_name);
        dest.writeInt(this.count);
    }

    protected WorkTitleJson(Parcel source) {
        this.id = "" + this.work_id;
        // Reads follow the write order exactly; any change on one side needs the same change on
        // the other.
        this.work_id = source.readLong();
        this.work_title = source.readString();
        this.composer_id = source.readInt();
        this.composer_name = source.readString();
        this.category_name = source.readString();
        this.count = source.readInt();
    }
}
