/*
 * Keeps download records in an SQLite table named download, with one row per entry, looked up by
 * fileid. Each row holds URL, file name, thumbnail, path, dimensions, size, progress, state and a
 * message. Callers add a row first, then update size, progress, state and msg by fileid while the
 * download runs, and read them back with the matching getters. getDownloadList returns rows whose
 * state is FINISHED, newest first; onProgress returns the fileids of rows with any other non-null
 * state. Queries bind values as parameters and pass fileid through String.valueOf, so a null
 * fileid matches the literal text null.
 */
package com.downloader.vidio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadDB extends SQLiteOpenHelper {
    private final static int VERSION = 1;

    public DownloadDB(Context context) {
        // The file name comes from the package name, so com.example.app gives
        // com.example.app_download.db; SQLiteOpenHelper calls onUpgrade when VERSION rises above
        // the version stored in that file.
        super(context, context.getApplicationContext().getPackageName() + "_download.db", null,
                VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the only key; size has INTEGER affinity, while progress, state, width and height
        // are TEXT, so numeric progress is stored and returned as a string.
        db.execSQL("CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "videoid TEXT," +
                "fileid TEXT," +
                "url TEXT," +
                "filename TEXT," +
                "thumb TEXT," +
                "size INTEGER," +
                "filepath TEXT," +
                "width TEXT," +
                "height TEXT," +
                "progress TEXT," +
                "state TEXT," +
                "msg TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and creates it again, so a version bump starts from an empty table.
        db.execSQL("DROP TABLE IF EXISTS download");
        onCreate(db);
    }


    /**
     * size, progress, state and msg are left NULL here and filled later by the update methods;
     * until updateState runs, the row appears in neither getDownloadList nor onProgress.
     */
    public boolean add(String videoid, String fileid, String url, String filename, String thumb, String filepath, String width, String height) {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues content = new ContentValues();
            content.put("videoid", videoid);
            content.put("fileid", fileid);
            content.put("url", url);
            content.put("filename", filename);
            content.put("thumb", thumb);
            content.put("filepath", filepath);
            content.put("width", width);
            content.put("height", height);
            // insertOrThrow raises on failure; a constraint violation becomes false, while any
            // other SQLException reaches the caller.
            db.insertOrThrow("download", null, content);
            return true;
        } catch (SQLiteConstraintException e) {
            return false;
        }
    }

    public String getState(String fileid) {
        String check = null;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            final String query = "SELECT state FROM download WHERE fileid = ? LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileid)});

            // Only the first matching row is read; null comes back when no row matches or when its
            // state is still NULL.
            if (cursor != null && cursor.moveToFirst()) {
                check = cursor.getString(cursor.getColumnIndex("state"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return check;
    }

    public Long getSize(String fileid) {
        // Stays null only when no row matches fileid.
        Long check = null;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            final String query = "SELECT size FROM download WHERE fileid = ? LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileid)});

            if (cursor != null && cursor.moveToFirst()) {
                check = cursor.getLong(cursor.getColumnIndex("size"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return check;
    }

    public void updateSize(String fileid, String size) {
        SQLiteDatabase db = getWritableDatabase();
        String UPDATE_SIZE = "UPDATE download SET size = ? WHERE fileid = ?";
        // The size arrives as text, but the column's INTEGER affinity makes SQLite store numeric
        // text such as "2048" as the integer 2048, which getSize reads back with getLong.
        db.execSQL(UPDATE_SIZE, new Object[]{String.valueOf(size), String.valueOf(fileid)});
    }


    public boolean check(String fileid) {
        boolean check = false;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            int i = 0;
            final String query = "SELECT id FROM download WHERE fileid = ? LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileid)});

            if (cursor != null && cursor.moveToFirst()) {
                i = cursor.getInt(0);
            }

            // AUTOINCREMENT ids start at 1, so any matching row gives true, while no row leaves i
            // at 0 and gives false.
            if (i > 0) {
                check = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return check;
    }

    public void updateProgress(String fileid, String progress) {
        final SQLiteDatabase db = getWritableDatabase();
        final String UPDATE_PROGRESS = "UPDATE download SET progress = ? WHERE fileid = ?";
        // Every row sharing this fileid is updated; progress is kept as text, so getProgress
        // returns exactly the string written here.
        db.execSQL(UPDATE_PROGRESS, new Object[]{String.valueOf(progress), String.valueOf(fileid)});
    }

    public String getProgress(String fileid) {
        String check = null;
        final String query = "SELECT progress FROM download WHERE fileid = ? LIMIT 1";
        Cursor cursor = null;

        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileid)});

            if (cursor != null && cursor.moveToFirst()) {
                check = cursor.getString(cursor.getColumnIndex("progress"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return check;
    }

    public void updateMsg(String fileid, String msg) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            final String UPDATE_MSG = "UPDATE download SET msg = ? WHERE fileid = ?";
            db.execSQL(UPDATE_MSG, new Object[]{String.valueOf(msg), String.valueOf(fileid)});
        } catch (SQLException e) {

        }
    }

    /**
     * The arguments come in the order state, then fileid, the reverse of the other update methods.
     */
    public void updateState(String state, String fileid) {
        final SQLiteDatabase db = getWritableDatabase();
        final String UPDATE_STATE = "UPDATE download SET state = ? WHERE fileid = ?";
        db.execSQL(UPDATE_STATE, new Object[]{String.valueOf(state), String.valueOf(fileid)});
    }

    public HashMap<String, String> getDataDownload(String fileid) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        // Created before the query, so a missing row yields an empty map and not null; a caller
        // can tell a missing row by the absence of the id key.
        final HashMap<String, String> downloadMap = new HashMap<>();
        try {

            final String query = "SELECT * FROM download WHERE fileid= ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is copied; the map carries id, progress and state but not
                // fileid, which the caller already passed in.
                downloadMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                downloadMap.put("videoid", cursor.getString(cursor.getColumnIndex("videoid")));
                downloadMap.put("url", cursor.getString(cursor.getColumnIndex("url")));
                downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                downloadMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                downloadMap.put("filepath", cursor.getString(cursor.getColumnIndex("filepath")));
                downloadMap.put("width", cursor.getString(cursor.getColumnIndex("width")));
                downloadMap.put("height", cursor.getString(cursor.getColumnIndex("height")));
                downloadMap.put("progress", cursor.getString(cursor.getColumnIndex("progress")));
                downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                downloadMap.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadMap;
    }

    public String getMsg(String fileid) {
        String check = null;
        final String query = "SELECT msg FROM download WHERE fileid = ? LIMIT 1";
        Cursor cursor = null;

        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileid)});

            if (cursor != null && cursor.moveToFirst()) {
                check = cursor.getString(cursor.getColumnIndex("msg"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return check;
    }

    public void removeDownload(String fileid) {
        final SQLiteDatabase db = getWritableDatabase();
        final String query = "DELETE FROM download WHERE fileid = ?";
        // Deletes every row with this fileid, not just the first one that the LIMIT 1 lookups
        // read.
        db.execSQL(query, new Object[]{String.valueOf(fileid)});
    }

    public ArrayList<HashMap<String, String>> getDownloadList() {
        // Only finished rows, newest insert first; each map carries fileid and msg but not id,
        // progress or state.
        final String query = "SELECT * FROM download WHERE state = 'FINISHED' ORDER BY id DESC";
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        final ArrayList<HashMap<String, String>> downloadItems = new ArrayList<>();
        try {
            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Starting at moveToFirst and stepping until isAfterLast visits each row once; an
                // empty result skips the loop and returns an empty list.
                while (cursor.isAfterLast() == false) {
                    final HashMap<String, String> downloadMap = new HashMap<>();
                    downloadMap.put("videoid", cursor.getString(cursor
                            .getColumnIndex("videoid")));
                    downloadMap.put("fileid", cursor.getString(cursor
                            .getColumnIndex("fileid")));
                    downloadMap.put("url", cursor.getString(cursor
                            .getColumnIndex("url")));
                    downloadMap.put("filename", cursor.getString(cursor
                            .getColumnIndex("filename")));
                    downloadMap.put("thumb", cursor.getString(cursor
                            .getColumnIndex("thumb")));
                    downloadMap.put("size", cursor.getString(cursor
                            .getColumnIndex("size")));
                    downloadMap.put("filepath", cursor.getString(cursor
                            .getColumnIndex("filepath")));
                    downloadMap.put("width", cursor.getString(cursor
                            .getColumnIndex("width")));
                    downloadMap.put("height", cursor.getString(cursor
                            .getColumnIndex("height")));
                    downloadMap.put("msg", cursor.getString(cursor
                            .getColumnIndex("msg")));
                    downloadItems.add(downloadMap);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadItems;
    }

    public int getCount() {
        final SQLiteDatabase db = getReadableDatabase();
        int numRows = 0;
        try {
            // Counts every row whatever its state; an SQLException is swallowed and reported as 0.
            numRows = (int) DatabaseUtils.queryNumEntries(db, "download");
        } catch (SQLException e) {

        }
        return numRows;
    }

    public ArrayList<String> onProgress() {
        Cursor cursor = null;
        // In SQL a NULL state never satisfies !=, so rows added but never given a state are left
        // out along with finished ones.
        final String query = "SELECT fileid FROM download WHERE state != 'FINISHED'";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> listprogress = new ArrayList<>();
        try {
            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    final String fileid = cursor.getString(cursor.getColumnIndex("fileid"));
                    listprogress.add(fileid);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listprogress;
    }
}
