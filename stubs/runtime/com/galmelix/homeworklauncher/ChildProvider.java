package com.galmelix.homeworklauncher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the launcher's child provider (authority
 * com.galmelix.homeworklauncher.childprovider), which this app only reads: rows are held in memory
 * for each path (child, child/currentItem, deviceInfo), filled by insert and answered by query with
 * the columns that were inserted. A run registers it as the installed launcher would be.
 */
public class ChildProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galmelix.homeworklauncher.childprovider";

    private final Map<String, List<ContentValues>> mRows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = mRows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
        rows.add(new ContentValues(values));
        return uri.buildUpon().appendPath(String.valueOf(rows.size())).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = mRows.getOrDefault(uri.getPath(), new ArrayList<>());
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        for (ContentValues row : rows) {
            columns.addAll(row.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                builder.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
