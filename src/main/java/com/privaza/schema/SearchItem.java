/*
 * Models one row of a mixed search result list: a section header carrying only a title, or one
 * composer, performer, work title or album DTO, told apart by a type code. Package-private static
 * factories build each kind, set one payload, and derive the id from the hashCode of the DTO's id
 * or the header title.
 */
package com.privaza.schema;

import android.util.Log;

import com.privaza.service.dto.ComposerOnlineAPIJson;
import com.privaza.service.dto.PerformerJson;
import com.privaza.service.dto.SearchAlbumJSON;
import com.privaza.service.dto.WorkTitleJson;

public class SearchItem {
    public static final int TYPE_SEPARATOR = 0;
    public static final int TYPE_COMPOSER = 1;
    public static final int TYPE_PERFORMER = 2;
    public static final int TYPE_WORKTITLE = 3;
    public static final int TYPE_ALBUM = 4;


    /**
     * Holds an int hashCode widened to long, so ids span only the int range and two different
     * items can share one; two headers with the same title always do.
     */
    long id;
    /**
     * One of the TYPE_ constants; it tells which getter returns a non-null payload, and only
     * separators have a title.
     */
    int type;
    String title;


    ComposerOnlineAPIJson mComposerJson;
    PerformerJson mPerformerJson;
    WorkTitleJson mWorkTitleJson;
    SearchAlbumJSON malbumJson;


    public SearchAlbumJSON getMalbumJson() {
        return malbumJson;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ComposerOnlineAPIJson getComposerJson() {
        return mComposerJson;
    }

    public PerformerJson getPerformerJson() {
        return mPerformerJson;
    }
    public WorkTitleJson getWorkTitleJson() {
        return mWorkTitleJson;
    }

    /**
     * Calls hashCode on performerJson.getId(), so a null DTO or null id throws
     * NullPointerException here; the other factories share this.
     */
    static SearchItem fromPerformer(PerformerJson performerJson) {
        SearchItem item = new SearchItem();
        item.type = TYPE_PERFORMER;
        item.mPerformerJson = performerJson;
        item.id = performerJson.getId().hashCode();
        return item;
    }
    static SearchItem  fromWrokTitle(WorkTitleJson workTitleJson) {
        SearchItem item = new SearchItem();
        item.type = TYPE_WORKTITLE;
        item.mWorkTitleJson = workTitleJson;
        item.id = workTitleJson.getId().hashCode();
        return item;
    }



    static SearchItem fromComposer(ComposerOnlineAPIJson composer) {
        SearchItem item = new SearchItem();
        item.type = TYPE_COMPOSER;
        item.mComposerJson = composer;
        item.id = composer.getId().hashCode();
        return item;
    }

    static SearchItem separator(String title) {
        SearchItem item = new SearchItem();
        item.type = TYPE_SEPARATOR;
        item.title = title;
        item.id = title.hashCode();
        return item;
    }

    static SearchItem formAlbum(SearchAlbumJSON searchAlbumJSON) {
        SearchItem item = new SearchItem();
        item.type = TYPE_ALBUM;
        item.malbumJson = searchAlbumJSON;
        item.id = searchAlbumJSON.getAId().hashCode();
        // Logs the item through Object's default toString, showing only class name and identity
        // hash.
        Log.d("SearchItem",item+"");
        return item;
    }
}
