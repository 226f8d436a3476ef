/*
 * Stand-in for a third-party home app (none can be had here): its exported provider without
 * permissions, which the module acquires to start the app's process.
 * It is not part of the module.
 */
package org.example.targethome;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** The target home app's provider. */
public class TargetWarmProvider extends ContentProvider {

    public static final String AUTHORITY = "org.example.targethome.api";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
