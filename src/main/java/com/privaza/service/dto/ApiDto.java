package com.privaza.service.dto;

import android.content.ContentValues;

import java.util.ArrayList;

public final class ApiDto {
    private ArrayList<String[]> periods;
    private ArrayList<String[]> genres;
    private ArrayList<String[]> creators;
    private ArrayList<String[]> works;

    public ArrayList<String[]> getPeriods() {
        return periods;
    }

    public void setPeriods(ArrayList<String[]> periods) {
        this.periods = periods;
    }

    public ArrayList<String[]> getGenres() {
        return genres;
    }

    public void setGenres(ArrayList<String[]> genres) {
        this.genres = genres;
    }

    public ArrayList<String[]> getCreators() {
        return creators;
    }

    public void setCreators(ArrayList<String[]> creators) {
        this.creators = creators;
    }

    public ArrayList<String[]> getWorks() {
        return works;
    }

    public void setWorks(ArrayList<String[]> works) {
        this.works = works;
    }

    /**
     * Each row needs at least three elements: id, title, image URL. A shorter row throws
     * ArrayIndexOutOfBoundsException and nothing is returned.
     */
    public ContentValues[] getPeriodsAsContentValues() {
        ContentValues[] periods = new ContentValues[this.periods.size()];
        int counter = 0;
        for (String[] row : this.periods) {
            ContentValues cv = new ContentValues();
            // String.valueOf turns a null element into the text "null", while image_url keeps a
            // real null.
            cv.put("_id", String.valueOf(row[0]));
            cv.put("title", String.valueOf(row[1]));
            cv.put("image_url", row[2]);
            periods[counter] = cv;
            counter++;
        }
        return periods;
    }

    public ContentValues[] getGenresAsContentValues() {
        ContentValues[] genres = new ContentValues[this.genres.size()];
        int counter = 0;
        for (String[] row : this.genres) {
            ContentValues cv = new ContentValues();
            cv.put("_id", String.valueOf(row[0]));
            cv.put("title", String.valueOf(row[1]));
            cv.put("image_url", row[2]);
            genres[counter] = cv;
            counter++;
        }
        return genres;
    }

    /**
     * The same layout as periods and genres, but the second element goes to "name" instead of
     * "title".
     */
    public ContentValues[] getCreatorsAsContentValues() {
        ContentValues[] creators = new ContentValues[this.creators.size()];
        int counter = 0;
        for (String[] row : this.creators) {
            ContentValues cv = new ContentValues();
            cv.put("_id", String.valueOf(row[0]));
            cv.put("name", String.valueOf(row[1]));
            cv.put("image_url", row[2]);
            creators[counter] = cv;
            counter++;
        }
        return creators;
    }

    /**
     * Rows need six elements and are stored as Long, not String. For example,
     * {"12","T","3","4","5","6"} yields _id 12 and composer_id 3. A null or non-numeric id throws
     * NumberFormatException and aborts the whole conversion.
     */
    public ContentValues[] getWorksAsContentValues() {
        ContentValues[] works = new ContentValues[this.works.size()];
        int counter = 0;
        for (String[] row : this.works) {
            ContentValues cv = new ContentValues();
            cv.put("_id", Long.valueOf(row[0]));
            cv.put("title", String.valueOf(row[1]));
            cv.put("composer_id", Long.valueOf(row[2]));
            cv.put("period_id", Long.valueOf(row[3]));
            cv.put("genre_id", Long.valueOf(row[4]));
            cv.put("performance_id", Long.valueOf(row[5]));
            works[counter] = cv;
            counter++;
        }
        return works;
    }
}
