/*
 * Gives the app one shared SQLiteOpenHelper for a local event database file. getInstance builds it
 * lazily from the application context and returns that same object on later calls. The first open
 * of the database runs onCreate, which creates the events table that R1EmitterDbObject reads and
 * writes.
 */
package com.valdedex.emitter.dbemitter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmitterDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "r1_emitter.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide whether
     * onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    private static EmitterDBHelper instance;

    private EmitterDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A null context on the first call leaves instance unset and returns null; once built, later
     * contexts are ignored.
     */
    public synchronized static EmitterDBHelper getInstance(Context context) {
        if (EmitterDBHelper.instance == null) {
            if (context != null) {
                EmitterDBHelper.instance = new EmitterDBHelper(context.getApplicationContext());
            }
        }

        return EmitterDBHelper.instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            try {
                // IF NOT EXISTS makes the statement a no-op when the table is already there;
                // column names must match R1EmitterDbObject's constants.
                String createEvents = "CREATE TABLE IF NOT EXISTS " + "events" + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , "
                        + "event_name VARCHAR NOT NULL , "
                        + "transaction_id BLOB NOT NULL , "
                        + "timestamp INTEGER NOT NULL , "
                        + "tries INTEGER DEFAULT 0, "
                        + "is_sent BOOL, lon INTEGER, lan INTEGER, parameters BLOB)";

                sqLiteDatabase.execSQL(createEvents);

            } catch (SQLException s) {
                throw s;
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
