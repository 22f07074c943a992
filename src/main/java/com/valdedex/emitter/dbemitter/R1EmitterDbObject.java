/*
 * Maps rows of the events table to plain objects and back. A caller gets an EmitterDBHelper, then
 * either loads rows with query or works with one object through save and delete. query runs a
 * SELECT capped at 50 rows and fills one object per row through fromCursor. The parameters map is
 * stored as a Java-serialized blob, written by serializeMap and read by deserializeMap. The id
 * field ties an object to its row, and -1 means it is not stored yet.
 */
package com.valdedex.emitter.dbemitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Event data object
 */
public class R1EmitterDbObject {

    /**
     * Must match the table name created in EmitterDBHelper.onCreate.
     */
    private static final String TABLE_NAME = "events";

    private static final String ID = "_id";

    private static final String TRANSACTION_ID = "transaction_id";

    private static final String EVENT_NAME = "event_name";

    private static final String TIMESTAMP = "timestamp";

    private static final String PARAMETERS = "parameters";

    private static final String LONGITUDE = "lon";

    private static final String LATITUDE = "lan";

    private static final String TRIES = "tries";

    private static final String IS_SENT = "is_sent";

    /**
     * Appended to every query, so one call returns at most 50 rows.
     */
    private static final int LIMIT = 50;

    /**
     * While this is -1, save inserts and stores the new row id here; any other value makes save
     * update and lets delete act.
     */
    public long id = -1;

    public String eventName;

    public long latitude = -1;

    public long longitude = -1;

    public long timestamp;

    public int tries;

    public boolean isSent;

    public byte[] transactionId;

    public HashMap<String, Object> parameters;

    /**
     * Gets R1EmitterDbObject using cursor object
     *
     * @param cursor Cursor object retrieved from db
     * @param object R1EmitterDbObject can be null
     */
    public static R1EmitterDbObject fromCursor(Cursor cursor, R1EmitterDbObject object) {
        // A null cursor returns the given object, possibly null, untouched.
        if (cursor != null) {
            // A caller can pass an existing object to refill it instead of allocating a new one.
            if (object == null) {
                object = new R1EmitterDbObject();
            }

            // Reads the cursor's current row, so the caller must already have moved onto a row;
            // query's SELECT * supplies every column named here.
            object.id = cursor.getLong(cursor.getColumnIndex(ID));
            object.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
            object.eventName = cursor.getString(cursor.getColumnIndex(EVENT_NAME));
            // A NULL blob, which save writes for a null map, comes back as a null map.
            object.parameters = deserializeMap(cursor.getBlob(cursor.getColumnIndex(PARAMETERS)));
            object.transactionId = cursor.getBlob(cursor.getColumnIndex(TRANSACTION_ID));
            object.latitude = cursor.getLong(cursor.getColumnIndex(LATITUDE));
            object.longitude = cursor.getLong(cursor.getColumnIndex(LONGITUDE));
            object.tries = cursor.getInt(cursor.getColumnIndex(TRIES));
            // Only 1 counts as sent, which is what save writes for true.
            object.isSent = (cursor.getInt(cursor.getColumnIndex(IS_SENT)) == 1);
        }

        return object;
    }

    /**
     * Deserialize map from bytes array
     *
     * @param arr serialized map bytes
     * @return the map, null for null input, an empty map if reading fails
     */
    public static HashMap<String, Object> deserializeMap(byte[] arr) {
        if (arr == null) {
            return null;
        }

        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;

        try {
            bis = new ByteArrayInputStream(arr);
            ois = new ObjectInputStream(bis);
            Object obj = ois.readObject();
            // Any other object type falls through to the empty-map return, the same as a read
            // error.
            if (obj instanceof HashMap) {
                return (HashMap<String, Object>) obj;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new HashMap<String, Object>();
    }

    /**
     * Serialize map to byte array
     *
     * @param map a HashMap object
     * @return a byte array
     */
    public static byte[] serializeMap(HashMap<String, Object> map) {
        if (map != null) {
            ByteArrayOutputStream bos = null;
            ObjectOutputStream oos = null;

            try {
                bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(map);
                // Flushing pushes the object stream's buffered bytes into bos before they are
                // copied out.
                oos.flush();
                return bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached for a null map or a write error; save then stores NULL in the parameters column.
        return null;
    }

    /**
     * Gets query array of R1EmitterDbObject
     *
     * @param where Select option
     * @param args  Select args
     */
    public static R1EmitterDbObject[] query(EmitterDBHelper helper, String where, String[] args) {
        // A null helper gives an empty array, but a failed query gives null, so callers must
        // handle both.
        if (helper == null) {
            return new R1EmitterDbObject[0];
        }

        StringBuilder builder = new StringBuilder("SELECT * FROM ");
        builder.append(TABLE_NAME);

        // The fragment is appended as-is and its ? placeholders are bound from args in order; a
        // null where selects any rows up to the limit.
        if (where != null) {
            builder.append(" WHERE ");
            builder.append(where);
        }

        builder.append(" LIMIT ").append(LIMIT);
        try {
            // Opening the database here creates the file and runs EmitterDBHelper.onCreate on
            // first use.
            SQLiteDatabase db = helper.getWritableDatabase();
            // The factory makes the database return an R1EmitterDbCursor, which is what lets this
            // cast succeed.
            R1EmitterDbCursor r1EmitterDbCursor = (R1EmitterDbCursor) db.rawQueryWithFactory(new R1EmitterDbCursor.R1EmitterDbCursorFactory(), builder.toString(), args, null);

            if (r1EmitterDbCursor != null) {
                // One slot per result row; a new cursor sits before the first row, so the loop
                // fills every slot.
                R1EmitterDbObject[] objectsArr = new R1EmitterDbObject[r1EmitterDbCursor.getCount()];
                int i = 0;
                while (r1EmitterDbCursor.moveToNext()) {
                    objectsArr[i] = fromCursor(r1EmitterDbCursor, null);
                    i++;
                }

                r1EmitterDbCursor.close();
                return objectsArr;
            }
        } catch (Exception e) {
            // Any exception, including an SQL error in the where fragment, yields null instead of
            // propagating.
            return null;
        }

        return null;
    }

    /**
     * Insert or update current object in database
     *
     * @return int Constant indicates success/failure
     */
    public synchronized int save(EmitterDBHelper helper) {
        // Synchronized on this instance only, so two different objects can still write at the same
        // time.
        if (helper != null) {

            ContentValues values = new ContentValues();
            values.put(EVENT_NAME, this.eventName);
            values.put(TRANSACTION_ID, this.transactionId);
            values.put(PARAMETERS, serializeMap(this.parameters));
            values.put(LATITUDE, this.latitude);
            values.put(LONGITUDE, this.longitude);
            values.put(TIMESTAMP, this.timestamp);
            values.put(TRIES, this.tries);
            // ContentValues stores the boolean as 1 or 0, matching the == 1 test in fromCursor.
            values.put(IS_SENT, this.isSent);

            // insert returns the new row id, or -1 on failure; in that case id stays -1, so the
            // next save tries an insert again.
            if (this.id == -1) {
                this.id = helper.getWritableDatabase().insert(TABLE_NAME, null, values);

                if (this.id != -1) {
                    return 1;
                }
            } else {
                // update returns the number of rows changed, which is 0 if the row no longer
                // exists.
                values.put(ID, this.id);
                return helper.getWritableDatabase().update(TABLE_NAME, values, ID + "=?",
                                                           new String[]{String.valueOf(this.id)});
            }
        }

        return 0;
    }

    /**
     * Delete current object from database
     *
     * @return int Constant indicates success/failure
     */
    public synchronized int delete(EmitterDBHelper helper) {
        // Returns the count of rows removed; id is left unchanged afterwards.
        if (helper != null && id != -1) {
            return helper.getWritableDatabase().delete(TABLE_NAME, ID + "=?", new String[]{String
                    .valueOf(this.id)});
        }

        return 0;
    }

    /**
     * Adds nothing to SQLiteCursor; it gives query a concrete cursor type to cast to.
     */
    public static class R1EmitterDbCursor extends SQLiteCursor {

        public R1EmitterDbCursor(SQLiteDatabase db,
                                 SQLiteCursorDriver editDriver, String editTable,
                                 SQLiteQuery query) {
            super(db, editDriver, editTable, query);
        }

        /**
         * Passed to rawQueryWithFactory so that the cursor built for that query is an
         * R1EmitterDbCursor.
         */
        public static class R1EmitterDbCursorFactory implements SQLiteDatabase.CursorFactory {
            public Cursor newCursor(SQLiteDatabase db,
                                    SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                return new R1EmitterDbCursor(db, masterQuery, editTable, query);
            }
        }
    }
}
