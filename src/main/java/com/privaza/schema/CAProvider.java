/*
 * Routes content URIs under one authority to tables and views of a local SQLite database, serving
 * query, insert, bulk insert, update and delete, plus batched operations. A static UriMatcher maps
 * each path to an int code, and every entry point switches on that code to pick a table name; item
 * codes also add an _id condition taken from the last path segment. Writes use the writable
 * database from dbHelper, then notify observers of the request URI unless its fragment is
 * no-notify. Query registers the returned cursor on the same URI so those notifications reach it.
 * onCreate must run before any other entry point because it sets dbHelper and contentResolver, and
 * the static helpers at the end build URIs in the shapes this matcher accepts.
 */
package com.privaza.schema;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Content provider exposing the local schema database tables and views.
 */
public class CAProvider extends ContentProvider {

    /**
     * Name of the query parameter whose value query passes on as the SQL LIMIT;
     * getContentWithLimitUri writes it, and no write method reads it.
     */
    public static final String QUERY_LIMIT = "limit";
    /**
     * Name of the query parameter whose value query passes on as the GROUP BY clause, always with
     * no HAVING; getContentUriGroupBy writes it.
     */
    public static final String QUERY_GROUP_BY = "groupBy";
    /**
     * When a URI's fragment equals this text exactly, insert, update, delete and bulkInsert send
     * no change notification. UriMatcher ignores fragments, so such a URI still matches the same
     * code.
     */
    public static final String FRAGMENT_NO_NOTIFY = "no-notify";

    /**
     * Every matcher entry is registered under this authority, and BASE_URI and all the URI
     * builders use it. A URI with any other authority gets no match and is rejected.
     */
    public static final String AUTHORITY = "com.privaza.schema.caprovider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Shared by all instances and filled once by the static block before any method can run. It
     * returns NO_MATCH (-1) for unknown paths, which every switch below sends to its default
     * branch.
     */
    protected static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The low four bits of each match code carry its kind, which getType reads. For example 4098 &
     * 15 is 2 (a directory) and 4113 & 15 is 1 (a single row). NO_MATCH, -1, gives 15, which no
     * case handles.
     */
    protected static final int MATCH_TYPE_MASK = 15;
    /**
     * Every _ITEM code below masks to this value and every directory code to MATCH_TYPE_DIR, so
     * getType needs no per-table list.
     */
    protected static final int MATCH_TYPE_ITEM = 1;
    protected static final int MATCH_TYPE_DIR = 2;

    /**
     * Each table has a directory code for its bare path and an _ITEM code for path/#, 15 apart.
     * Each next pair starts 32 higher, so for example composer is 4098/4113 and config is
     * 4130/4145.
     */
    protected static final int MATCH_COMPOSER_URI_CONTENT = 4098;
    protected static final int MATCH_COMPOSER_URI_CONTENT_ITEM = 4113;

    protected static final int MATCH_CONFIG_URI_CONTENT = 4130;
    protected static final int MATCH_CONFIG_URI_CONTENT_ITEM = 4145;

    protected static final int MATCH_PERFORMERSEARCH_URI_CONTENT = 4162;
    protected static final int MATCH_PERFORMERSEARCH_URI_CONTENT_ITEM = 4177;

    protected static final int MATCH_MUSTKNOWCOMPOSER_URI_CONTENT = 4194;
    protected static final int MATCH_MUSTKNOWCOMPOSER_URI_CONTENT_ITEM = 4209;

    protected static final int MATCH_PERIOD_URI_CONTENT = 4226;
    protected static final int MATCH_PERIOD_URI_CONTENT_ITEM = 4241;

    protected static final int MATCH_GENRE_URI_CONTENT = 4258;
    protected static final int MATCH_GENRE_URI_CONTENT_ITEM = 4273;

    protected static final int MATCH_WORK_URI_CONTENT = 4290;
    protected static final int MATCH_WORK_URI_CONTENT_ITEM = 4305;

    protected static final int MATCH_ALBUM_URI_CONTENT = 4322;
    protected static final int MATCH_ALBUM_URI_CONTENT_ITEM = 4337;

    protected static final int MATCH_TRACKQUEUE_URI_CONTENT = 4354;
    protected static final int MATCH_TRACKQUEUE_URI_CONTENT_ITEM = 4369;

    protected static final int MATCH_LIBRARYWORK_URI_CONTENT = 4386;
    protected static final int MATCH_LIBRARYWORK_URI_CONTENT_ITEM = 4401;

    protected static final int MATCH_PERFORMERPERFORMANCE_URI_CONTENT = 4418;
    protected static final int MATCH_PERFORMERPERFORMANCE_URI_CONTENT_ITEM = 4433;

    protected static final int MATCH_PERFORMANCE_URI_CONTENT = 4450;
    protected static final int MATCH_PERFORMANCE_URI_CONTENT_ITEM = 4465;

    protected static final int MATCH_ALBUMPERFORMANCE_URI_CONTENT = 4482;
    protected static final int MATCH_ALBUMPERFORMANCE_URI_CONTENT_ITEM = 4497;

    protected static final int MATCH_ALBUMTRACK_URI_CONTENT = 4514;
    protected static final int MATCH_ALBUMTRACK_URI_CONTENT_ITEM = 4529;

    protected static final int MATCH_PLAYLIST_URI_CONTENT = 4546;
    protected static final int MATCH_PLAYLIST_URI_CONTENT_ITEM = 4561;

    protected static final int MATCH_PLAYLISTITEM_URI_CONTENT = 4578;
    protected static final int MATCH_PLAYLISTITEM_URI_CONTENT_ITEM = 4593;

    /**
     * Favorite lists have only a directory code, so favorite/# or favorite_album/# gets no match
     * and throws.
     */
    protected static final int MATCH_FAVORITELIST_URI_CONTENT = 4690;
    protected static final int MATCH_FAV_ALBUM_LIST_URI_CONTENT = 4706;

    /**
     * The joined paths' codes also mask to MATCH_TYPE_DIR and have no item form. Query is the only
     * method whose switch lists them, so any write to these paths throws IllegalArgumentException.
     */
    protected static final int MATCH_WORKWITHCOMPOSER_URI_CONTENT = 4610;

    protected static final int MATCH_ALBUMTRACKANDPERFORMANCE_URI_CONTENT = 4626;

    protected static final int MATCH_LIBRARYWORKWITHCOMPOSER_URI_CONTENT = 4642;

    protected static final int MATCH_PERFORMERSPERFORMANCES_URI_CONTENT = 4658;

    protected static final int MATCH_PERFORMANCEANDWORK_URI_CONTENT = 4674;

    static {
        // The # wildcard matches only a numeric segment. So for an item code the last path segment
        // is known to be digits before query, update and delete place it in SQL text.
        matcher.addURI(AUTHORITY, "composer", MATCH_COMPOSER_URI_CONTENT);
        matcher.addURI(AUTHORITY, "composer/#", MATCH_COMPOSER_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "config", MATCH_CONFIG_URI_CONTENT);
        matcher.addURI(AUTHORITY, "config/#", MATCH_CONFIG_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "performer_search", MATCH_PERFORMERSEARCH_URI_CONTENT);
        matcher.addURI(AUTHORITY, "performer_search/#", MATCH_PERFORMERSEARCH_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "must_know_composer", MATCH_MUSTKNOWCOMPOSER_URI_CONTENT);
        matcher.addURI(AUTHORITY, "must_know_composer/#", MATCH_MUSTKNOWCOMPOSER_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "period", MATCH_PERIOD_URI_CONTENT);
        matcher.addURI(AUTHORITY, "period/#", MATCH_PERIOD_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "genre", MATCH_GENRE_URI_CONTENT);
        matcher.addURI(AUTHORITY, "genre/#", MATCH_GENRE_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "work", MATCH_WORK_URI_CONTENT);
        matcher.addURI(AUTHORITY, "work/#", MATCH_WORK_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "album", MATCH_ALBUM_URI_CONTENT);
        matcher.addURI(AUTHORITY, "album/#", MATCH_ALBUM_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "track_queue", MATCH_TRACKQUEUE_URI_CONTENT);
        matcher.addURI(AUTHORITY, "track_queue/#", MATCH_TRACKQUEUE_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "library_work", MATCH_LIBRARYWORK_URI_CONTENT);
        matcher.addURI(AUTHORITY, "library_work/#", MATCH_LIBRARYWORK_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "performer_performance", MATCH_PERFORMERPERFORMANCE_URI_CONTENT);
        matcher.addURI(AUTHORITY, "performer_performance/#", MATCH_PERFORMERPERFORMANCE_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "performance", MATCH_PERFORMANCE_URI_CONTENT);
        matcher.addURI(AUTHORITY, "performance/#", MATCH_PERFORMANCE_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "album_performance", MATCH_ALBUMPERFORMANCE_URI_CONTENT);
        matcher.addURI(AUTHORITY, "album_performance/#", MATCH_ALBUMPERFORMANCE_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "album_track", MATCH_ALBUMTRACK_URI_CONTENT);
        matcher.addURI(AUTHORITY, "album_track/#", MATCH_ALBUMTRACK_URI_CONTENT_ITEM);

        matcher.addURI(AUTHORITY, "playlist", MATCH_PLAYLIST_URI_CONTENT);
        matcher.addURI(AUTHORITY, "playlist/#", MATCH_PLAYLIST_URI_CONTENT_ITEM);

        // Registration order has no effect here, because UriMatcher matches segment by segment;
        // playlist_item/# resolves the same whether it is added before or after the favorite
        // paths.
        matcher.addURI(AUTHORITY, "playlist_item", MATCH_PLAYLISTITEM_URI_CONTENT);
        matcher.addURI(AUTHORITY, "favorite", MATCH_FAVORITELIST_URI_CONTENT);
        matcher.addURI(AUTHORITY, "favorite_album", MATCH_FAV_ALBUM_LIST_URI_CONTENT);

        matcher.addURI(AUTHORITY, "playlist_item/#", MATCH_PLAYLISTITEM_URI_CONTENT_ITEM);

        // Joined paths are registered without a /# form, and each path segment is the exact name
        // that query hands to setTables.
        matcher.addURI(AUTHORITY, "work_And_Composer", MATCH_WORKWITHCOMPOSER_URI_CONTENT);

        matcher.addURI(AUTHORITY, "album_track_performance", MATCH_ALBUMTRACKANDPERFORMANCE_URI_CONTENT);

        matcher.addURI(AUTHORITY, "lib_work_and_composer", MATCH_LIBRARYWORKWITHCOMPOSER_URI_CONTENT);

        matcher.addURI(AUTHORITY, "performers_performances", MATCH_PERFORMERSPERFORMANCES_URI_CONTENT);

        matcher.addURI(AUTHORITY, "performance_and_performers", MATCH_PERFORMANCEANDWORK_URI_CONTENT);
    }

    /**
     * Each call asks this helper for a readable or writable database. Every write method and
     * applyBatch use this one helper, so nested calls get the same SQLiteDatabase object.
     */
    protected SQLiteOpenHelper dbHelper;

    /**
     * Content resolver
     */
    protected ContentResolver contentResolver;

    /**
     * Called before any request. It builds the helper and caches the resolver that the write
     * methods use for notifications; returning true reports the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        final Context context = getContext();
        dbHelper = new DbHelper(context);

        contentResolver = context.getContentResolver();
        return true;
    }

    /**
     * Derives the MIME type from the code's low nibble alone. Every directory path, including
     * favorites and the joined paths, shares one dir type, and every /# path shares one item type.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        // An unmatched URI gives -1, and -1 & 15 is 15, which falls to default and throws instead
        // of returning null.
        switch (matcher.match(uri) & MATCH_TYPE_MASK) {
            case MATCH_TYPE_DIR:
                mimeType = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.com.privaza.schema.caprovider.dir";
                break;
            case MATCH_TYPE_ITEM:
                mimeType = ContentResolver.CURSOR_ITEM_BASE_TYPE
                        + "/vnd.com.privaza.schema.caprovider.item";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return mimeType;
    }

    /**
     * Resolves the URI to one table or view and restricts item URIs to one _id. It passes the
     * caller's projection, selection, arguments and sort order through unchanged, while limit and
     * group-by come from the URI's query parameters.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Each case names the source for setTables; only the item cases add a condition.
        switch (matcher.match(uri)) {
            case MATCH_COMPOSER_URI_CONTENT:
                builder.setTables("composer");
                break;
            case MATCH_COMPOSER_URI_CONTENT_ITEM:
                builder.setTables("composer");
                // The builder joins this appended condition and the caller's selection with AND,
                // so an item read never returns a row with another id. For composer/12 the
                // condition is _id = 12.
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_CONFIG_URI_CONTENT:
                builder.setTables("config");
                break;
            case MATCH_CONFIG_URI_CONTENT_ITEM:
                builder.setTables("config");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_PERFORMERSEARCH_URI_CONTENT:
                builder.setTables("performer_search");
                break;
            case MATCH_PERFORMERSEARCH_URI_CONTENT_ITEM:
                builder.setTables("performer_search");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT:
                builder.setTables("must_know_composer");
                break;
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT_ITEM:
                builder.setTables("must_know_composer");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_PERIOD_URI_CONTENT:
                builder.setTables("period");
                break;
            case MATCH_PERIOD_URI_CONTENT_ITEM:
                builder.setTables("period");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_GENRE_URI_CONTENT:
                builder.setTables("genre");
                break;
            case MATCH_GENRE_URI_CONTENT_ITEM:
                builder.setTables("genre");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_WORK_URI_CONTENT:
                builder.setTables("work");
                break;
            case MATCH_WORK_URI_CONTENT_ITEM:
                builder.setTables("work");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_ALBUM_URI_CONTENT:
                builder.setTables("album");
                break;
            case MATCH_ALBUM_URI_CONTENT_ITEM:
                builder.setTables("album");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_TRACKQUEUE_URI_CONTENT:
                builder.setTables("track_queue");
                break;
            case MATCH_TRACKQUEUE_URI_CONTENT_ITEM:
                builder.setTables("track_queue");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_LIBRARYWORK_URI_CONTENT:
                builder.setTables("library_work");
                break;
            case MATCH_LIBRARYWORK_URI_CONTENT_ITEM:
                builder.setTables("library_work");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT:
                builder.setTables("performer_performance");
                break;
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT_ITEM:
                builder.setTables("performer_performance");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_PERFORMANCE_URI_CONTENT:
                builder.setTables("performance");
                break;
            case MATCH_PERFORMANCE_URI_CONTENT_ITEM:
                builder.setTables("performance");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT:
                builder.setTables("album_performance");
                break;
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT_ITEM:
                builder.setTables("album_performance");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_ALBUMTRACK_URI_CONTENT:
                builder.setTables("album_track");
                break;
            case MATCH_ALBUMTRACK_URI_CONTENT_ITEM:
                builder.setTables("album_track");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_PLAYLIST_URI_CONTENT:
                builder.setTables("playlist");
                break;
            case MATCH_PLAYLIST_URI_CONTENT_ITEM:
                builder.setTables("playlist");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MATCH_PLAYLISTITEM_URI_CONTENT:
                builder.setTables("playlist_item");
                break;
            case MATCH_PLAYLISTITEM_URI_CONTENT_ITEM:
                builder.setTables("playlist_item");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            // Favorite lists are read only as whole tables, narrowed by the caller's selection.
            case MATCH_FAVORITELIST_URI_CONTENT:
                builder.setTables("favorite");
                break;
            case MATCH_FAV_ALBUM_LIST_URI_CONTENT:
                builder.setTables("favorite_album");
                break;
            // These paths read from the object of the same name, so a projection must use that
            // object's column names.
            case MATCH_WORKWITHCOMPOSER_URI_CONTENT:
                builder.setTables("work_And_Composer");
                break;
            case MATCH_ALBUMTRACKANDPERFORMANCE_URI_CONTENT:
                builder.setTables("album_track_performance");
                break;
            case MATCH_LIBRARYWORKWITHCOMPOSER_URI_CONTENT:
                builder.setTables("lib_work_and_composer");
                break;
            case MATCH_PERFORMERSPERFORMANCES_URI_CONTENT:
                builder.setTables("performers_performances");
                break;
            case MATCH_PERFORMANCEANDWORK_URI_CONTENT:
                builder.setTables("performance_and_performers");
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        // HAVING is always null. A missing limit or groupBy parameter returns null from
        // getQueryParameter, which leaves that clause out; for album?limit=20 the query ends with
        // LIMIT 20.
        Cursor result = builder.query(dbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, uri.getQueryParameter(QUERY_GROUP_BY), null, sortOrder,
                uri.getQueryParameter(QUERY_LIMIT));

        // Registering the request URI lets a later notifyChange from a write on that URI mark this
        // cursor as changed.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    /**
     * Runs the whole batch inside one transaction. super.applyBatch calls each operation, which
     * comes back into insert, update or delete here; those take the same database from dbHelper,
     * so their writes nest inside this transaction and commit or roll back together.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        // Opening the transaction before any operation runs is what makes the inner writes join it
        // rather than commit one by one.
        final SQLiteDatabase writableDB = dbHelper.getWritableDatabase();
        writableDB.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and the endTransaction
            // in finally rolls back every earlier operation of the batch. Each inner write still
            // sends its own notification as it runs, before this commit.
            final ContentProviderResult[] result = super.applyBatch(operations);
            writableDB.setTransactionSuccessful();
            return result;
        } finally {
            // Runs on every path so the transaction is always closed; it commits only if the
            // success flag was set.
            writableDB.endTransaction();
        }
    }

    /**
     * Inserts all rows in one transaction and sends one notification at the end instead of one per
     * row. Only directory URIs of plain tables are accepted, so item URIs and joined paths throw
     * before the database is touched.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String table;
        // Accepts the same set of directory codes as insert.
        switch (matcher.match(uri)) {
            case MATCH_COMPOSER_URI_CONTENT:
                table = "composer";
                break;
            case MATCH_CONFIG_URI_CONTENT:
                table = "config";
                break;
            case MATCH_PERFORMERSEARCH_URI_CONTENT:
                table = "performer_search";
                break;
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT:
                table = "must_know_composer";
                break;
            case MATCH_PERIOD_URI_CONTENT:
                table = "period";
                break;
            case MATCH_GENRE_URI_CONTENT:
                table = "genre";
                break;
            case MATCH_WORK_URI_CONTENT:
                table = "work";
                break;
            case MATCH_ALBUM_URI_CONTENT:
                table = "album";
                break;
            case MATCH_TRACKQUEUE_URI_CONTENT:
                table = "track_queue";
                break;
            case MATCH_LIBRARYWORK_URI_CONTENT:
                table = "library_work";
                break;
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT:
                table = "performer_performance";
                break;
            case MATCH_PERFORMANCE_URI_CONTENT:
                table = "performance";
                break;
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT:
                table = "album_performance";
                break;
            case MATCH_ALBUMTRACK_URI_CONTENT:
                table = "album_track";
                break;
            case MATCH_PLAYLIST_URI_CONTENT:
                table = "playlist";
                break;
            case MATCH_PLAYLISTITEM_URI_CONTENT:
                table = "playlist_item";
                break;
            case MATCH_FAVORITELIST_URI_CONTENT:
                table = "favorite";
                break;
            case MATCH_FAV_ALBUM_LIST_URI_CONTENT:
                table = "favorite_album";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        // One transaction around the loop avoids a commit per row and makes the insert
        // all-or-nothing: an exception in the loop leaves the success flag unset, so finally rolls
        // back.
        final SQLiteDatabase writableDB = dbHelper.getWritableDatabase();
        writableDB.beginTransaction();
        int count = 0;
        try {
            // Prepares insert statements for this table once and reuses them for every row in the
            // loop.
            final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(
                    writableDB, table);
            for (ContentValues value : values) {
                // replace inserts the row, or replaces an existing row that clashes on a unique or
                // primary key. count is the number of values processed, so three values return 3.
                insertHelper.replace(value);
                count++;
            }
            // Releases the prepared statements before the commit; this line is not reached if the
            // loop throws.
            insertHelper.close();
            writableDB.setTransactionSuccessful();
        } finally {
            writableDB.endTransaction();
        }

        // One notification covers the whole batch and is sent after the transaction ends. An empty
        // values array still notifies and returns 0.
        if (ignoreNotify(uri) == false) {
            notifyUri(contentResolver, uri);
        }

        return count;
    }

    /**
     * Inserts one row into the table named by a directory URI and returns that URI with the new
     * row id appended; for example, composer gives composer/5.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table;
        switch (matcher.match(uri)) {
            case MATCH_COMPOSER_URI_CONTENT:
                table = "composer";
                break;
            case MATCH_CONFIG_URI_CONTENT:
                table = "config";
                break;
            case MATCH_PERFORMERSEARCH_URI_CONTENT:
                table = "performer_search";
                break;
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT:
                table = "must_know_composer";
                break;
            case MATCH_PERIOD_URI_CONTENT:
                table = "period";
                break;
            case MATCH_GENRE_URI_CONTENT:
                table = "genre";
                break;
            case MATCH_WORK_URI_CONTENT:
                table = "work";
                break;
            case MATCH_ALBUM_URI_CONTENT:
                table = "album";
                break;
            case MATCH_TRACKQUEUE_URI_CONTENT:
                table = "track_queue";
                break;
            case MATCH_LIBRARYWORK_URI_CONTENT:
                table = "library_work";
                break;
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT:
                table = "performer_performance";
                break;
            case MATCH_PERFORMANCE_URI_CONTENT:
                table = "performance";
                break;
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT:
                table = "album_performance";
                break;
            case MATCH_ALBUMTRACK_URI_CONTENT:
                table = "album_track";
                break;
            case MATCH_PLAYLIST_URI_CONTENT:
                table = "playlist";
                break;
            case MATCH_PLAYLISTITEM_URI_CONTENT:
                table = "playlist_item";
                break;
            case MATCH_FAVORITELIST_URI_CONTENT:
                table = "favorite";
                break;
            case MATCH_FAV_ALBUM_LIST_URI_CONTENT:
                table = "favorite_album";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        // CONFLICT_REPLACE removes any row that clashes on a unique constraint and inserts the new
        // one, so re-inserting an existing _id overwrites it. If the insert fails it yields -1,
        // which then becomes the last segment of the returned URI.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // The notification goes to the directory URI that was passed in, not to the new item URI.
        if (ignoreNotify(uri) == false) {
            notifyUri(contentResolver, uri);
        }
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /**
     * Updates rows of one table and returns how many changed. Item URIs restrict the update to
     * their _id by merging it into the caller's selection, while directory URIs use the selection
     * as given.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String table;
        switch (matcher.match(uri)) {
            // There is no break here: each item case rewrites selection, then falls through to its
            // directory case to set the table, so both codes share one table name.
            case MATCH_COMPOSER_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_COMPOSER_URI_CONTENT:
                table = "composer";
                break;
            case MATCH_CONFIG_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_CONFIG_URI_CONTENT:
                table = "config";
                break;
            case MATCH_PERFORMERSEARCH_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERFORMERSEARCH_URI_CONTENT:
                table = "performer_search";
                break;
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT:
                table = "must_know_composer";
                break;
            case MATCH_PERIOD_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERIOD_URI_CONTENT:
                table = "period";
                break;
            case MATCH_GENRE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_GENRE_URI_CONTENT:
                table = "genre";
                break;
            case MATCH_WORK_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_WORK_URI_CONTENT:
                table = "work";
                break;
            case MATCH_ALBUM_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_ALBUM_URI_CONTENT:
                table = "album";
                break;
            case MATCH_TRACKQUEUE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_TRACKQUEUE_URI_CONTENT:
                table = "track_queue";
                break;
            case MATCH_LIBRARYWORK_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_LIBRARYWORK_URI_CONTENT:
                table = "library_work";
                break;
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT:
                table = "performer_performance";
                break;
            case MATCH_PERFORMANCE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERFORMANCE_URI_CONTENT:
                table = "performance";
                break;
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT:
                table = "album_performance";
                break;
            case MATCH_ALBUMTRACK_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_ALBUMTRACK_URI_CONTENT:
                table = "album_track";
                break;
            case MATCH_PLAYLIST_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PLAYLIST_URI_CONTENT:
                table = "playlist";
                break;
            case MATCH_PLAYLISTITEM_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PLAYLISTITEM_URI_CONTENT:
                table = "playlist_item";
                break;
            // Favorite lists are updated only through their directory URIs, using the caller's
            // selection.
            case MATCH_FAVORITELIST_URI_CONTENT:
                table = "favorite";
                break;
            case MATCH_FAV_ALBUM_LIST_URI_CONTENT:
                table = "favorite_album";
                break;
            // Joined paths and unmatched URIs end here, so only plain tables can be updated.
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        // With a null selection on a directory URI, every row of the table is updated.
        // selectionArgs passes unchanged because the id is written inline, not as a placeholder.
        int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);

        if (ignoreNotify(uri) == false) {
            notifyUri(contentResolver, uri);
        }
        return count;
    }

    /**
     * Deletes rows by the same URI rules as update: item URIs add their _id to the selection,
     * directory URIs use it as given, and joined paths throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String table;
        switch (matcher.match(uri)) {
            case MATCH_COMPOSER_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_COMPOSER_URI_CONTENT:
                table = "composer";
                break;
            case MATCH_CONFIG_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_CONFIG_URI_CONTENT:
                table = "config";
                break;
            case MATCH_PERFORMERSEARCH_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERFORMERSEARCH_URI_CONTENT:
                table = "performer_search";
                break;
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_MUSTKNOWCOMPOSER_URI_CONTENT:
                table = "must_know_composer";
                break;
            case MATCH_PERIOD_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERIOD_URI_CONTENT:
                table = "period";
                break;
            case MATCH_GENRE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_GENRE_URI_CONTENT:
                table = "genre";
                break;
            case MATCH_WORK_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_WORK_URI_CONTENT:
                table = "work";
                break;
            case MATCH_ALBUM_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_ALBUM_URI_CONTENT:
                table = "album";
                break;
            case MATCH_TRACKQUEUE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_TRACKQUEUE_URI_CONTENT:
                table = "track_queue";
                break;
            case MATCH_LIBRARYWORK_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_LIBRARYWORK_URI_CONTENT:
                table = "library_work";
                break;
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERFORMERPERFORMANCE_URI_CONTENT:
                table = "performer_performance";
                break;
            case MATCH_PERFORMANCE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PERFORMANCE_URI_CONTENT:
                table = "performance";
                break;
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_ALBUMPERFORMANCE_URI_CONTENT:
                table = "album_performance";
                break;
            case MATCH_ALBUMTRACK_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_ALBUMTRACK_URI_CONTENT:
                table = "album_track";
                break;
            case MATCH_PLAYLIST_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PLAYLIST_URI_CONTENT:
                table = "playlist";
                break;
            case MATCH_PLAYLISTITEM_URI_CONTENT_ITEM:
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
            case MATCH_PLAYLISTITEM_URI_CONTENT:
                table = "playlist_item";
                break;
            case MATCH_FAVORITELIST_URI_CONTENT:
                table = "favorite";
                break;
            case MATCH_FAV_ALBUM_LIST_URI_CONTENT:
                table = "favorite_album";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        // For a directory URI with a null selection, SQLite deletes every row and returns the
        // number removed.
        int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);

        if (ignoreNotify(uri) == false) {
            notifyUri(contentResolver, uri);
        }
        return count;
    }

    /**
     * Public so that code outside this provider can send the same change notification for a URI.
     */
    public static void notifyUri(ContentResolver resolver, Uri uri) {
        // A null observer argument means no registered observer is skipped, including any held by
        // the caller.
        resolver.notifyChange(uri, null);
        matcher.match(uri);
    }

    /**
     * True only when the fragment equals no-notify exactly. A URI without a fragment returns null
     * from getFragment, and equals on the constant then yields false.
     */
    protected static boolean ignoreNotify(Uri uri) {
        return FRAGMENT_NO_NOTIFY.equals(uri.getFragment());
    }

    /**
     * Builds idColumn=id, followed by AND (selection) when a selection is present. For id 7 and
     * selection title = ? the result is _id=7 AND (title = ?); for a null or empty selection it is
     * just _id=7.
     */
    protected String composeIdSelection(String selection, String id, String idColumn) {
        final StringBuffer sb = new StringBuffer();
        // The id is inlined as text, so selectionArgs keeps the same placeholder positions as the
        // caller's selection.
        sb.append(idColumn).append('=').append(id);

        // The parentheses stop an OR inside the caller's selection from escaping the id test: a OR
        // b becomes _id=7 AND (a OR b).
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    /**
     * Builds the directory URI for a table, for example BASE_URI/composer. A null or empty table
     * name gives null, which callers must handle.
     */
    public static Uri getContentUri(String table) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table).build();
    }

    /**
     * Adds a groupBy parameter that query uses as GROUP BY. UriMatcher ignores the query string,
     * so the URI still matches the directory code in every method.
     */
    public static Uri getContentUriGroupBy(String table, String groupBy) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table)
                .appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
    }

    /**
     * Builds the item URI table/id. It matches an _ITEM code only for tables that have one; for a
     * favorite list or joined path the result matches nothing and is rejected.
     */
    public static Uri getContentUri(String table, long id) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table).appendPath(String.valueOf(id)).build();
    }

    /**
     * Appends any extra segment. Only a numeric segment on a table with an item form gives a URI
     * the matcher accepts.
     */
    public static Uri getContentUri(String table, String path) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table).appendPath(path).build();
    }

    /**
     * For table album and limit 20 this gives BASE_URI/album?limit=20; query applies it as LIMIT
     * 20, and the write methods ignore it.
     */
    public static Uri getContentWithLimitUri(String table, int limit) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table).appendQueryParameter(QUERY_LIMIT,
                String.valueOf(limit)).build();
    }

    /**
     * Writes through this URI send no change notification; a caller can send one later with
     * notifyUri on the plain URI.
     */
    public static Uri getNoNotifyContentUri(String table) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table).fragment(FRAGMENT_NO_NOTIFY).build();
    }

    /**
     * Item form of the no-notify URI: update and delete through it affect only that _id and notify
     * nobody. Insert and bulkInsert reject it, since they accept only directory codes.
     */
    public static Uri getNoNotifyContentUri(String table, long id) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        return BASE_URI.buildUpon().appendPath(table).appendPath(String.valueOf(id))
                .fragment(FRAGMENT_NO_NOTIFY).build();
    }

}
