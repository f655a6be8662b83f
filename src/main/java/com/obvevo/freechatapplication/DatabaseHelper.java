/*
 * Keeps the app's data in SQLite across three tables. config holds one row per key, so writing a
 * key replaces its old value. conversations holds one row per (talking_with, is_anon) pair because
 * of the UNIQUE constraint. addMessage inserts the message and then replaces that pair's row,
 * which moves the conversation to the top of getConversations. messages only grows here and is
 * read back in _id order. is_anon is stored as TEXT and matched against String.valueOf of an int,
 * so callers pass 1 or 0. Every query closes its cursor in a finally block.
 */
package com.obvevo.freechatapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store: config key/value pairs (tokens, profile), one conversation per person and
 * kind (is_anon 1 or 0), and the messages of each conversation.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "melonchat.db";
    /**
     * onUpgrade is empty, so raising this version would leave an existing database's tables
     * unchanged; onCreate runs only for a new file.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because key is the primary key, replace in updateConfig overwrites the old row for that
        // key.
        db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
        // A conversation is replaced on each message, so the newest has the highest _id too.
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, talking_with TEXT, is_anon TEXT,"
                + " is_seen TEXT, updated_at INTEGER, UNIQUE (talking_with, is_anon))");
        // to_server is 1 for a message this user sent and 0 for one received; created_at is in
        // milliseconds since the epoch.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, talking_with TEXT, is_anon TEXT,"
                + " from_user TEXT, message TEXT, to_server INTEGER, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getConfig(String key) {
        Cursor c = getReadableDatabase().query("config", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            // Returns null when the key has no row, and also when the stored value is null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void updateConfig(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // replace inserts, or deletes and reinserts, the row for this key. Writing "one" and then
        // "two" for "bio" reads back "two".
        getWritableDatabase().replace("config", null, values);
    }

    public void deleteConfig(String key) {
        // Deleting a key that is absent changes nothing.
        getWritableDatabase().delete("config", "key = ?", new String[]{key});
    }

    // Newest first.
    public List<Conversation> getConversations(int is_anon) {
        List<Conversation> list = new ArrayList<Conversation>();
        // Rows stamped in the same millisecond are ordered by _id, which a replace always makes
        // the highest. So if bob's row is written before cid's, cid comes first.
        Cursor c = getReadableDatabase().query("conversations", new String[]{"_id", "talking_with", "is_anon", "is_seen", "updated_at"},
                "is_anon = ?", new String[]{String.valueOf(is_anon)}, null, null, "updated_at DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                Conversation conv = new Conversation();
                // Every column is read as a string, including _id and updated_at.
                conv._id = c.getString(0);
                conv.talking_with = c.getString(1);
                conv.is_anon = c.getString(2);
                conv.is_seen = c.getString(3);
                conv.updated_at = c.getString(4);
                list.add(conv);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Stores a message and creates or replaces its conversation: seen when we sent it, unseen when
     * we received it.
     */
    public void addMessage(boolean to_server, int is_anon, String from, String talking_with, String text) {
        // The message and its conversation row share one timestamp.
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();

        ContentValues message = new ContentValues();
        message.put("talking_with", talking_with);
        message.put("is_anon", String.valueOf(is_anon));
        message.put("from_user", from);
        message.put("message", text);
        message.put("to_server", to_server ? 1 : 0);
        message.put("created_at", now);
        db.insert("messages", null, message);

        ContentValues conv = new ContentValues();
        conv.put("talking_with", talking_with);
        conv.put("is_anon", String.valueOf(is_anon));
        // Sending marks the conversation seen and receiving marks it unseen. A message received
        // from cid gives "0"; one sent to bob gives "1".
        conv.put("is_seen", to_server ? "1" : "0");
        conv.put("updated_at", now);
        // replace removes the old row for the same talking_with and is_anon and inserts a new one.
        // The row gets a new, higher _id, and is_seen reflects only the latest message.
        db.replace("conversations", null, conv);
    }

    // The messages with talking_with, oldest first, each as a "sender: text" line.
    public List<String> getMessages(String talking_with, int is_anon) {
        List<String> lines = new ArrayList<String>();
        Cursor c = getReadableDatabase().query("messages", new String[]{"from_user", "message"},
                "talking_with = ? AND is_anon = ?", new String[]{talking_with, String.valueOf(is_anon)}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                // For example, from_user "ann" with message "hi" becomes "ann: hi".
                lines.add(c.getString(0) + ": " + c.getString(1));
            }
        } finally {
            c.close();
        }
        return lines;
    }

    public void setConversationSeen(String talking_with, int is_anon) {
        ContentValues values = new ContentValues();
        values.put("is_seen", "1");
        // Changes nothing when the pair has no row. updated_at is left untouched, so the list
        // order does not change.
        getWritableDatabase().update("conversations", values, "talking_with = ? AND is_anon = ?",
                new String[]{talking_with, String.valueOf(is_anon)});
    }
}
