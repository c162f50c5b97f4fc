/*
 * Stores push messages in the push_message table off the main thread, keeping at most
 * MAX_PUSH_MESSAGES_IN_TABLE rows. The static create and deleteAll methods pack their arguments
 * and a DatabaseResultReceiver into an explicit Intent and start the service. onHandleIntent runs
 * on the IntentService worker thread and dispatches by action. Each handler opens the database,
 * does its work, closes it, then sends a result code and Bundle that the receiver hands to the
 * callback.
 */
package com.miverel.neoprotect.database;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

public class PushMessageDatabaseHandler extends IntentService {

    /**
     * This is the cap on stored rows; after each insert the oldest rows are removed until the
     * count is back at this value.
     */
    public final static int MAX_PUSH_MESSAGES_IN_TABLE = 10;
    /**
     * These action strings equal those in EventDatabaseHandler, but the Intents name this class
     * explicitly, so they only reach this service.
     */
    private static final String ACTION_CREATE = "com.miverel.neoprotect.action.CREATE";
    private static final String ACTION_DELETE_ALL = "com.miverel.neoprotect.action.DELETE_ALL";
    private static final String EXTRA_CORREL_ID = "com.miverel.neoprotect.extra.CORREL_ID";
    private static final String EXTRA_MESSAGE = "com.miverel.neoprotect.extra.MESSAGE";
    private static final String EXTRA_RESULT_RECEIVER = "com.miverel.neoprotect.extra.RESULT_RECEIVER";

    public PushMessageDatabaseHandler() {
        super("PushMessageDatabaseHandler");
    }

    public static void create(Context context,
                              long correlId,
                              String message,
                              DatabaseResultReceiver.ResultReceiverCallBack<Long> resultCallBack) {
        // The receiver posts to the main looper, so the callback runs on the UI thread while the
        // database work does not.
        DatabaseResultReceiver<Long> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, PushMessageDatabaseHandler.class);
        intent.setAction(ACTION_CREATE);
        intent.putExtra(EXTRA_CORREL_ID, correlId);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    public static void deleteAll(Context context,
                                 DatabaseResultReceiver.ResultReceiverCallBack<Integer> resultCallBack) {
        DatabaseResultReceiver<Integer> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, PushMessageDatabaseHandler.class);
        intent.setAction(ACTION_DELETE_ALL);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            final String action = intent.getAction();
            if (ACTION_CREATE.equals(action)) {
                // A missing correlation id reads as -1, which handleActionCreate rejects. A
                // missing message reads as null and is stored as NULL.
                long correlId = intent.getLongExtra(EXTRA_CORREL_ID, -1);
                String message = intent.getStringExtra(EXTRA_MESSAGE);
                handleActionCreate(correlId, message, receiver);
            } else if (ACTION_DELETE_ALL.equals(action)) {
                handleActionDeleteAll(receiver);
            }
        }
    }

    private void handleActionCreate(long correlId, String message, ResultReceiver receiver) {
        int result = DatabaseResultReceiver.RESULT_ERROR;
        Bundle bundle = new Bundle();
        if (correlId > -1) {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(PushMessageContract.PushMessageEntry.COLUMN_NAME_CORREL_ID, correlId);
            values.put(PushMessageContract.PushMessageEntry.COLUMN_NAME_MESSAGE, message);
            // insert returns the new row id, or -1 when it fails, for example on a duplicate
            // correlation id.
            final long id = db.insert(PushMessageContract.PushMessageEntry.TABLE_NAME, null, values);
            // To avoid to fill database with too many push notification, table is purged
            // when max number of records is reached.
            while (DatabaseUtils.queryNumEntries(db, PushMessageContract.PushMessageEntry.TABLE_NAME) > MAX_PUSH_MESSAGES_IN_TABLE) {
                // The subquery has no LIMIT, so it yields its first row, the lowest _ID, and each
                // pass removes the oldest message. Example: ten rows plus one insert gives eleven;
                // one pass deletes the oldest, the count is ten and the loop stops. The purge runs
                // even when the insert failed.
                db.delete(PushMessageContract.PushMessageEntry.TABLE_NAME,
                        PushMessageContract.PushMessageEntry._ID + " = (SELECT " + PushMessageContract.PushMessageEntry._ID + " FROM " + PushMessageContract.PushMessageEntry.TABLE_NAME + " ORDER BY " + PushMessageContract.PushMessageEntry._ID + " ASC)",
                        null);
            }
            // The database is closed before the result is sent, so the receiver hears back only
            // after the insert and purge are finished.
            db.close();
            if (id != -1) {
                result = DatabaseResultReceiver.RESULT_OK;
                // The result is the new row id boxed as a Long, matching the callback type of
                // create.
                bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, id);
            } else {
                bundle.putSerializable(DatabaseResultReceiver.PARAM_EXCEPTION, null);
            }
        } else {
            bundle.putSerializable(DatabaseResultReceiver.PARAM_EXCEPTION, null);
        }
        if (receiver != null) {
            receiver.send(result, bundle);
        }
    }

    private void handleActionDeleteAll(ResultReceiver receiver) {
        Bundle bundle = new Bundle();
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // A null where clause deletes every row. The count goes back as an Integer with RESULT_OK,
        // even when it is zero.
        int rowDeleted = db.delete(PushMessageContract.PushMessageEntry.TABLE_NAME, null, null);
        db.close();
        bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, rowDeleted);
        if (receiver != null) {
            receiver.send(DatabaseResultReceiver.RESULT_OK, bundle);
        }
    }

}
