/*
 * Provides one process-wide SQLite helper for the database file that holds the parameters and
 * events tables. getInstance creates it lazily from the application context and afterwards returns
 * the same object. A null context before the first creation yields null. onCreate builds both
 * tables the first time the file is opened, taking the parameters table's name and columns from
 * R1PushDBParameter's constants.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class R1PushDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "r1_mobile_connect.db";
    public static final int DATABASE_VERSION = 1;

    private static R1PushDBHelper instance;

    /**
     * Synchronized so two threads making the first call cannot each build a helper.
     */
    public synchronized static R1PushDBHelper getInstance(Context context){
        // Keeping the application context rather than the caller's keeps a short-lived context,
        // such as an Activity, out of the static field.
        if (instance == null && context != null) instance = new R1PushDBHelper(context.getApplicationContext());
        return instance;
    }

    private R1PushDBHelper(Context context) {
        // The null cursor factory gives plain cursors by default; R1PushDBParameter.query supplies
        // its own factory per query instead.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A null database makes table creation a no-op.
        if (null == sqLiteDatabase) return;
        try {
            // IF NOT EXISTS lets this run against a file that already has the tables. An
            // SQLException from either statement is passed on, so the schema is not recorded as created.
            sqLiteDatabase.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + R1PushDBParameter.TABLE_NAME + " (" +
                            R1PushDBParameter.COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , " +
                            R1PushDBParameter.COLUMN_NAME + " VARCHAR NOT NULL , " +
                            R1PushDBParameter.COLUMN_VALUE + " VARCHAR , " +
                            R1PushDBParameter.COLUMN_IS_CHANGED + " BOOL)"
            );
            // The events table is created here with literal names, so no shown constant describes
            // its columns.
            sqLiteDatabase.execSQL(
                    "CREATE TABLE IF NOT EXISTS events (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , " +
                            "event_name VARCHAR NOT NULL , " +
                            "event_value VARCHAR , " +
                            "event_local_id VARCHAR , " +
                            "event_time LONG , " +
                            "event_state INTEGER)"
            );
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
