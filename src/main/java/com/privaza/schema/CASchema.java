/*
 * Holds the SQL text and column-name constants for the app's SQLite database and runs it against
 * an SQLiteDatabase. onCreate builds the schema in three passes: tables first, then indexes on
 * those tables, then views that join them. onDrop removes the same tables and views by name, so
 * calling onDrop and then onCreate rebuilds an empty schema. The nested interfaces at the end give
 * the aliased column names each view exposes, so cursor readers can look up columns by constant
 * instead of by literal.
 */
package com.privaza.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database schema for Classical Archive Application
 */
public class CASchema {
	/**
	 * Plain constant; nothing in this class reads it, so its use depends on whoever opens the
	 * database.
	 */
	public static final String DB_NAME = "ca_db";
	/**
	 * Plain version number; onCreate and onDrop do not consult it.
	 */
	public static final int DB_VERSION = 7;

	/**
	 * Catalog of Composers
	 */
	public static final String SQL_CREATE_COMPOSER = "create table composer(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " first_name TEXT NOT NULL," //
			+ " last_name TEXT NOT NULL," //
			+ " last_name_unc TEXT NOT NULL," //
			+ " is_great INTEGER," //
			+ " is_notable INTEGER," //
			+ " image_url TEXT," //
			+ " ord INTEGER" //
			+ ")";


	/**
	 * Configuration values
	 */
	public static final String SQL_CREATE_CONFIG = "create table config(" //
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ " name TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," //
			+ " value INTEGER NOT NULL DEFAULT (0)" //
			+ ")";


	/**
	 * Catalog of Performer
	 */
	public static final String SQL_CREATE_PERFORMER_SEARCH = "create table performer_search(" //
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ " p_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," //
			+ " S_id TEXT NOT NULL," //
			+ " name TEXT," //
			+ " notable INTEGER NOT NULL DEFAULT (0)," //
			+ " ord INTEGER NOT NULL" //
			+ ")";


	/**
	 * Catalog of must-know composers
	 */
	public static final String SQL_CREATE_MUST_KNOW_COMPOSER = "create table must_know_composer(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " name TEXT NOT NULL," //
			+ " image_url TEXT," //
			+ " ord INTEGER" //
			+ ")";


	/**
	 * Catalog of Period
	 */
	public static final String SQL_CREATE_PERIOD = "create table period(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " title TEXT NOT NULL," //
			+ " image_url TEXT" //
			+ ")";


	/**
	 * Catalog of Genre
	 */
	public static final String SQL_CREATE_GENRE = "create table genre(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " title TEXT NOT NULL," //
			+ " image_url TEXT" //
			+ ")";


	/**
	 * Catalog of Work
	 */
	public static final String SQL_CREATE_WORK = "create table work(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " title TEXT NOT NULL," //
			+ " composer_id INTEGER," //
			+ " period_id INTEGER," //
			+ " genre_id INTEGER," //
			+ " performance_id INTEGER," //
			+ " is_loading INTEGER NOT NULL DEFAULT (0)," //
			+ " ord INTEGER" //
			+ ")";

	/**
	 * Inner join against must_know_composer rather than composer, so a work appears only when its
	 * composer_id matches a must_know_composer _id; a null or unmatched composer_id drops the work
	 * from the view. The work's _id stays named _id because Android cursor adapters look up a
	 * column of that exact name; every other column gets a w_ or c_ prefix.
	 */
	public static final String SQL_CREATE_WORK_AND_COMPOSER = "CREATE VIEW work_And_Composer" +
            " AS SELECT "
            + " w._id as _id,"
            + " w.title as w_title,"
            + " w.composer_id as w_composer_id,"
            + " w.period_id as w_period_id,"
            + " w.genre_id as w_genre_id,"
            + " w.performance_id as w_performance_id,"
            + " w.is_loading as w_is_loading,"
            + " w.ord as w_ord,"
			+ " c.name as c_name"
            + " FROM work AS w JOIN must_know_composer AS c ON c._id = w.composer_id"
            ;


	/**
	 *  Catalog of Album
	 */
	public static final String SQL_CREATE_ALBUM = "create table album(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " title TEXT NOT NULL," //
			+ " album_upc TEXT," //
			+ " label_name TEXT," //
			+ " release_date TEXT," //
			+ " image_url TEXT," //
			+ " tracks INTEGER," //
			+ " disks INTEGER," //
			+ " dur INTEGER," //
			+ " performers TEXT" //
			+ ")";

	
	
	/**
	 * Audio-clip play queue
	 */
	public static final String SQL_CREATE_TRACK_QUEUE = "create table track_queue(" //
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ " _track_main_id INTEGER NOT NULL ," //
			+ " url TEXT NOT NULL," //
			+ " composer TEXT NOT NULL," //
			+ " title TEXT NOT NULL," //
			+ " subtitle TEXT NOT NULL," //
			+ " artist TEXT NOT NULL," //
			+ " album_title TEXT," //
			+ " cover_art_url TEXT," //
			+ " duration INTEGER NOT NULL," //
			+ " is_clip INTEGER NOT NULL DEFAULT (0)," //
			+ " is_radio INTEGER DEFAULT (0)" //
			+ ")";


	/**
	 *  Library work
	 */
	public static final String SQL_CREATE_LIBRARY_WORK = "create table library_work(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " name TEXT NOT NULL," //
			+ " parent_id INTEGER," //
			+ " composer_id INTEGER," //
			+ " type TEXT," //
			+ " ord INTEGER" //
			+ ")";

	/**
	 * Inner join against composer, so a library_work row whose composer_id is null or unmatched is
	 * left out. Only three composer columns are carried, each prefixed c_, while _id comes from
	 * library_work.
	 */
	public static final String SQL_CREATE_LIB_WORK_AND_COMPOSER = "CREATE VIEW lib_work_and_composer" +
            " AS SELECT "
            + " w._id as _id,"
            + " w.name as w_name,"
            + " w.parent_id as w_parent_id,"
            + " w.composer_id as w_composer_id,"
            + " w.type as w_type,"
            + " w.ord as w_ord,"
            + " c.first_name as c_first_name,"
            + " c.last_name as c_last_name,"
            + " c.image_url as c_image_url"
            + " FROM library_work AS w JOIN composer AS c ON c._id = w.composer_id"
            ;


	/**
	 * Performer and Performance mapping
	 */
	public static final String SQL_CREATE_PERFORMER_PERFORMANCE = "create table performer_performance(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " performer_id TEXT," //
			+ " performance_id TEXT" //
			+ ")";


	/**
	 * Performance
	 */
	public static final String SQL_CREATE_PERFORMANCE = "create table performance(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " album_id TEXT," //
			+ " release_date TEXT," //
			+ " work_id INTEGER NOT NULL," //
			+ " image_url TEXT," //
			+ " is_loading INTEGER NOT NULL DEFAULT (0)," //
			+ " perf_1_name TEXT," //
			+ " perf_1_type TEXT," //
			+ " perf_2_name TEXT," //
			+ " perf_2_type TEXT," //
			+ " tracks INTEGER," //
			+ " dur INTEGER," //
			+ " composer_id INTEGER," //
			+ " composer_name TEXT," //
			+ " work_title TEXT," //
            + " ord INTEGER" //
			+ ")";


	/**
	 *  Favorite performance
	 */
	public static final String SQL_CREATE_FAVORITE = "create table favorite(" //
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ " recording_id TEXT," //
			+ " composer TEXT," //
			+ " track_title TEXT," //
			+ " a_id TEXT," //
			+ " img TEXT," //
			+ " fav_perf_1_name TEXT," //
			+ " fav_perf_1_type TEXT," //
			+ " fav_perf_2_name TEXT," //
			+ " fav_perf_2_type" //
			+ ")";


	/**
	 *  Favorite album
	 */
	public static final String SQL_CREATE_FAVORITE_ALBUM = "create table favorite_album(" //
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ " a_id TEXT," //
			+ " label TEXT," //
			+ " release_date TEXT," //
			+ " dur TEXT," //
			+ "  img TEXT," //
			+ " fav_alb_perf_1_name TEXT," //
			+ " fav_alb_perf_1_type TEXT," //
			+ " fav_alb_perf_2_name TEXT," //
			+ " fav_alb_perf_2_type" //
			+ ")";


	/**
	 *  Album performance
	 */
	public static final String SQL_CREATE_ALBUM_PERFORMANCE = "create table album_performance(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " album_id INTEGER," //
			+ " composer_id INTEGER," //
			+ " composer_name TEXT," //
			+ " work_id INTEGER," //
			+ " work_title TEXT," //
			+ " duration TEXT," //
			+ " performers TEXT," //
			+ " ord INTEGER" //
			+ ")";


	/**
	 *  Album track
	 */
	public static final String SQL_CREATE_ALBUM_TRACK = "create table album_track(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " album_perf_id INTEGER," //
			+ " disk INTEGER," //
			+ " track TEXT," //
			+ " duration INTEGER," //
			+ " subtitle TEXT," //
			+ " ord INTEGER" //
			+ ")";
	

	/**
	 * Playlist
	 */
	public static final String SQL_CREATE_PLAYLIST = "create table playlist(" //
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ " public_playlist_id INTEGER," //
			+ " title TEXT NOT NULL," //
			+ " description TEXT," //
			+ " member_alias TEXT NOT NULL," //
			+ " last_modified_date INTEGER NOT NULL," //
			+ " duration INTEGER NOT NULL," //
			+ " is_featured INTEGER NOT NULL," //
			+ " type INTEGER NOT NULL," //
			+ " is_loading INTEGER NOT NULL DEFAULT (0)" //
			+ ")";


	/**
	 * Playlist item
	 */
	public static final String SQL_CREATE_PLAYLIST_ITEM = "create table playlist_item(" //
			+ " _id INTEGER PRIMARY KEY," //
			+ " title TEXT NOT NULL," //
			+ " ord INTEGER" //
			+ ")";



	/**
	 * Indexes last_name_unc, the NOT NULL copy of last_name stored beside it, so lookups and
	 * ordering by that column can use the index.
	 */
	public static final String SQL_CREATE_IDX_LAST_NAME = "create index idx_idx_last_name on composer" //
			+ "( last_name_unc)";

	/**
	 * Composite index with performer_id first: by SQLite's leftmost-prefix rule it serves filters
	 * on performer_id alone or on both columns, but not on performance_id alone.
	 */
	public static final String SQL_CREATE_IDX_PP = "create index idx_idx_pp on performer_performance" //
		+ "( performer_id, performance_id)";

	/**
	 * Speeds lookups of performances by work_id, the column performance_and_performers joins on.
	 */
	public static final String SQL_CREATE_IDX_WORK_ID = "create index idx_idx_work_id on performance" //
			+ "( work_id)";

	/**
	 * Composite index led by public_playlist_id, so it helps queries filtering on that id, with or
	 * without type.
	 */
	public static final String SQL_CREATE_IDX_PLAYLIST = "create index idx_idx_playlist on playlist" //
			+ "( public_playlist_id, type)";

	/**
	 * Left outer join, so every album_track row appears even when album_perf_id matches no
	 * album_performance row; in that case all c_ columns are null. album_performance's own _id is
	 * renamed c__id so it does not clash with the track's _id.
	 */
	public static final String SQL_CREATE_ALBUM_TRACK_PERFORMANCE = "CREATE VIEW album_track_performance" +
	        " AS SELECT "
	        + " tr._id as _id,"
	        + " tr.album_perf_id as tr_album_perf_id,"
	        + " tr.disk as tr_disk,"
	        + " tr.track as tr_track,"
	        + " tr.duration as tr_duration,"
	        + " tr.subtitle as tr_subtitle,"
	        + " tr.ord as tr_ord,"
	        + " c._id as c__id,"
	        + " c.album_id as c_album_id,"
	        + " c.composer_id as c_composer_id,"
	        + " c.composer_name as c_composer_name,"
	        + " c.work_id as c_work_id,"
	        + " c.work_title as c_work_title,"
	        + " c.duration as c_duration,"
	        + " c.performers as c_performers,"
	        + " c.ord as c_ord"
	        + " FROM album_track AS tr LEFT OUTER JOIN album_performance AS c ON c._id = tr.album_perf_id"
            ;

	/**
	 * One row per performer_performance mapping, with the performance columns null when
	 * performance_id has no match. performance_id is TEXT here while performance._id is INTEGER,
	 * so matching relies on SQLite's type affinity when comparing the two.
	 */
	public static final String SQL_CREATE_PERFORMERS_PERFORMANCES = "CREATE VIEW performers_performances" +
	        " AS SELECT "
	        + " pp._id as _id,"
	        + " pp.performer_id as pp_performer_id,"
	        + " pp.performance_id as pp_performance_id,"
	        + " performance._id as performance__id,"
	        + " performance.album_id as performance_album_id,"
	        + " performance.release_date as performance_release_date,"
	        + " performance.work_id as performance_work_id,"
	        + " performance.image_url as performance_image_url,"
	        + " performance.is_loading as performance_is_loading,"
	        + " performance.perf_1_name as performance_perf_1_name,"
	        + " performance.perf_1_type as performance_perf_1_type,"
	        + " performance.perf_2_name as performance_perf_2_name,"
	        + " performance.perf_2_type as performance_perf_2_type,"
	        + " performance.tracks as performance_tracks,"
	        + " performance.dur as performance_dur,"
	        + " performance.composer_id as performance_composer_id,"
	        + " performance.composer_name as performance_composer_name,"
	        + " performance.work_title as performance_work_title,"
	        + " performance.ord as performance_ord"
	        + " FROM performer_performance AS pp LEFT OUTER JOIN performance AS performance ON performance._id"
	                + " = pp.performance_id"
            ;

	/**
	 * One row per performance, with work__id and work_name taken from library_work (not the work
	 * table) and null when work_id has no matching library_work row.
	 */
	public static final String SQL_CREATE_PERFORMANCE_AND_PERFORMERS = "CREATE VIEW performance_and_performers" +
	        " AS SELECT "
	        + " performance._id as _id,"
	        + " performance.album_id as performance_album_id,"
	        + " performance.release_date as performance_release_date,"
	        + " performance.work_id as performance_work_id,"
	        + " performance.image_url as performance_image_url,"
	        + " performance.is_loading as performance_is_loading,"
	        + " performance.perf_1_name as performance_perf_1_name,"
	        + " performance.perf_1_type as performance_perf_1_type,"
	        + " performance.perf_2_name as performance_perf_2_name,"
	        + " performance.perf_2_type as performance_perf_2_type,"
	        + " performance.tracks as performance_tracks,"
	        + " performance.dur as performance_dur,"
	        + " performance.composer_id as performance_composer_id,"
	        + " performance.composer_name as performance_composer_name,"
	        + " performance.work_title as performance_work_title,"
	        + " performance.ord as performance_ord,"
	        + " work._id as work__id,"
	        + " work.name as work_name"
	        + " FROM performance AS performance LEFT OUTER JOIN library_work AS work ON work._id = performance.work_id"
            ;

    /**
     * Method to create schema on database side.
     * 
     * @param database Database
     */
	public static void onCreate(SQLiteDatabase database) {
		// tables
		database.execSQL(SQL_CREATE_COMPOSER);
		// name is UNIQUE ON CONFLICT REPLACE, so inserting an existing name deletes the old row
		// and inserts a new one. For example, inserting name "a" with value 1 and then name "a"
		// with value 2 leaves a single row with value 2 under a new AUTOINCREMENT _id.
		database.execSQL(SQL_CREATE_CONFIG);
		// p_id carries the same REPLACE rule, so re-inserting a performer with a known p_id
		// overwrites that row instead of failing.
		database.execSQL(SQL_CREATE_PERFORMER_SEARCH);
		// Must exist before work_And_Composer is created, since that view joins work to this
		// table.
		database.execSQL(SQL_CREATE_MUST_KNOW_COMPOSER);
		database.execSQL(SQL_CREATE_PERIOD);
		database.execSQL(SQL_CREATE_GENRE);
		// work rows start with is_loading 0 by default; work_And_Composer reads this table.
		database.execSQL(SQL_CREATE_WORK);
		database.execSQL(SQL_CREATE_ALBUM);
		// Most queue columns are NOT NULL, so an insert lacking url, composer, title, subtitle,
		// artist or duration is rejected; only album_title and cover_art_url may be omitted.
		database.execSQL(SQL_CREATE_TRACK_QUEUE);
		// library_work feeds two views: lib_work_and_composer (via composer_id) and
		// performance_and_performers (via its _id).
		database.execSQL(SQL_CREATE_LIBRARY_WORK);
		// Created before its index and before performers_performances, both of which name it.
		database.execSQL(SQL_CREATE_PERFORMER_PERFORMANCE);
		// work_id is NOT NULL, so every performance row must name a work; idx_idx_work_id and two
		// views depend on this table.
		database.execSQL(SQL_CREATE_PERFORMANCE);
		database.execSQL(SQL_CREATE_FAVORITE);
		database.execSQL(SQL_CREATE_FAVORITE_ALBUM);
		// album_performance and album_track together back album_track_performance, which joins
		// them through album_track.album_perf_id.
		database.execSQL(SQL_CREATE_ALBUM_PERFORMANCE);
		database.execSQL(SQL_CREATE_ALBUM_TRACK);
		// Every column except public_playlist_id and description is NOT NULL, and is_loading
		// defaults to 0.
		database.execSQL(SQL_CREATE_PLAYLIST);
		database.execSQL(SQL_CREATE_PLAYLIST_ITEM);

		// indexes
		database.execSQL(SQL_CREATE_IDX_LAST_NAME);
		// Indexes run after the table pass because CREATE INDEX fails on a table that does not
		// exist yet.
		database.execSQL(SQL_CREATE_IDX_PP);
		database.execSQL(SQL_CREATE_IDX_WORK_ID);
		// Last index; the views follow it.
		database.execSQL(SQL_CREATE_IDX_PLAYLIST);

		// views
		database.execSQL(SQL_CREATE_WORK_AND_COMPOSER);
		// Views are created after all tables so that each table a view reads already exists when
		// it is defined.
		database.execSQL(SQL_CREATE_ALBUM_TRACK_PERFORMANCE);
		// Reads library_work and composer, both created in the table pass above.
		database.execSQL(SQL_CREATE_LIB_WORK_AND_COMPOSER);
		// Reads performer_performance and performance.
		database.execSQL(SQL_CREATE_PERFORMERS_PERFORMANCES);
		// Reads performance and library_work.
		database.execSQL(SQL_CREATE_PERFORMANCE_AND_PERFORMERS);
	}


    /**
     * Drop existing schema.
     *
     * @param database Database
     */
	public static void onDrop(SQLiteDatabase database) {
		// IF EXISTS lets each statement succeed on a database that lacks the object, so onDrop can
		// run on a partial or empty schema. Dropping a table also drops its indexes in SQLite,
		// which is why no index is dropped by name.
		database.execSQL("drop table if exists composer");
		database.execSQL("drop table if exists config");
		database.execSQL("drop table if exists performer_search");
		database.execSQL("drop table if exists must_know_composer");
		database.execSQL("drop table if exists period");
		database.execSQL("drop table if exists genre");
		// work is dropped while work_And_Composer still names it; SQLite allows this, and the view
		// is removed by name below.
		database.execSQL("drop table if exists work");
		database.execSQL("drop table if exists album");
		database.execSQL("drop table if exists track_queue");
		// Both lib_work_and_composer and performance_and_performers read this table; each is
		// dropped separately below.
		database.execSQL("drop table if exists library_work");
		database.execSQL("drop table if exists performer_performance");
		database.execSQL("drop table if exists performance");
		database.execSQL("drop table if exists favorite");
		database.execSQL("drop table if exists favorite_album");
		database.execSQL("drop table if exists album_performance");
		database.execSQL("drop table if exists album_track");
		database.execSQL("drop table if exists playlist");
		// Last table drop; views come next.
		database.execSQL("drop table if exists playlist_item");

		// views
		database.execSQL("drop view if exists work_And_Composer");
		// SQLite does not remove a view when the tables it reads are dropped, so each view needs
		// its own DROP statement.
		database.execSQL("drop view if exists album_track_performance");
		database.execSQL("drop view if exists lib_work_and_composer");
		database.execSQL("drop view if exists performers_performances");
		// After this, onCreate can run again without hitting "already exists" errors on any table,
		// index or view it creates.
		database.execSQL("drop view if exists performance_and_performers");
	}

	/**
	 * Columns of view work_And_Composer
	 */
	public interface WorkWithComposer2 {
		/**
		 * Names mirror the w-aliased columns of work_And_Composer; ID is the unprefixed _id.
		 */
		public interface w {
			String ID = "_id";
			String TITLE = "w_title";
			String COMPOSER_ID = "w_composer_id";
			String PERIOD_ID = "w_period_id";
			String GENRE_ID = "w_genre_id";
			String PERFORMANCE_ID = "w_performance_id";
			String IS_LOADING = "w_is_loading";
			String ORD = "w_ord";
		}
		/**
		 * Only the composer's name column is exposed by that view.
		 */
		public interface c {
			/**
			 * Comes from must_know_composer.name, not from the composer table.
			 */
			String NAME = "c_name";
		}
	}

	/**
	 * Columns of view album_track_performance
	 */
	public interface AlbumTrackAndPerformance2 {
		/**
		 * Track-side columns of album_track_performance, each with the tr_ prefix except ID.
		 */
		public interface tr {
			/**
			 * The track's _id, which is the view's row id.
			 */
			String ID = "_id";
			String ALBUM_PERF_ID = "tr_album_perf_id";
			String DISK = "tr_disk";
			String TRACK = "tr_track";
			String DURATION = "tr_duration";
			String SUBTITLE = "tr_subtitle";
			String ORD = "tr_ord";
		}
		/**
		 * Values here are null for a track whose album_perf_id has no matching album_performance
		 * row, because the view uses a left outer join.
		 */
		public interface c {
			/**
			 * Double underscore because the alias c is joined to the column name _id.
			 */
			String ID = "c__id";
			String ALBUM_ID = "c_album_id";
			String COMPOSER_ID = "c_composer_id";
			String COMPOSER_NAME = "c_composer_name";
			String WORK_ID = "c_work_id";
			String WORK_TITLE = "c_work_title";
			/**
			 * album_performance.duration is TEXT, unlike tr.duration, which is INTEGER, so the two
			 * are read differently from a cursor.
			 */
			String DURATION = "c_duration";
			String PERFORMERS = "c_performers";
			String ORD = "c_ord";
		}
	}

	/**
	 * Columns of view lib_work_and_composer
	 */
	public interface LibraryWorkWithComposer2 {
		/**
		 * Library-work columns of lib_work_and_composer; ID is the unprefixed _id of library_work.
		 */
		public interface w {
            String ID = "_id";
            String NAME = "w_name";
            /**
             * parent_id refers to another library_work row by convention only; the schema declares
             * no foreign key.
             */
            String PARENT_ID = "w_parent_id";
            String COMPOSER_ID = "w_composer_id";
            String TYPE = "w_type";
            String ORD = "w_ord";
		}
		/**
		 * Composer fields come from the composer table; the view carries no composer _id apart
		 * from w_composer_id.
		 */
		public interface c {
            String FIRST_NAME = "c_first_name";
            String LAST_NAME = "c_last_name";
            String IMAGE_URL = "c_image_url";
		}
	}

	/**
	 * Columns of view performers_performances
	 */
	public interface PerformersPerformances2 {
		/**
		 * Mapping-row columns of performers_performances; ID is the mapping row's _id, not the
		 * performance's.
		 */
		public interface pp {
            String ID = "_id";
            String PERFORMER_ID = "pp_performer_id";
            /**
             * Stored as TEXT in performer_performance.
             */
            String PERFORMANCE_ID = "pp_performance_id";
		}
		/**
		 * All of these are null when a mapping row points to no existing performance, since the
		 * view uses a left outer join.
		 */
		public interface performance {
            /**
             * The performance's own id; kept apart from pp.ID because the view's _id belongs to
             * the mapping row.
             */
            String ID = "performance__id";
            String ALBUM_ID = "performance_album_id";
            String RELEASE_DATE = "performance_release_date";
            String WORK_ID = "performance_work_id";
            String IMAGE_URL = "performance_image_url";
            String IS_LOADING = "performance_is_loading";
            String PERFORMER_1_NAME = "performance_perf_1_name";
            String PERFORMER_1_TYPE = "performance_perf_1_type";
            String PERFORMER_2_NAME = "performance_perf_2_name";
            String PERFORMER_2_TYPE = "performance_perf_2_type";
            String TRACKS = "performance_tracks";
            /**
             * Column dur in the performance table, renamed with the performance_ prefix.
             */
            String DURATION = "performance_dur";
            String COMPOSER_ID = "performance_composer_id";
            String COMPOSER_NAME = "performance_composer_name";
            String WORK_TITLE = "performance_work_title";
            /**
             * Last performance column in this view.
             */
            String ORD = "performance_ord";
		}
	}

	/**
	 * Columns of view performance_and_performers
	 */
	public interface PerformanceAndWork2 {
		/**
		 * Columns of performance_and_performers whose rows come one per performance, so ID here is
		 * the performance _id.
		 */
		public interface performance {
            /**
             * Unlike PerformersPerformances2.performance.ID, this is the bare _id, because this
             * view's rows are performances.
             */
            String ID = "_id";
            String ALBUM_ID = "performance_album_id";
            String RELEASE_DATE = "performance_release_date";
            /**
             * Join key to library_work; work.ID equals this value whenever a matching row exists.
             */
            String WORK_ID = "performance_work_id";
            String IMAGE_URL = "performance_image_url";
            String IS_LOADING = "performance_is_loading";
            String PERFORMER_1_NAME = "performance_perf_1_name";
            String PERFORMER_1_TYPE = "performance_perf_1_type";
            String PERFORMER_2_NAME = "performance_perf_2_name";
            String PERFORMER_2_TYPE = "performance_perf_2_type";
            String TRACKS = "performance_tracks";
            String DURATION = "performance_dur";
            String COMPOSER_ID = "performance_composer_id";
            String COMPOSER_NAME = "performance_composer_name";
            String WORK_TITLE = "performance_work_title";
            String ORD = "performance_ord";
		}
		/**
		 * Columns from library_work, null when the performance's work_id has no match.
		 */
		public interface work {
            /**
             * Double underscore from the work alias plus library_work's _id column.
             */
            String ID = "work__id";
            /**
             * Taken from library_work.name; the work table's title column is not part of this
             * view.
             */
            String NAME = "work_name";
		}
	}
}
