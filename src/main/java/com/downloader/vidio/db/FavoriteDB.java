/*
 * Keeps favorite items in a SQLite table named favorite, one row per add call, with fileid and
 * type together naming an item. Callers can use check to choose between add and update; both catch
 * SQLException and keep its message for getError. list returns every row newest first as maps of
 * column name to text, and delete removes rows by fileid alone.
 */
package com.downloader.vidio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteDB extends SQLiteOpenHelper {

    /**
     * Message of the last SQLException caught by add or update; a later success does not clear it,
     * so read it right after a false result.
     */
    private String errorMsg = "";

    private static final int VERSION = 1;

    public FavoriteDB(Context context) {
        // The file name is the application package name plus _favorite.db, so every Context of the
        // same app opens the same database.
        super(context, context.getApplicationContext().getPackageName() + "_favorite.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; AUTOINCREMENT ids start at 1 and grow
        // with each insert, which list uses for its order.
        String CREATE_TABLE = "CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fileid TEXT," +
                "type TEXT," +
                "name TEXT," +
                "thumb TEXT," +
                "info TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String DROP_TABLE = "DROP TABLE IF EXISTS favorite";
        // Runs when VERSION is higher than the stored version and removes the favorite table with
        // all its rows.
        db.execSQL(DROP_TABLE);
    }

    /**
     * Does not look for an existing row, so adding the same fileid and type twice stores two rows;
     * call check first to avoid that.
     */
    public boolean add(String fileid, String type, String name, String thumb, String info) {
        boolean result = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("fileid", fileid);
            values.put("type", type);
            values.put("name", name);
            values.put("thumb", thumb);
            values.put("info", info);

            db.insert("favorite", null, values);
            result = true;
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            result = false;
        }

        return result;
    }

    public String getError() {
        return errorMsg;
    }

    public boolean check(String fileid, String type) {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // LIMIT 1 stops at the first match; since ids start at 1, any matching row passes the
            // id test and makes the method return true.
            String selectQuery = "SELECT id FROM favorite WHERE fileid = ? AND type = ? LIMIT 1";
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(fileid), String.valueOf(type)});
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                if (id > 0) {
                    result = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean update(String fileid, String type, String name, String thumb, String info) {
        boolean result = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Changes every row with this fileid and type; execSQL reports no row count, so true
            // means only that the statement ran, even if no row matched.
            String query = "UPDATE favorite SET name = ?, thumb = ?, info = ? WHERE fileid = ? AND type = ?";
            db.execSQL(query, new Object[]{String.valueOf(name), String.valueOf(thumb), String.valueOf(info),
                    String.valueOf(fileid), String.valueOf(type)});
            result = true;
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            result = false;
        }

        return result;
    }

    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, "favorite");
    }

    public ArrayList<HashMap<String, String>> list() {
        // Newest rows come first because ids grow with each insert; an empty table gives an empty
        // list, not null, and id is not copied into the maps.
        String selectQuery = "SELECT * FROM favorite ORDER BY id DESC";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> favoriteListItems = new ArrayList<>();
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> favoriteListMap = new HashMap<>();
                    favoriteListMap.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
                    favoriteListMap.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    favoriteListMap.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    favoriteListMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                    favoriteListMap.put("info", cursor.getString(cursor.getColumnIndex("info")));

                    favoriteListItems.add(favoriteListMap);

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favoriteListItems;
    }

    public void delete(String fileid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM favorite WHERE fileid = ?";
        // Removes all rows with this fileid whatever their type; a SQLException here is not caught
        // and reaches the caller.
        db.execSQL(query, new Object[]{String.valueOf(fileid)});
    }
}
