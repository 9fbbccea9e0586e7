/*
 * Stores received push messages in a SQLite table inside ActiveAndroid's database and reads them
 * back newest first. Every method goes through db(), which creates the table if it is missing, so
 * saving, reading and clearing can come in any order. getInstance returns one manager per Context,
 * although a manager keeps no state of its own.
 */
package cn.com.garrolix.xrm.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 本地推送消息（表 Message），新的在前。
 */
public class MessageManager {

    /**
     * Keyed by Context; a null Context gets null instead of a manager.
     */
    private static final HashMap<Context, MessageManager> sMessageManagers = new HashMap<>();
    private static final String TABLE = "Message";

    private MessageManager() {
    }

    public static synchronized MessageManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sMessageManagers.get(context) == null) {
            sMessageManagers.put(context, new MessageManager());
        }
        return sMessageManagers.get(context);
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // Runs on every call, so no caller has to create the table first.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, MessageId TEXT, "
                + "Title TEXT, Content TEXT, Extra TEXT, ReceivedTime INTEGER)");
        return db;
    }

    /** 保存一条收到的推送消息 */
    public void saveMessage(String messageId, String title, String content, String extra) {
        ContentValues values = new ContentValues();
        values.put("MessageId", messageId);
        values.put("Title", title);
        values.put("Content", content);
        values.put("Extra", extra);
        // The time is stamped when the message is saved, not taken from the message, in
        // milliseconds since the epoch.
        values.put("ReceivedTime", System.currentTimeMillis());
        db().insert(TABLE, null, values);
    }

    /** 本地消息，最新的在前 */
    public List<MessageModel> getLocalMessages() {
        List<MessageModel> messages = new ArrayList<>();
        Cursor cursor = db().rawQuery("SELECT MessageId, Title, Content, Extra, ReceivedTime FROM " + TABLE
                + " ORDER BY ReceivedTime DESC, Id DESC", new String[0]);
        try {
            while (cursor.moveToNext()) {
                MessageModel message = new MessageModel();
                message.messageId = cursor.getString(0);
                message.title = cursor.getString(1);
                message.content = cursor.getString(2);
                message.extra = cursor.getString(3);
                // The stored milliseconds become a Date for the list's time column.
                message.receivedTime = new Date(cursor.getLong(4));
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /** 删除本地消息 */
    public void clearLocalMessages() {
        // Removes every row. With AUTOINCREMENT, SQLite does not reuse the old ids, so the Id
        // tie-break still puts newer inserts first.
        db().delete(TABLE, null, null);
    }

    /** 一条推送消息 */
    public static class MessageModel {
        public String messageId;
        public String title;
        public String content;
        public String extra;
        public Date receivedTime;
    }
}
