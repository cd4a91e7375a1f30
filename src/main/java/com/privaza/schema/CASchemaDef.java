/*
 * Names the SQLite tables and views, their columns and matching content URI path segments as
 * string constants, one nested interface per table or view. Every nested interface sets
 * URI_CONTENT to the same string as its TABLE_NAME or VIEW_NAME, and every table interface names
 * its ID column "_id". View interfaces carry no column list, only short aliases for the tables
 * they join. Interface fields are implicitly public static final compile-time constants, so code
 * that reads them has the literal copied in at compile time, and changing a value needs every user
 * recompiled.
 */
package com.privaza.schema;

/**
 * Holds only nested interfaces, so values are reached by qualified name such as
 * CASchemaDef.Album.TITLE.
 */
public interface CASchemaDef {


    /**
     * Name/value pairs, one row per NAME.
     */
    public interface Config {
        String TABLE_NAME = "config";
        String URI_CONTENT = "config";

        /**
         * "_id" is the column name Android's CursorAdapter requires in any cursor it binds.
         */
        String ID = "_id";
        String NAME = "name";
        String VALUE = "value";
    }

    public interface Composer {
        String TABLE_NAME = "composer";
        String URI_CONTENT = "composer";

        String ID = "_id";
        String LAST_NAME = "last_name";
        String FIRST_NAME = "first_name";
        String LAST_NAME_UNC = "last_name_unc";
        String IMAGE_URL = "image_url";
        String IS_GREAT = "is_great";
        String IS_NOTABLE = "is_notable";
        String ORD = "ord";

    }

    public interface Album {
        String TABLE_NAME = "album";
        String URI_CONTENT = "album";

        String ID = "_id";
        String TITLE = "title";
        String RELEASE_DATE = "release_date";
        /**
         * Column strings for DURATION differ by table: "dur" here, in Performance and in
         * Favorite_album, but "duration" in AlbumTrack, AlbumPerformance, TrackQueue and Playlist,
         * so always read the constant of the table being queried.
         */
        String DURATION = "dur";
        String IMAGE_URL = "image_url";

        String LABEL_NAME = "label_name";
        String PERFORMERS = "performers";
        String TRACKS = "tracks";
        String DISKS = "disks";
        /**
         * The column is "album_upc", prefixed unlike the other Album columns.
         */
        String UPC = "album_upc";
    }

    public interface AlbumTrack {
        String TABLE_NAME = "album_track";
        String URI_CONTENT = "album_track";

        String ID = "_id";
        String ALBUM_PERF_ID = "album_perf_id";
        String SUBTITLE = "subtitle";
        String ORD = "ord";
        String DURATION = "duration";
        String DISK = "disk";
        String TRACK = "track";
    }

    public interface AlbumPerformance {
        String TABLE_NAME = "album_performance";
        String URI_CONTENT = "album_performance";

        String ID = "_id";
        String WORK_ID = "work_id";
        String ALBUM_ID = "album_id";
        String COMPOSER_ID = "composer_id";
        String ORD = "ord";
        String DURATION = "duration";
        String WORK_TITLE = "work_title";
        String PERFORMERS = "performers";
        String COMPOSER_NAME = "composer_name";

    }

    public interface Performance {
        String TABLE_NAME = "performance";
        String URI_CONTENT = "performance";

        String ID = "_id";
        String WORK_ID = "work_id";

        String ALBUM_ID = "album_id";
        String COMPOSER_ID = "composer_id";
        /**
         * Two performer name/type pairs are stored inline, in the perf_1_* and perf_2_* columns.
         */
        String PERFORMER_1_NAME = "perf_1_name";
        String PERFORMER_1_TYPE = "perf_1_type";
        String PERFORMER_2_NAME = "perf_2_name";
        String PERFORMER_2_TYPE = "perf_2_type";
        String ORD = "ord";
        String DURATION = "dur";
        String RELEASE_DATE = "release_date";
        String WORK_TITLE = "work_title";
        String IMAGE_URL = "image_url";
        String IS_LOADING = "is_loading";

        String COMPOSER_NAME = "composer_name";
        String TRACKS = "tracks";
    }

    /**
     * Link table whose rows pair a performer_id with a performance_id.
     */
    public interface PerformerPerformance {
        String TABLE_NAME = "performer_performance";
        String URI_CONTENT = "performer_performance";

        String ID = "_id";
        String PERFORMER_ID = "performer_id";
        String PERFORMANCE_ID = "performance_id";
    }

    public interface LibraryWork {
        String TABLE_NAME = "library_work";
        String URI_CONTENT = "library_work";

        String ID = "_id";
        String COMPOSER_ID = "composer_id";
        String PARENT_ID = "parent_id";
        String TYPE = "type";
        String NAME = "name";
        String ORD = "ord";
    }

    public interface TrackQueue {
        String TABLE_NAME = "track_queue";
        String URI_CONTENT = "track_queue";

        String ID = "_id";
        /**
         * Its column "_track_main_id" is distinct from the row's own "_id" column.
         */
        String TRACK_MAIN_ID = "_track_main_id";
        String IS_RADIO = "is_radio";
        String IS_CLIP = "is_clip";
        String TITLE = "title";
        String SUBTITLE = "subtitle";
        String ALBUM_TITLE = "album_title";
        String COMPOSER = "composer";
        String ARTIST = "artist";
        String COVER_ART_URL = "cover_art_url";
        String DURATION = "duration";
        String URL = "url";
    }

    public interface Work {
        String TABLE_NAME = "work";
        String URI_CONTENT = "work";

        String ID = "_id";
        String TITLE = "title";
        String COMPOSER_ID = "composer_id";
        String GENRE_ID = "genre_id";
        String PERIOD_ID = "period_id";
        String ORD = "ord";
        String IS_LOADING = "is_loading";
        String PERFORMANCE_ID = "performance_id";
    }

    public interface Genre {
        String TABLE_NAME = "genre";
        String URI_CONTENT = "genre";

        String ID = "_id";
        String TITLE = "title";
        String IMAGE_URL = "image_url";
    }

    public interface Period {
        String TABLE_NAME = "period";
        String URI_CONTENT = "period";

        String ID = "_id";
        String TITLE = "title";
        String IMAGE_URL = "image_url";
    }

    public interface MustKnowComposer {
        String TABLE_NAME = "must_know_composer";
        String URI_CONTENT = "must_know_composer";

        String ID = "_id";
        String NAME = "name";
        String IMAGE_URL = "image_url";
        String ORD = "ord";
    }

    /**
     * Favorite_album and Favorite both store ALBUM_ID as "a_id" and images under "img", but prefix
     * their performer columns differently ("fav_alb_perf_" against "fav_perf_"), so the performer
     * constants of one do not name columns of the other.
     */
    public interface Favorite_album{
        String TABLE_NAME = "favorite_album";
        String URI_CONTENT = "favorite_album";

        String ID = "_id";
        String ALBUM_ID = "a_id";
        String ALBUM_IMAGE = "img";
        String ALBUM_LABEL = "label";
        String RELEASE_DATE = "release_date";
        String DURATION = "dur";
        String FAV_ALBUM_PERF_1_NAME = "fav_alb_perf_1_name";
        String FAV_ALBUM_PERF_1_TYPE = "fav_alb_perf_1_type";
        String FAV_ALBUM_PERF_2_NAME = "fav_alb_perf_2_name";
        String FAV_ALBUM_PERF_2_TYPE = "fav_alb_perf_2_type";


    }

    public interface Favorite{
        String TABLE_NAME = "favorite";
        String URI_CONTENT = "favorite";

        String ID = "_id";
        String ALBUM_ID = "a_id";
        String IMAGE_URL = "img";
        String COMPOSER = "composer";
        String RECORDING_ID = "recording_id";
        String TRACK_TITLE = "track_title";
        String FAV_PERFORMER_1_NAME = "fav_perf_1_name";
        String FAV_PERFORMER_1_TYPE = "fav_perf_1_type";
        String FAV_PERFORMER_2_NAME = "fav_perf_2_name";
        String FAV_PERFORMER_2_TYPE = "fav_perf_2_type";


    }


    public interface PerformerSearch {
        String TABLE_NAME = "performer_search";
        String URI_CONTENT = "performer_search";

        String ID = "_id";
        String P_ID = "p_id";
        /**
         * SQLite matches column names case-insensitively, so "S_id" and "s_id" name the same
         * column.
         */
        String S_ID = "S_id";
        String NAME = "name";
        /**
         * The constant is named ORDER but holds "ord", matching the ORD columns elsewhere; the SQL
         * keyword ORDER itself would need quoting as a column name.
         */
        String ORDER = "ord";
        String NOTABLE = "notable";


    }
    public interface Playlist {
        String TABLE_NAME = "playlist";
        String URI_CONTENT = "playlist";

        String ID = "_id";
        String TITLE = "title";
        String TYPE = "type";
        String PUBLIC_PLAYLIST_ID = "public_playlist_id";
        String DESCRIPTION = "description";
        String LAST_MODIFIED_DATE = "last_modified_date";
        String MEMBER_ALIAS = "member_alias";
        String IS_FEATURED = "is_featured";
        String IS_LOADING = "is_loading";
        String DURATION = "duration";

    }
    public interface PlaylistItem {
        String TABLE_NAME = "playlist_item";
        String URI_CONTENT = "playlist_item";

        String ID = "_id";
        String TITLE = "title";
        String ORD = "ord";





    }

    /**
     * VIEW_NAME and URI_CONTENT are both "performance_and_performers"; the two aliases reuse the
     * plain table names.
     */
    public interface PerformanceAndWork {
        String VIEW_NAME = "performance_and_performers";
        String URI_CONTENT = "performance_and_performers";

        String PERFORMANCE_TABLE_ALIAS = "performance";
        String WORK_TABLE_ALIAS = "work";
    }



    public interface PerformersPerformances {
        String VIEW_NAME = "performers_performances";
        String URI_CONTENT = "performers_performances";

        String PERFORMER_TABLE_ALIAS = "pp";
        String PERFORMANCE_ALIAS = "performance";
    }

    /**
     * SQLite matches this mixed-case view name case-insensitively, but it stays case-sensitive
     * wherever it is compared as a plain Java string, such as a URI segment.
     */
    public interface WorkWithComposer {
        String VIEW_NAME = "work_And_Composer";
        String URI_CONTENT = "work_And_Composer";

        String WORK_TABLE_ALIAS = "w";
        String COMPOSER_TABLE_ALIAS = "c";
    }

    public interface AlbumTrackAndPerformance {
        String VIEW_NAME = "album_track_performance";
        String URI_CONTENT = "album_track_performance";

        String TRACK_TABLE_ALIAS = "tr";
        String COMPOSER_TABLE_ALIAS = "c";
    }
    /**
     * This view, WorkWithComposer and AlbumTrackAndPerformance reuse "c" (and "w") as aliases; an
     * alias is scoped to one SQL statement, so the reuse does not clash.
     */
    public interface LibraryWorkWithComposer {
        String VIEW_NAME = "lib_work_and_composer";
        String URI_CONTENT = "lib_work_and_composer";

        String WORK_TABLE_ALIAS = "w";
        String COMPOSER_TABLE_ALIAS = "c";
    }





}
