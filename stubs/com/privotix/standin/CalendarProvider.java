/*
 * Keeps the four calendar tables in a local SQLite file. Each URI path maps to an even matcher
 * code for the whole table and the next odd code for one row by id, so code / 2 picks the table.
 * On an odd code, query and update replace the caller's selection with the id from the last path
 * segment.
 */
package com.privotix.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for Android's calendar provider (authority "com.android.calendar"), which belongs to
 * the device and which Robolectric lacks. It keeps the calendars, events, reminders and extended
 * properties tables in SQLite, with the column names of CalendarContract; the run registers it.
 */
public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private static final String[] TABLES = {"Calendars", "Events", "Reminders", "ExtendedProperties"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"calendars", "events", "reminders", "extendedproperties"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(AUTHORITY, paths[i], i * 2);
            MATCHER.addURI(AUTHORITY, paths[i] + "/#", i * 2 + 1);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " account_name TEXT, account_type TEXT, calendar_displayName TEXT, visible INTEGER,"
                        + " calendar_color INTEGER, calendar_access_level INTEGER, sync_events INTEGER,"
                        + " calendar_timezone TEXT, ownerAccount TEXT, canOrganizerRespond INTEGER, isPrimary INTEGER)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, hasAlarm INTEGER,"
                        + " eventTimezone TEXT, allDay INTEGER)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
                db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER, name TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        if (code % 2 == 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mHelper.getReadableDatabase().query(TABLES[code / 2], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        long id = mHelper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (code % 2 == 1) {
            String[] id = {uri.getLastPathSegment()};
            if (code / 2 == 1) { // an event takes its reminders and properties with it
                db.delete("Reminders", "event_id = ?", id);
                db.delete("ExtendedProperties", "event_id = ?", id);
            }
            return db.delete(TABLES[code / 2], "_id = ?", id);
        }
        return db.delete(TABLES[code / 2], selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code % 2 == 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mHelper.getWritableDatabase().update(TABLES[code / 2], values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        return (code % 2 == 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + TABLES[code / 2].toLowerCase();
    }
}
