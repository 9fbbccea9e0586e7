/*
 * Keeps an enterprise code to server URL map in an SQLite table of ActiveAndroid's database. Every
 * access goes through db(), which creates the table if it is missing, so any method may be the
 * first one called. UpdateRentUrl upserts a row with a timestamp, getRentUrl looks up by code and
 * getRentCode goes the other way. Both lookups share one cursor helper.
 */
package cn.com.garrolix.xrm.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;

/**
 * 企业编码与其业务服务器地址的对应（表 RentUserInfo）。A null url means the last lookup of that
 * code failed.
 */
public class RentUserInfo {

    private static final String TABLE = "RentUserInfo";

    /**
     * Runs CREATE TABLE IF NOT EXISTS on each access; it has no effect once the table exists.
     */
    private static SQLiteDatabase db() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (RentCode TEXT PRIMARY KEY, RentUrl TEXT, UpdateTime INTEGER)");
        return db;
    }

    /** 保存企业编码对应的地址（null 清除） */
    public static void UpdateRentUrl(String rentCode, String rentUrl) {
        if (rentCode == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("RentCode", rentCode);
        values.put("RentUrl", rentUrl);
        values.put("UpdateTime", System.currentTimeMillis());
        // REPLACE deletes any row with the same RentCode and inserts the new one, so each code
        // keeps exactly one row.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 企业编码对应的地址，没有则为 null */
    public static String getRentUrl(String rentCode) {
        if (rentCode == null) {
            return null;
        }
        return queryString("SELECT RentUrl FROM " + TABLE + " WHERE RentCode = ?", rentCode);
    }

    /** 最近一次对应到该地址的企业编码，没有则为 null */
    public static String getRentCode(String rentUrl) {
        // Several codes may share one URL: the latest UpdateTime wins, and rowid breaks ties
        // between rows saved in the same millisecond.
        return queryString("SELECT RentCode FROM " + TABLE + " WHERE RentUrl = ? ORDER BY UpdateTime DESC, rowid DESC LIMIT 1", rentUrl);
    }

    private static String queryString(String sql, String arg) {
        Cursor cursor = db().rawQuery(sql, new String[]{arg});
        try {
            // Null comes back both when no row exists and when the stored URL is null, so a caller
            // cannot tell the two apart.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
