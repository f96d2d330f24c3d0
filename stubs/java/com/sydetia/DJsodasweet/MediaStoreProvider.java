package com.sydetia.DJsodasweet;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for Android's MediaStore content provider (authority "media"), which Robolectric does
 * not have. It keeps the inserted rows in memory, one table for every volume and media type as
 * MediaStore's files table does, and answers for a row uri (query, getType from the row's
 * MIME_TYPE) so RingtoneManager and clients can read a row back. A selection may only be a
 * single "column=?" test, the form the app uses.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * No change notification is sent here or in update and delete, unlike MediaStore, which
     * notifies observers registered on the uri.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, ++lastId);
        rows.put(lastId, row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    /**
     * The sortOrder argument is ignored, so rows always come back in ascending id order, where
     * MediaStore sorts them by the order given.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        String[] columns = projection;
        if (columns == null) {
            Set<String> keys = new LinkedHashSet<>();
            for (ContentValues row : found)
                keys.addAll(row.keySet());
            columns = keys.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * A table uri gives null here, unlike MediaStore, which returns a directory MIME type for it.
     */
    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = isRow(uri) ? rows.get(ContentUris.parseId(uri)) : null;
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found)
            row.putAll(values);
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found)
            rows.remove(row.getAsLong(BaseColumns._ID));
        return found.size();
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    /** The rows a uri (a table, or one row by its id) and a "column=?" selection name. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        String column = null;
        if (selection != null) {
            if (!selection.matches("\\s*\\w+\\s*=\\s*\\?\\s*"))
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            column = selection.substring(0, selection.indexOf('=')).trim();
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            if (isRow(uri) && row.getAsLong(BaseColumns._ID) != ContentUris.parseId(uri))
                continue;
            if (column != null && !selectionArgs[0].equals(row.getAsString(column)))
                continue;
            found.add(row);
        }
        return found;
    }
}
