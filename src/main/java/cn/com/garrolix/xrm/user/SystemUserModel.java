/*
 * Keeps users who logged in on this device in an SQLite table, one row per user id. Every static
 * method gets the database through db(), which creates the table on demand. Reads go through
 * queryOne, which maps one row by column position into an instance. save upserts an instance.
 * resetPassword and logOffLastUser change only the last login user, the row with the highest
 * LoginTime. updateJPushRegistered matches rows by a normalised form of the id.
 */
package cn.com.garrolix.xrm.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;

import java.util.Date;

/**
 * 本机登录过的用户（表 SystemUser）：记住的密码、最后登录时间、是否已注销、极光别名是否已注册。
 * The last login user is the row with the latest login time.
 */
public class SystemUserModel {

    private static final String TABLE = "SystemUser";
    /**
     * The order here fixes the indexes 0 to 7 that queryOne reads, so the two must change
     * together.
     */
    private static final String COLUMNS = "SystemUserId, SystemUserCode, Password, RememberPassword, Avatar, LoginTime, LogOff, JPushRegistered";

    private String systemUserId;
    private String systemUserCode;
    private String password;
    private boolean rememberPassword;
    private String avatar;
    private Date loginTime;
    /**
     * Stored as given; logOffLastUser sets 1 and nothing here resets it to 0.
     */
    private int logOff;
    private boolean jPushRegistered;

    /**
     * Package-private and re-creating the table if needed on each call, so no setup order is
     * required; JPushRegistered defaults to 0 for rows inserted without it.
     */
    static SQLiteDatabase db() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (SystemUserId TEXT PRIMARY KEY, SystemUserCode TEXT, "
                + "Password TEXT, RememberPassword INTEGER, Avatar TEXT, LoginTime INTEGER, LogOff INTEGER, "
                + "JPushRegistered INTEGER DEFAULT 0)");
        return db;
    }

    /**
     * Inserts the user, or updates the stored row with the same id. The JPush flag of a stored user
     * is kept, since it belongs to the device and not to one login.
     */
    public static void save(SystemUserModel user) {
        // SystemUserId stays out of the values at first, so an update never rewrites the key.
        ContentValues values = new ContentValues();
        values.put("SystemUserCode", user.systemUserCode);
        values.put("Password", user.password);
        values.put("RememberPassword", user.rememberPassword ? 1 : 0);
        values.put("Avatar", user.avatar);
        // A null login time is stored as NULL; SQLite sorts NULL lowest, so such a row is the last
        // login user only when no other row has a time.
        values.put("LoginTime", user.loginTime != null ? user.loginTime.getTime() : null);
        values.put("LogOff", user.logOff);
        SQLiteDatabase db = db();
        // update returns the number of changed rows; 0 means no row had this id, so the id and the
        // JPush flag are added and the row is inserted.
        if (db.update(TABLE, values, "SystemUserId = ?", new String[]{user.systemUserId}) == 0) {
            values.put("SystemUserId", user.systemUserId);
            values.put("JPushRegistered", user.jPushRegistered ? 1 : 0);
            db.insert(TABLE, null, values);
        }
    }

    /** 最后一次登录的用户，没有则为 null */
    public static SystemUserModel getLastLoginSystemUser() {
        return queryOne("SELECT " + COLUMNS + " FROM " + TABLE + " ORDER BY LoginTime DESC LIMIT 1", new String[0]);
    }

    /**
     * Several rows can share a user code under different ids; the newest login among them is
     * returned, or null if none.
     */
    public static SystemUserModel loadFromDbByUserCode(String userCode) {
        return queryOne("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE SystemUserCode = ? ORDER BY LoginTime DESC LIMIT 1",
                new String[]{userCode});
    }

    /**
     * After a password change the remembered password of the last login user is no longer valid:
     * it is forgotten, so the next start asks for the new one.
     */
    public static void resetPassword() {
        SystemUserModel user = getLastLoginSystemUser();
        if (user == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // The stored password is cleared together with the remember flag, so no stale password
        // remains in the table.
        values.putNull("Password");
        values.put("RememberPassword", 0);
        db().update(TABLE, values, "SystemUserId = ?", new String[]{user.systemUserId});
    }

    /** 注销：最后登录的用户标记为已注销（不再自动登录） */
    public static void logOffLastUser() {
        // Does nothing on an empty table; otherwise only the most recent login's row gets LogOff
        // 1.
        SystemUserModel user = getLastLoginSystemUser();
        if (user == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("LogOff", 1);
        db().update(TABLE, values, "SystemUserId = ?", new String[]{user.systemUserId});
    }

    /**
     * Marks the user whose alias was set as registered. The alias is the user id without "-",
     * lower-cased (see MainActivity.registerNotificationUser).
     */
    public static void updateJPushRegistered(String alias) {
        if (TextUtils.isEmpty(alias)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("JPushRegistered", 1);
        // Both sides are compared in lower case with dashes removed: a stored id "Ab-Cd" becomes
        // "abcd" and matches the alias "ABCD". More than one row can match if ids differ only in
        // case or dashes.
        db().update(TABLE, values, "lower(replace(SystemUserId, '-', '')) = ?", new String[]{alias.toLowerCase()});
    }

    public static boolean isJPushRegistered(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        Cursor cursor = db().rawQuery("SELECT JPushRegistered FROM " + TABLE + " WHERE SystemUserId = ?", new String[]{userId});
        try {
            // Unknown ids read as false, and only a stored 1 counts as registered.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /** 删除本机所有用户 */
    static void deleteAll() {
        // Also removes every stored JPush flag, so a later save inserts the instance's in-memory
        // flag instead.
        db().delete(TABLE, null, null);
    }

    private static SystemUserModel queryOne(String sql, String[] args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            SystemUserModel user = new SystemUserModel();
            user.systemUserId = cursor.getString(0);
            user.systemUserCode = cursor.getString(1);
            user.password = cursor.getString(2);
            user.rememberPassword = cursor.getInt(3) == 1;
            user.avatar = cursor.getString(4);
            // isNull is checked first because getLong reads NULL as 0, which would turn into a
            // 1970 date instead of null.
            user.loginTime = cursor.isNull(5) ? null : new Date(cursor.getLong(5));
            user.logOff = cursor.getInt(6);
            // save writes 1 or 0 for booleans, so only 1 reads as true.
            user.jPushRegistered = cursor.getInt(7) == 1;
            return user;
        } finally {
            cursor.close();
        }
    }

    public String getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(String systemUserId) {
        this.systemUserId = systemUserId;
    }

    public String getSystemUserCode() {
        return systemUserCode;
    }

    public void setSystemUserCode(String systemUserCode) {
        this.systemUserCode = systemUserCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public int getLogOff() {
        return logOff;
    }

    public void setLogOff(int logOff) {
        this.logOff = logOff;
    }
}
