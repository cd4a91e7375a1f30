/*
 * Times each inherited query in milliseconds and logs the duration with the URI at debug level,
 * returning the cursor unchanged.
 */
package com.privaza.schema;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class CAContentProvider extends CAProvider {
    private static final String TAG = "CAContentProvider";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        long start = System.currentTimeMillis();
        Cursor result = super.query(uri, projection, selection, selectionArgs, sortOrder);
        Log.d(TAG, "Query ("+uri.toString()+") took: "+(System.currentTimeMillis()-start));
        return result;
    }
}
