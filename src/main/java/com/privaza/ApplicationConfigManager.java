/*
 * Stores app settings as name/value rows in the provider's "config" table. The library and
 * must-know loaded flags are cached in memory: init scans the whole table once on first read, and
 * each setter writes the row and the field together so the cache stays current. Checksums are
 * queried fresh on every call. checkDbPeriodicUpgrade compares a stored timestamp against a poll
 * interval and records the new time when it returns true. Every method except
 * checkDbPeriodicUpgrade is synchronized on the instance, so init and the setters do not
 * interleave.
 */
package com.privaza;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privaza.schema.CAProvider;
import com.privaza.utils.HandyUtils;

public class ApplicationConfigManager {

    private boolean libLoaded = false;
    private boolean mustKnowLoaded = false;
    /**
     * Guards init so the config table is scanned only once per instance.
     */
    private boolean isInitialized = false;

    public static final String LIBRARY_CHECKSUM = "comp_checksum";
    private static final String LAST_DATA_CHECK = "last_data_check";
    private static final String MN_LOADED = "mn_loaded";
    private static final String LIB_LOADED = "lib_loaded";
    public static final String MN_CHECKSUM = "mn_checksum";

    private Context context;

    public ApplicationConfigManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isLibraryLoaded() {
        init();
        return libLoaded;
    }

    public synchronized void setLibraryLoaded(boolean libraryLoaded) {
        ContentValues values = new ContentValues();
        values.put("name", LIB_LOADED);
        // Booleans are stored as 1 or 0; init reads them back by comparing with 1.
        values.put("value", libraryLoaded?1:0);
        context.getContentResolver().insert(CAProvider.getContentUri("config"), values);
        this.libLoaded = libraryLoaded;
    }

    public synchronized boolean isMustKnowLoaded() {
        init();
        return mustKnowLoaded;
    }

    /**
     * Uses the context passed in rather than the stored field.
     */
    public boolean checkDbPeriodicUpgrade(Context context, long pollInterval){
        ContentResolver resolver = context.getContentResolver();
        // Stays 0 when no timestamp row exists, so the first call returns true for any interval
        // shorter than the current epoch time.
        long timeStamp = 0;

        Cursor cursor = resolver.query(CAProvider.getContentUri("config"),
                null,
                "name = ?", HandyUtils.asArray(LAST_DATA_CHECK), null);
        if (cursor.moveToFirst()){
            timeStamp = cursor.getLong(cursor.getColumnIndex("value"));
        }
        cursor.close();

        long currentTime = System.currentTimeMillis();
        // Example: with a one-hour interval (3600000 ms) and a timestamp stored 1000 ms ago, 1000
        // is not greater than 3600000, so it returns false and leaves the row unchanged.
        if ((currentTime - timeStamp) > pollInterval){
            // update timestamp
            ContentValues cv = new ContentValues();
            cv.put("name", LAST_DATA_CHECK);
            cv.put("value", currentTime);

            resolver.insert(CAProvider.getNoNotifyContentUri("config"), cv);

            return true;
        }else{
            return false;
        }
    }

    public synchronized void setMustKnowLoaded(boolean mustKnowLoaded) {
        ContentValues values = new ContentValues();
        values.put("name", MN_LOADED);
        values.put("value", mustKnowLoaded?1:0);
        context.getContentResolver().insert(CAProvider.getContentUri("config"), values);
        this.mustKnowLoaded = mustKnowLoaded;
    }

    public synchronized String getLibraryChecksum(){
        Cursor cursor = context.getContentResolver().query(CAProvider.getContentUri("config"),
                new String[]{"name", "value"}, "name = ?", HandyUtils.asArray(LIBRARY_CHECKSUM), null);

        String checksum = null;
        if(cursor.moveToFirst()) {
            // Column 1 is "value" because of the name/value projection above; null is returned
            // when no row exists.
            checksum = cursor.getString(1);
        }

        cursor.close();
        return checksum;
    }

    public synchronized String getMustKnowChecksum(){
        Cursor cursor = context.getContentResolver().query(CAProvider.getContentUri("config"),
                new String[]{"name", "value"}, "name = ?", HandyUtils.asArray(MN_CHECKSUM), null);

        String checksum = null;
        if(cursor.moveToFirst()) {
            checksum = cursor.getString(1);
        }

        cursor.close();
        return  checksum;
    }

    private void init() {
        if (!isInitialized) {
            Cursor configCur = context.getContentResolver().query(CAProvider.getContentUri("config"), new String[]{"name", "value"}, null, null, null);
            // Rows with other names are skipped; if a flag's row is missing, the flag stays false.
            while (configCur.moveToNext()) {
                if (LIB_LOADED.equals(configCur.getString(0))) {
                    libLoaded = configCur.getInt(1) == 1;
                }
                if (MN_LOADED.equals(configCur.getString(0))) {
                    mustKnowLoaded = configCur.getInt(1) == 1;
                }
            }
            configCur.close();
            isInitialized = true;
        }
    }


}
