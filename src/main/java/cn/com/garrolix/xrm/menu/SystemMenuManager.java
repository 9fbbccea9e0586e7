/*
 * Keeps the installed sub-apps in a SQLite table inside ActiveAndroid's database and builds the
 * local page URL for each. Reading the menus first re-reads the saved sub-app list; when that list
 * parses, it replaces the whole table in the list's order, so the table mirrors the last update.
 * Every database access goes through db(), which creates the table if it is missing. Clearing
 * removes both the rows and the saved list.
 */
package cn.com.garrolix.xrm.menu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.com.garrolix.xrm.model.ZipEntity;
import cn.com.garrolix.xrm.version.VersionUtils;

import com.activeandroid.ActiveAndroid;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本地菜单（表 SystemMenu）：上一次H5更新下载的子应用。VersionManager records those sub-apps in
 * files/sub_app_version.json and unzips each one into files/subapp/&lt;AppKey&gt;/.
 */
public class SystemMenuManager {

    /**
     * One manager per Context, created on first request; a null Context yields null.
     */
    private static final HashMap<Context, SystemMenuManager> sMenuManagers = new HashMap<>();
    private static final String TABLE = "SystemMenu";
    /**
     * Name of the saved sub-app list, read and written through VersionUtils in the app's files
     * directory.
     */
    private static final String SUB_APP_JSON = "sub_app_version";

    private final Context mContext;

    private SystemMenuManager(Context context) {
        mContext = context;
    }

    public static synchronized SystemMenuManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sMenuManagers.get(context) == null) {
            sMenuManagers.put(context, new SystemMenuManager(context));
        }
        return sMenuManagers.get(context);
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // Runs on every access, so no call depends on the table having been created earlier.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (AppKey TEXT PRIMARY KEY, Name TEXT, Version TEXT, "
                + "PageName TEXT, Query TEXT, Sort INTEGER)");
        return db;
    }

    /**
     * The menus: the table is first brought up to date with the sub-apps of the last H5 update
     * (when that list exists), then read in the server's order.
     */
    public List<ZipEntity> getLocalMenus() {
        String json = VersionUtils.readJson(SUB_APP_JSON, mContext.getFilesDir().getAbsolutePath());
        // When the list is missing or not good JSON, the table is left as it is and its old rows
        // are returned. When the list is valid, the table is rewritten on every call.
        if (VersionUtils.isGoodJson(json)) {
            List<ZipEntity> subApps = new Gson().fromJson(json, new TypeToken<ArrayList<ZipEntity>>() {
            }.getType());
            saveMenus(subApps);
        }
        List<ZipEntity> menus = new ArrayList<>();
        // Sort holds each entry's position in the saved list, so the rows come back in the
        // server's order.
        Cursor cursor = db().rawQuery("SELECT AppKey, Name, Version, PageName, Query FROM " + TABLE + " ORDER BY Sort", new String[0]);
        try {
            while (cursor.moveToNext()) {
                ZipEntity entity = new ZipEntity();
                entity.AppKey = cursor.getString(0);
                entity.name = cursor.getString(1);
                entity.Version = cursor.getString(2);
                entity.pageName = cursor.getString(3);
                entity.query = cursor.getString(4);
                menus.add(entity);
            }
        } finally {
            cursor.close();
        }
        return menus;
    }

    private void saveMenus(List<ZipEntity> subApps) {
        SQLiteDatabase db = db();
        // The delete and the inserts share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            int sort = 0;
            if (subApps != null) {
                for (ZipEntity entity : subApps) {
                    // Null entries and entries without an AppKey are skipped and use no sort
                    // number.
                    if (entity == null || TextUtils.isEmpty(entity.AppKey)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("AppKey", entity.AppKey);
                    values.put("Name", entity.name);
                    values.put("Version", entity.Version);
                    values.put("PageName", entity.pageName);
                    values.put("Query", entity.query);
                    values.put("Sort", sort++);
                    // A repeated AppKey replaces the earlier row. Example: A, null, B, A gives A=0
                    // and B=1, then A is replaced with Sort 2, so the menu reads B, A.
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 子应用页面地址：files/subapp/&lt;AppKey&gt;/&lt;pageName，默认 index.html&gt;[?query] */
    public String getMenuUrl(ZipEntity menu) {
        String page = TextUtils.isEmpty(menu.pageName) ? "index.html" : menu.pageName;
        File file = new File(mContext.getFilesDir().getAbsolutePath() + "/subapp/" + menu.AppKey, page);
        return "file://" + file.getAbsolutePath() + (TextUtils.isEmpty(menu.query) ? "" : "?" + menu.query);
    }

    /** 删除本地菜单，连同记录的子应用列表（新服务器的子应用要重新下载） */
    public void clearLocalMenus() {
        // Both must go, because getLocalMenus rebuilds the table from the saved list whenever that
        // list parses.
        db().delete(TABLE, null, null);
        VersionUtils.saveJson(null, SUB_APP_JSON, mContext.getFilesDir().getAbsolutePath());
    }
}
