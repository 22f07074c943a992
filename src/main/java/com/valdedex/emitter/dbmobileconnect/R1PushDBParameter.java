/*
 * Maps rows of the parameters table to objects holding a name, a value and a changed flag, and
 * writes them back. query appends a caller's WHERE fragment and arguments to a SELECT and fills an
 * object from the first row through fromCursor; it returns null for a null helper, no rows or any
 * exception. save inserts while rowId is -1 and keeps the new id, otherwise updates by id. A save
 * of a changed parameter then notifies the static listener list, but only after enableNotify.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public class R1PushDBParameter {

    public interface OnChangeListener{
        void onChange(long rowId, String name, String value);
    }

    /**
     * Null until the first addOnChangeListener; save checks for null before notifying.
     */
    private static List<OnChangeListener> listeners;
    /**
     * Starts false, so no listener is called until enableNotify runs.
     */
    private static boolean listenersEnabled;

    public final static String TABLE_NAME = "parameters";

    public final static String COLUMN_ROW_ID = "_id";
    public final static String COLUMN_NAME = "parameter_name";
    public final static String COLUMN_VALUE = "parameter_value";
    public final static String COLUMN_IS_CHANGED = "is_cahaged";

    /**
     * -1 marks an object not yet stored; save chooses insert or update on this value.
     */
    public long rowId = -1;
    private String name;
    private String value;
    private boolean changed;

    /**
     * Reads the row the cursor is already positioned on; the caller must move it first. A null
     * cursor returns obj unchanged. save writes the boolean flag as 1 or 0, so only 1 reads back
     * as true.
     */
    public static R1PushDBParameter fromCursor(Cursor cursor, R1PushDBParameter obj){
        if (null == cursor) return obj;
        if (null == obj) obj = new R1PushDBParameter();
        obj.rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_ROW_ID));
        obj.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        obj.value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
        obj.changed = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_CHANGED)) == 1;
        return obj;
    }

    /**
     * where is pasted in as raw SQL, with values bound from args; for example, "parameter_name=?"
     * with {"location"} gives SELECT * FROM parameters WHERE parameter_name=?. A limit of 0 or
     * less adds no LIMIT.
     */
    public static R1PushDBParameter query(R1PushDBHelper db, String where, String[] args, int limit){
        if (null == db) return null;
        R1PushDBParameter result = null;
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
        if (null != where) query.append(" WHERE ").append(where);
        if (limit > 0) query.append(" LIMIT ").append(limit);
        SQLiteDatabase dbInstance;
        MobileConnectDbCursor cursor = null;
        try {
            dbInstance = db.getWritableDatabase();
            // The cast holds because the factory passed here always builds a
            // MobileConnectDbCursor.
            cursor = (MobileConnectDbCursor) dbInstance.rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory()
                    , query.toString(), args, null);
            // Returning here still runs the finally block, which closes the cursor.
            if (null == cursor || cursor.getCount() <= 0) return null;
            result = new R1PushDBParameter();
            // Only the first row is read; any further matches are ignored.
            if (cursor.moveToNext()) fromCursor(cursor, result);
        } catch (Exception e) {
            // Any failure, such as a missing column, looks the same to callers as no match.
            result = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public static void disableNotify(){
        listenersEnabled = false;
    }

    public static void addOnChangeListener(OnChangeListener listener){
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public static void enableNotify(){
        listenersEnabled = true;
    }

    public synchronized int save(R1PushDBHelper db){
        int result = 0;
        if (null != db) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, name);
            values.put(COLUMN_VALUE, value);
            values.put(COLUMN_IS_CHANGED, changed);
            if (rowId == -1){
                SQLiteDatabase dbInstance = db.getWritableDatabase();
                if (null != dbInstance) {
                    // insert returns -1 on failure, which leaves rowId at -1 so the next save
                    // tries an insert again.
                    rowId = dbInstance.insert(TABLE_NAME, null, values);
                    if (rowId != -1) result = 1;
                }
            } else {
                SQLiteDatabase dbInstance = db.getWritableDatabase();
                if (null != dbInstance)
                    result = dbInstance.update(TABLE_NAME, values, COLUMN_ROW_ID + "=?", new String[]{String.valueOf(rowId)});
            }
            // Listeners run on the saving thread after the write, get the id as it stands after an
            // insert, and are only called for a parameter flagged as changed.
            if (listenersEnabled && listeners != null && changed){
                for (OnChangeListener listener : listeners) listener.onChange(rowId, name, value);
            }
        }
        return result;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setChanged(boolean changed){
        this.changed = changed;
    }

    public void setName(String name){
        this.name = name;
    }

    public boolean isChanged() {
        return changed;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static class MobileConnectDbCursor extends SQLiteCursor {

        public MobileConnectDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }


        /**
         * Supplies the cursor type that query casts to.
         */
        public static class MobileConnectDbCursorFactory implements SQLiteDatabase.CursorFactory {

            public MobileConnectDbCursorFactory() {
            }

            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                return new MobileConnectDbCursor(db, driver, editTable, query);
            }
        }
    }
}
