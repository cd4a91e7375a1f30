/*
 * Opens the app's SQLite database with the name and version from CASchema and hands schema
 * creation to CASchema.
 */
package com.privaza.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, CASchema.DB_NAME, null, CASchema.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        CASchema.onCreate(sqLiteDatabase);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drop everything and recreate on any version change
        CASchema.onDrop(sqLiteDatabase);
        // Reusing onCreate makes the rebuilt schema match a first install.
        onCreate(sqLiteDatabase);
    }
}
