/*
 * Stand-in for ActiveAndroid (com.activeandroid, an ORM over SQLite): only initialize(Context) and
 * dispose() are called by the app. Here initialize opens (or creates) the app's SQLite database and
 * dispose closes it; the app's stores reach the open database through getDatabase() and keep their
 * own tables in it with plain parameterised SQL.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    /** Name used when the manifest has no AA_DB_NAME meta-data, as in the library. */
    private static final String DEFAULT_DB_NAME = "Application.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the manifest meta-data AA_DB_NAME (default "Application.db").
     * Calling it again for the same file keeps the open database; another file replaces it.
     */
    public static synchronized void initialize(Context context) {
        String name = DEFAULT_DB_NAME;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                name = info.metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default name
        }
        String path = context.getDatabasePath(name).getAbsolutePath();
        if (sDatabase != null && sDatabase.isOpen() && path.equals(sDatabase.getPath())) {
            return;
        }
        dispose();
        sDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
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
