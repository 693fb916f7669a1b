/*
 * An in-memory ContentProvider with two tables chosen by URI path: a path containing "/video/"
 * uses the video list, any other path the image list. query copies the requested columns of every
 * row and ignores selection and sort order. insert appends a row and then notifies observers of
 * the URI. Both lock on the provider, so reads and appends from different threads do not
 * interleave.
 */
package com.example.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The example device's media store (authority "media"): images and videos kept in memory, oldest
 * first; an insert tells the observers of its table.
 */
public class ExampleMediaStore extends ContentProvider {
    private final List<ContentValues> images = new ArrayList<>();
    private final List<ContentValues> videos = new ArrayList<>();

    /**
     * A path such as ".../video/media" selects videos; ".../images/media" selects images.
     */
    private List<ContentValues> table(Uri uri) {
        return uri.getPath().contains("/video/") ? videos : images;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A projection is required, because its length sizes every row.
        MatrixCursor cursor = new MatrixCursor(projection);
        synchronized (this) {
            for (ContentValues row : table(uri)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row does not have yields null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int id;
        synchronized (this) {
            table(uri).add(values);
            // The id is the row's 1-based position, so the third insert into videos returns
            // ".../3". Rows are never removed, so ids stay unique within a table.
            id = table(uri).size();
        }
        // The notification is sent after the lock is released.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
