/*
 * Opens the app's SQLite file and defines its schema. There is an event table for typed, located
 * events and a push_message table keyed by a unique correlation id. Table and column names come
 * from EventContract and PushMessageContract. The handler services build a new instance for each
 * request and open it for reading or writing. Any version change drops both tables and recreates
 * them empty.
 */
package com.miverel.neoprotect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miverel.neoprotect.R;

/**
 * DatabaseHelper is a class designed to perform operations on SQLite database:
 * <ul>
 *     <li>create SQLite database</li>
 *     <li>create tables</li>
 *     <li>upgrade and downgrade SQLite database version</li>
 * </ul>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes the next open call onUpgrade, which discards every stored row in
     * both tables.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * The column order here fixes the cursor positions that readers use: _ID is 0, type is 1, and
     * so on up to alarm at 11.
     */
    private static final String SQL_CREATE_ENTRIES_TABLE_EVENT =
            "CREATE TABLE " + EventContract.EventEntry.TABLE_NAME + " (" +
                    EventContract.EventEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    EventContract.EventEntry.COLUMN_NAME_TYPE + " INTEGER, " +
                    EventContract.EventEntry.COLUMN_NAME_CREATED_AT + " LONG, " +
                    EventContract.EventEntry.COLUMN_NAME_LONGITUDE + " FLOAT, " +
                    EventContract.EventEntry.COLUMN_NAME_LATITUDE + " FLOAT, " +
                    EventContract.EventEntry.COLUMN_NAME_ALTITUDE + " FLOAT, " +
                    EventContract.EventEntry.COLUMN_NAME_SPEED + " FLOAT, " +
                    EventContract.EventEntry.COLUMN_NAME_BEARING + " FLOAT, " +
                    EventContract.EventEntry.COLUMN_NAME_LOCATED_AT + " LONG, " +
                    EventContract.EventEntry.COLUMN_NAME_TAG_ID + " TEXT, " +
                    EventContract.EventEntry.COLUMN_NAME_METADATA + " TEXT, " +
                    EventContract.EventEntry.COLUMN_NAME_ALARM + " INTEGER);";
    /**
     * UNIQUE on the correlation id makes an insert with an id already stored fail, so insert
     * returns -1 for it.
     */
    private static final String SQL_CREATE_ENTRIES_PUSH_MESSAGE =
            "CREATE TABLE " + PushMessageContract.PushMessageEntry.TABLE_NAME + " (" +
                    PushMessageContract.PushMessageEntry._ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PushMessageContract.PushMessageEntry.COLUMN_NAME_CORREL_ID + " INTEGER UNIQUE," +
                    PushMessageContract.PushMessageEntry.COLUMN_NAME_MESSAGE + " TEXT);";
    private static final String SQL_DELETE_ENTRIES_TABLE_EVENT =
            "DROP TABLE IF EXISTS " + EventContract.EventEntry.TABLE_NAME;
    private static final String SQL_DELETE_ENTRIES_PUSH_MESSAGE =
            "DROP TABLE IF EXISTS " + PushMessageContract.PushMessageEntry.TABLE_NAME;

    public DatabaseHelper(Context context) {
        // The file name is the app_name string resource followed by .db.
        super(context, context.getResources().getString(R.string.app_name) + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES_TABLE_EVENT);
        db.execSQL(SQL_CREATE_ENTRIES_PUSH_MESSAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES_TABLE_EVENT);
        db.execSQL(SQL_DELETE_ENTRIES_PUSH_MESSAGE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Routing downgrades to onUpgrade wipes and recreates the tables instead of letting
        // SQLiteOpenHelper throw on a lower version.
        onUpgrade(db, oldVersion, newVersion);
    }

}
