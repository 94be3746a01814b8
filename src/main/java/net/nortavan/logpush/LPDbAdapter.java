/*
 * Keeps tag changes in one SQLite table as rows of name, type and value, so they outlive the
 * process until they are sent. Each change is appended as one row through add. A sender first
 * reads the highest id, fetches every row up to it in id order, and after sending deletes only
 * rows up to that same id, so changes queued in between stay for the next send.
 */
package net.nortavan.logpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of tag changes that wait to be sent, in SQLite.
 */
final class LPDbAdapter {
    /**
     * AUTOINCREMENT ids start at 1, so 0 never names a real row and can mark an empty queue.
     */
    static final long NO_TAG_ID = 0;

    static final String TYPE_STRING = "string";
    static final String TYPE_DATETIME = "datetime";
    /**
     * A delete is stored with a null value, which the nullable value column allows.
     */
    static final String TYPE_DELETE = "delete";

    private static final String DATABASE = "logpush.db";
    private static final int VERSION = 1;
    private static final String TABLE = "tag_changes";
    private static final String ID = "_id";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String VALUE = "value";

    private final SQLiteOpenHelper helper;

    LPDbAdapter(Context context) {
        this.helper = new SQLiteOpenHelper(context, DATABASE, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising even after rows are deleted, which the id cutoff
                // in getTags and deleteTags depends on.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + NAME + " TEXT NOT NULL, " + TYPE + " TEXT NOT NULL, " + VALUE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    void addTag(String name, String value) {
        add(name, TYPE_STRING, value);
    }

    /**
     * Queues the date in ISO 8601, UTC.
     */
    void addTag(String name, Date value) {
        // SimpleDateFormat holds mutable state, so a fresh one per call keeps concurrent callers
        // apart; Locale.US keeps the digits independent of the device locale, and the literal Z is
        // correct only because the zone is set to UTC, e.g. new Date(0) gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        add(name, TYPE_DATETIME, format.format(value));
    }

    void addDeleteTag(String name) {
        add(name, TYPE_DELETE, null);
    }

    private void add(String name, String type, String value) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(TYPE, type);
        values.put(VALUE, value);
        // insertOrThrow throws SQLException on failure rather than returning -1, so a lost change
        // reaches the caller as an exception.
        helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /**
     * @return the id of the newest queued change, or {@link #NO_TAG_ID} when the queue is empty.
     */
    long getLastTagId() {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT MAX(" + ID + ") FROM " + TABLE, null);
        try {
            // MAX over an empty table still yields one row holding NULL, so the isNull check is
            // what maps an empty queue to NO_TAG_ID.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : NO_TAG_ID;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the queued changes up to lastTagId in order, each with its name, type and value.
     */
    JSONArray getTags(long lastTagId) throws JSONException {
        JSONArray tags = new JSONArray();
        // Ordering by id replays changes in the order they were made, and the <= cutoff leaves out
        // rows added after lastTagId was read.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {NAME, TYPE, VALUE},
                ID + " <= ?", new String[] {String.valueOf(lastTagId)}, null, null, ID);
        try {
            while (cursor.moveToNext()) {
                // JSONObject.put with a null value removes the key, so a delete row carries no
                // value field, as in {"name":"old","type":"delete"}.
                tags.put(new JSONObject()
                        .put(NAME, cursor.getString(0))
                        .put(TYPE, cursor.getString(1))
                        .put(VALUE, cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return tags;
    }

    void deleteTags(long lastTagId) {
        helper.getWritableDatabase().delete(TABLE, ID + " <= ?", new String[] {String.valueOf(lastTagId)});
    }
}
