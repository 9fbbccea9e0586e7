/*
 * Keeps one manager per Context in a static map and lets it delete every row of the local Contact
 * table. Each database access first creates the table if it is missing, so clearing works even
 * before any contact was stored.
 */
package cn.com.garrolix.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;

import java.util.HashMap;

/**
 * 本地通讯录（表 Contact）。
 */
public class ContactManager {

    /**
     * Keyed by the Context itself, so the same Context always gets back the same manager.
     */
    private static final HashMap<Context, ContactManager> sContactManagers = new HashMap<>();
    private static final String TABLE = "Contact";

    private ContactManager() {
    }

    public static synchronized ContactManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sContactManagers.get(context) == null) {
            sContactManagers.put(context, new ContactManager());
        }
        return sContactManagers.get(context);
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // IF NOT EXISTS makes this statement do nothing after the first call, so callers need no
        // setup step before delete.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (ContactId TEXT PRIMARY KEY, Name TEXT, Mobile TEXT)");
        return db;
    }

    /** 删除本地通讯录 */
    public void clearLocalContacts() {
        db().delete(TABLE, null, null);
    }
}
