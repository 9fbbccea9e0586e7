/*
 * Stand-in for ActiveAndroid (com.activeandroid, an ORM over SQLite): only initialize(Context) and
 * dispose() are called by the app. Here initialize opens (or creates) the app's SQLite database and
 * dispose closes it; the app's stores reach the open database through getDatabase() and keep their
 * own tables in it with plain parameterised SQL.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    /** The app's database file. */
    private static final String DB_NAME = "xrm.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the app's database. Calling it again for the same file keeps the open database; another
     * file (another app data folder) replaces it.
     */
    public static synchronized void initialize(Context context) {
        String path = context.getDatabasePath(DB_NAME).getAbsolutePath();
        if (sDatabase != null && sDatabase.isOpen() && path.equals(sDatabase.getPath())) {
            return;
        }
        dispose();
        sDatabase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    public static synchronized void dispose() {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
    }

    /** The open database; throws if initialize(Context) has not run (or dispose() closed it). */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return sDatabase;
    }
}
