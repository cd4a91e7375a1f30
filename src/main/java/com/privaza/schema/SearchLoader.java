/*
 * Runs a library search for one query on a background thread and returns a flat list of SearchItem
 * rows through the androidx loader framework. loadInBackground calls four HTTPS fetch methods,
 * each parsing a JSON array with Gson and falling back to an empty list on any failure, then keeps
 * only the category chosen by searchType_position behind a header row. deliverResult and
 * onStartLoading share mSearchItems as a cache so a restarted loader redelivers its last list
 * without refetching.
 */
package com.privaza.schema;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.privaza.service.commands.BaseCommand;
import com.privaza.service.dto.ComposerOnlineAPIJson;
import com.privaza.service.dto.PerformerJson;
import com.privaza.service.dto.SearchAlbumJSON;
import com.privaza.service.dto.WorkTitleJson;
import com.privaza.utils.HandyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class SearchLoader extends AsyncTaskLoader<List<SearchItem>> {
    private static final String TAG = "SearchLoader";
    /**
     * Search text sent as the "search" query parameter of every request.
     */
    private String name;
    /**
     * Picks the one category kept: 1 composers, 2 performers, 3 work titles, 4 albums; any other
     * value gives an empty list.
     */
    private int searchType_position;
    /**
     * Last list handed to deliverResult; null until the first load finishes, and kept across stop
     * and reset.
     */
    private List<SearchItem> mSearchItems;

    public SearchLoader(Context context, String name, int searchType_position) {
        super(context);
        this.name = name;
        this.searchType_position=searchType_position;


    }

    @Override
    public List<SearchItem> loadInBackground() {
        // All four requests run one after another whatever searchType_position is, so the call
        // lasts as long as their sum and the three unselected results are discarded.
        List<SearchAlbumJSON> album = loadAlbum();
        List<ComposerOnlineAPIJson> composers = loadComposers();
        List<PerformerJson> performers = loadPerformers();
        List<WorkTitleJson> workTitles = loadWorkTitle();
        List<SearchItem> mList = new ArrayList<>();

        // Example: searchType_position 2 with three performers returned gives four rows, the
        // "Performers" header then three performer items; a category with no hits gives no header
        // at all.
        if (!composers.isEmpty() && searchType_position==1) {
            mList.add(SearchItem.separator("Composers"));

            for (ComposerOnlineAPIJson i : composers) {
                mList.add(SearchItem.fromComposer(i));
            }
        }

        if (!performers.isEmpty() && searchType_position==2) {
            mList.add(SearchItem.separator("Performers"));
            for (PerformerJson i : performers) {
                mList.add(SearchItem.fromPerformer(i));
            }
        }

        if (!workTitles.isEmpty() && searchType_position==3) {
            mList.add(SearchItem.separator("Work Title"));
            for (WorkTitleJson i : workTitles) {
                mList.add(SearchItem.fromWrokTitle(i));
            }
        }

        if (!album.isEmpty()&& searchType_position==4) {
            mList.add(SearchItem.separator("Album"));
            for (SearchAlbumJSON i : album) {
                mList.add(SearchItem.formAlbum(i));
            }
        }

        return mList;
    }


    /**
     * Requests the "performer_search" endpoint with search=name and mode=library through
     * BaseCommand.UrlBuilder and parses the JSON array body with Gson into PerformerJson objects;
     * Gson yields null for an empty body, mapped below to an empty list.
     */
    public List<PerformerJson> loadPerformers() {
        try {
            BaseCommand.UrlBuilder builder = new BaseCommand.UrlBuilder(
                    HandyUtils.asArray(
                            "performer_search"))
                    .withParameter("search", name)
                    .withParameter("mode", "library");
            HttpsURLConnection connection = (HttpsURLConnection) builder.build()
                    .openConnection();
            Log.d(TAG, "loadPerformers: TimeStamp "+System.currentTimeMillis()+connection);

            Gson gson = new Gson();

            List<PerformerJson> performers = gson.fromJson(
                    new InputStreamReader(connection.getInputStream()),
                    new TypeToken<List<PerformerJson>>() {
                    }.getType());
            connection.disconnect();
            return performers != null ? performers : Collections.<PerformerJson>emptyList();
        } catch (Exception e) {
            // Any failure, such as a network error, an HTTP error status making getInputStream
            // throw, or malformed JSON, is logged and reported as an empty list, which looks the
            // same as no matches.
            Log.e(TAG, "Error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same request pattern as loadPerformers against "work_search", producing WorkTitleJson
     * objects.
     */
    public List<WorkTitleJson> loadWorkTitle() {
        try {
            BaseCommand.UrlBuilder builder = new BaseCommand.UrlBuilder(
                    HandyUtils.asArray(
                            "work_search"))
                    .withParameter("search", name)
                    .withParameter("mode", "library");
            HttpsURLConnection connection = (HttpsURLConnection) builder.build()
                    .openConnection();
            Log.d(TAG, "loadPerformers: TimeStamp "+System.currentTimeMillis()+connection);

            Gson gson = new Gson();

            List<WorkTitleJson> workTitles = gson.fromJson(
                    new InputStreamReader(connection.getInputStream()),
                    new TypeToken<List<WorkTitleJson>>() {
                    }.getType());
            connection.disconnect();
            return workTitles != null ? workTitles : Collections.<WorkTitleJson>emptyList();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same pattern against "search_comp_b", producing ComposerOnlineAPIJson objects.
     */
    public List<ComposerOnlineAPIJson> loadComposers() {
        try {
            BaseCommand.UrlBuilder builder = new BaseCommand.UrlBuilder(
                    HandyUtils.asArray(
                            "search_comp_b"))
                    .withParameter("mode", "library")
                    .withParameter("search", name);

            HttpsURLConnection connection = (HttpsURLConnection) builder.build()
                    .openConnection();
            Log.d(TAG, "loadPerformers: TimeStamp "+System.currentTimeMillis()+connection);

            Gson gson = new Gson();

            List<ComposerOnlineAPIJson> composers = gson.fromJson(
                    new InputStreamReader(connection.getInputStream()),
                    new TypeToken<List<ComposerOnlineAPIJson>>() {
                    }.getType());
            connection.disconnect();
            return composers != null ? composers : Collections.<ComposerOnlineAPIJson>emptyList();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same pattern against "search_albums_b", producing SearchAlbumJSON objects; loadInBackground
     * fetches this one first.
     */
    public List<SearchAlbumJSON> loadAlbum() {
        try {
            BaseCommand.UrlBuilder builder = new BaseCommand.UrlBuilder(
                    HandyUtils.asArray(
                            "search_albums_b"))
                    .withParameter("mode", "library")
                    .withParameter("search", name);

            HttpsURLConnection connection = (HttpsURLConnection) builder.build()
                    .openConnection();
            Log.d(TAG, "loadPerformers: TimeStamp "+System.currentTimeMillis()+connection);

            Gson gson = new Gson();

            List<SearchAlbumJSON> albums = gson.fromJson(
                    new InputStreamReader(connection.getInputStream()),
                    new TypeToken<List<SearchAlbumJSON>>() {
                    }.getType());
            connection.disconnect();
            return albums != null ? albums : Collections.<SearchAlbumJSON>emptyList();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Results arriving after reset are dropped; otherwise the list is cached even while stopped
     * and passed on only when started, so a later onStartLoading can redeliver it.
     */
    @Override
    public void deliverResult(List<SearchItem> data) {
        if (isReset()){
            return;
        }
        mSearchItems = data;
        if (isStarted()){
            super.deliverResult(data);
        }
    }

    /**
     * Redelivers any cached list at once, then starts a fresh background load only when there is
     * no cache yet or a content change was flagged, so returning to a started state does not
     * repeat the four requests.
     */
    @Override
    protected void onStartLoading() {
        if (mSearchItems != null){
            deliverResult(mSearchItems);
        }
        if (takeContentChanged() || mSearchItems == null){
            forceLoad();
        }
    }

    /**
     * Cancels an in-flight load; its result then goes to onCanceled rather than deliverResult.
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<SearchItem> data) {
        super.onCanceled(data);
    }

    /**
     * Also cancels any in-flight load; mSearchItems is not cleared here.
     */
    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

    }

}
