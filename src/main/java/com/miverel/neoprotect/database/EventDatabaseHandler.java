package com.miverel.neoprotect.database;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * EventDatabaseHandler is a class designed to perform CRUD operations on database
 * using thanks to {@link IntentService}.
 * <ul>
 * <li>
 * To perform CRUD operation ask to call static methods with parameters.
 * <ul>
 * <li>The needed context for the creation of {@link android.content.Intent} and {@link ResultReceiver}.</li>
 * <li>A {@link DatabaseResultReceiver.ResultReceiverCallBack} injection to receive the result.</li>
 * </ul>
 * Example of call:
 * <ul>
 * EventDatabaseHandler.create(this, new Event(), new DatabaseResultReceiver.ResultReceiverCallBack<Long>() {
 * <li>{@code public void onSuccess(Long result) {
 * // Do some stuff with result
 * }</li>
 * <p></p>
 * <li>{@code public void onError(Exception exception) {
 * // Do some stuff if an exception occurs
 * }</li>
 * <p></p>
 * <li>});</li>
 * <li></li>
 * </ul>
 * </li>
 * <li>To perform CRUD, use different constants to identify the right type of action:
 * <ul>
 * <li>{@link #ACTION_CREATE} : Create Event in database.</li>
 * <li>{@link #ACTION_READ} : Read Event(s) in database.</li>
 * <li>{@link #ACTION_READ_ID} : Read an Event in database thanks to its id.</li>
 * <li>{@link #ACTION_DELETE} : Delete an Event in database thanks to its id.</li>
 * <li>{@link #ACTION_DELETE_TYPE} : Delete several Events in database thanks to their type.</li>
 * <li>{@link #ACTION_DELETE_ALL} : Delete all Events in database.</li>
 * </ul>
 * </li>
 * <li>
 * Receive the result via an instance of {@link ResultReceiver} while all parameters are checked
 * and processed:
 * <ul>
 * <li>{@link #onHandleIntent} receives an {@link Intent} containing all the needed parameters.</li>
 * <li>Check integrity of needed parameter in {@link Intent}.
 * <ul>
 * <li>Call {@link #handleActionCreate} in case of {@link #ACTION_CREATE}.</li>
 * <li>Call {@link #handleActionRead} in case of {@link #ACTION_READ}.</li>
 * <li>Call {@link #handleActionReadId} in case of {@link #ACTION_READ_ID}.</li>
 * <li>Call {@link #handleActionDelete} in case of {@link #ACTION_DELETE}.</li>
 * <li>Call {@link #handleActionDeleteType} in case of {@link #ACTION_DELETE_TYPE}.</li>
 * <li>Call {@link #handleActionDeleteAll} in case of {@link #ACTION_DELETE_ALL}.</li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * <li>
 * Check again data consistency before to communicate with database
 * then send the result through the {@link ResultReceiver}.
 * <ul>
 * <li>{@link #handleActionCreate} uses {@link DatabaseHelper#getWritableDatabase()}
 * to create Event in database.</li>
 * <li>{@link #handleActionRead} uses {@link DatabaseHelper#getReadableDatabase()}
 * to read Event(s) in database.</li>
 * <li>{@link #handleActionReadId} uses {@link DatabaseHelper#getReadableDatabase()}
 * to read an Event in database thanks to its id.</li>
 * <li>{@link #handleActionDelete} uses {@link DatabaseHelper#getWritableDatabase()}
 * to delete an Event in database thanks to its id.</li>
 * <li>{@link #handleActionDeleteType} uses {@link DatabaseHelper#getWritableDatabase()}
 * to delete several Events in database thanks to their type.</li>
 * <li>{@link #handleActionDeleteAll} uses {@link DatabaseHelper#getWritableDatabase()}
 * to delete all Events in database.</li>
 * </ul>
 * </li>
 * </ul>
 *
 * @see IntentService
 * @see DatabaseResultReceiver
 * @see DatabaseHelper
 */
public class EventDatabaseHandler extends IntentService {

    /**
     * These action strings are the same as in PushMessageDatabaseHandler. Intents name their
     * target class explicitly, so the class, not the action, decides which service handles them.
     */
    private static final String ACTION_CREATE = "com.miverel.neoprotect.action.CREATE";
    private static final String ACTION_READ = "com.miverel.neoprotect.action.READ";
    private static final String ACTION_READ_ID = "com.miverel.neoprotect.action.READ_ID";
    private static final String ACTION_DELETE = "com.miverel.neoprotect.action.DELETE";
    private static final String ACTION_DELETE_TYPE = "com.miverel.neoprotect.action.DELETE_TYPE";
    private static final String ACTION_DELETE_ALL = "com.miverel.neoprotect.action.DELETE_ALL";
    /**
     * Extra keys shared by the static senders and onHandleIntent. Both sides must change together.
     */
    private static final String EXTRA_EVENT = "com.miverel.neoprotect.extra.EVENT";
    private static final String EXTRA_ID = "com.miverel.neoprotect.extra.ID";
    private static final String EXTRA_TYPE = "com.miverel.neoprotect.extra.TYPE";
    private static final String EXTRA_RESULT_RECEIVER = "com.miverel.neoprotect.extra.RESULT_RECEIVER";

    /**
     * The name labels the IntentService worker thread. Intents are handled one at a time, in
     * arrival order, so operations from this class never overlap each other.
     */
    public EventDatabaseHandler() {
        super("EventDatabaseHandler");
    }

    /**
     * To write an {@link Event} in database thanks to attributes of {@link Event}
     *
     * @param context      is the needed context for the creation of {@link android.content.Intent}
     *                     and {@link ResultReceiver}.
     * @param event        contains attributes of {@link Event}.
     * @param resultCallBack is used to create {@link DatabaseResultReceiver} implementation
     *                       to wait and receive result.
     * @see Event
     * @see Context
     * @see Intent
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    public static void create(Context context,
                              Event event,
                              DatabaseResultReceiver.ResultReceiverCallBack<Long> resultCallBack) {
        // The main-looper Handler makes the callback run on the UI thread, whatever thread called
        // create.
        DatabaseResultReceiver<Long> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, EventDatabaseHandler.class);
        intent.setAction(ACTION_CREATE);
        // onHandleIntent reads this back with getSerializable, so Event must stay Serializable.
        intent.putExtra(EXTRA_EVENT, event);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        // Returns at once. The inserted row id arrives later through the callback.
        context.startService(intent);
    }

    /**
     * To read {@link Event} in database thanks to attributes of {@link Event}
     *
     * @param context      is the needed context for the creation of {@link android.content.Intent}
     *                     and {@link ResultReceiver}.
     * @param resultCallBack is used to create {@link DatabaseResultReceiver} implementation
     *                       to wait and receive result.
     * @see Event
     * @see Context
     * @see Intent
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    public static void read(Context context,
                            DatabaseResultReceiver.ResultReceiverCallBack<List<Event>> resultCallBack) {
        DatabaseResultReceiver<List<Event>> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, EventDatabaseHandler.class);
        intent.setAction(ACTION_READ);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * To read {@link Event} in database thanks to its id.
     *
     * @param context      is the needed context for the creation of {@link android.content.Intent}
     *                     and {@link ResultReceiver}.
     * @param id           identify an {@link Event} in database.
     * @param resultCallBack is used to create {@link DatabaseResultReceiver} implementation
     *                       to wait and receive result.
     * @see Event
     * @see Context
     * @see Intent
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    public static void read(Context context,
                            int id,
                            DatabaseResultReceiver.ResultReceiverCallBack<Event> resultCallBack) {
        DatabaseResultReceiver<Event> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, EventDatabaseHandler.class);
        intent.setAction(ACTION_READ_ID);
        // onHandleIntent uses -1 to mean a missing id, and the handler rejects ids below 0. A
        // negative id therefore ends in onError without touching the database.
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * To delete an {@link Event} in database thanks to its id.
     *
     * @param context      is the needed context for the creation of {@link android.content.Intent}
     *                     and {@link ResultReceiver}.
     * @param id           identify an {@link Event} in database.
     * @param resultCallBack is used to create {@link DatabaseResultReceiver} implementation
     *                       to wait and receive result.
     * @see Event
     * @see Context
     * @see Intent
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    public static void delete(Context context,
                              int id,
                              DatabaseResultReceiver.ResultReceiverCallBack<Integer> resultCallBack) {
        DatabaseResultReceiver<Integer> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, EventDatabaseHandler.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * To delete several {@link Event} in database thanks to their type.
     *
     * @param context      is the needed context for the creation of {@link android.content.Intent}
     *                     and {@link ResultReceiver}.
     * @param type         identifies several {@link Event} in database.
     * @param resultCallBack is used to create {@link DatabaseResultReceiver} implementation
     *                       to wait and receive result.
     * @see Event
     * @see Context
     * @see Intent
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    public static void delete(Context context,
                              EventType type,
                              DatabaseResultReceiver.ResultReceiverCallBack<Integer> resultCallBack) {
        DatabaseResultReceiver<Integer> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, EventDatabaseHandler.class);
        intent.setAction(ACTION_DELETE_TYPE);
        // Read back with getSerializableExtra and cast to EventType in onHandleIntent.
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * To delete all {@link Event} in database.
     *
     * @param context      is the needed context for the creation of {@link android.content.Intent}
     *                     and {@link ResultReceiver}.
     * @param resultCallBack is used to create {@link DatabaseResultReceiver} implementation
     *                       to wait and receive result.
     * @see Event
     * @see Context
     * @see Intent
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    public static void delete(Context context,
                              DatabaseResultReceiver.ResultReceiverCallBack<Integer> resultCallBack) {
        DatabaseResultReceiver<Integer> receiver = new DatabaseResultReceiver<>(new Handler(Looper.getMainLooper()));
        receiver.setResultReceiverCallBack(resultCallBack);
        Intent intent = new Intent(context, EventDatabaseHandler.class);
        intent.setAction(ACTION_DELETE_ALL);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * Check which type of operation to run on database.
     *
     * @see Event
     * @see DatabaseHelper
     * @see EventContract.EventEntry
     * @see ResultReceiver
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no callback fires.
        if (intent != null) {
            // The receiver may be absent. Every handler checks it for null before sending.
            ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            final String action = intent.getAction();
            if (ACTION_CREATE.equals(action)) {
                // If the event extra is missing, nothing is sent, so the callback never fires for
                // that request.
                Event event = (Event) intent.getExtras().getSerializable(EXTRA_EVENT);
                if (event != null) {
                    handleActionCreate(event, receiver);
                }
            } else if (ACTION_READ.equals(action)) {
                handleActionRead(receiver);
            } else if (ACTION_READ_ID.equals(action)) {
                // -1 is the default for a missing id, and the handler treats it as invalid.
                final int id = intent.getIntExtra(EXTRA_ID, -1);
                handleActionReadId(receiver, id);
            } else if (ACTION_DELETE.equals(action)) {
                final int id = intent.getIntExtra(EXTRA_ID, -1);
                handleActionDelete(receiver, id);
            } else if (ACTION_DELETE_TYPE.equals(action)) {
                // Only this branch can receive a null type. Any action not listed below is
                // ignored, and no callback fires.
                EventType type = (EventType) intent.getSerializableExtra(EXTRA_TYPE);
                handleActionDeleteType(receiver, type);
            } else if (ACTION_DELETE_ALL.equals(action)) {
                handleActionDeleteAll(receiver);
            }
        }
    }

    /**
     * To write an {@link Event} in database.
     *
     * @param event      contains all data of {@link Event}.
     * @param receiver contains CallBack to communicate the result.
     * @see IntentService
     * @see Event
     * @see EventContract.EventEntry
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    private void handleActionCreate(Event event, ResultReceiver receiver) {
        // Starts as an error and becomes RESULT_OK only after a successful insert.
        int result = DatabaseResultReceiver.RESULT_ERROR;
        Bundle bundle = new Bundle();
        if (event != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The type is stored as its integer value, and readers convert it back with
            // EventType.getType.
            values.put(EventContract.EventEntry.COLUMN_NAME_TYPE, event.getType().getValue());
            values.put(EventContract.EventEntry.COLUMN_NAME_CREATED_AT, event.getCreatedAt());
            values.put(EventContract.EventEntry.COLUMN_NAME_LONGITUDE, event.getLongitude());
            values.put(EventContract.EventEntry.COLUMN_NAME_LATITUDE, event.getLatitude());
            values.put(EventContract.EventEntry.COLUMN_NAME_ALTITUDE, event.getAltitude());
            values.put(EventContract.EventEntry.COLUMN_NAME_SPEED, event.getSpeed());
            values.put(EventContract.EventEntry.COLUMN_NAME_BEARING, event.getBearing());
            values.put(EventContract.EventEntry.COLUMN_NAME_LOCATED_AT, event.getLocatedAt());
            values.put(EventContract.EventEntry.COLUMN_NAME_TAG_ID, event.getTagId());
            values.put(EventContract.EventEntry.COLUMN_NAME_METADATA, event.getMetadata());
            // SQLite has no boolean type. The alarm flag is stored as 1 or 0, and the readers test
            // it with != 0.
            values.put(EventContract.EventEntry.COLUMN_NAME_ALARM, event.isAlarm() ? 1 : 0);
            // insert returns the new row id, or -1 on failure.
            final long id = db.insert(EventContract.EventEntry.TABLE_NAME, null, values);
            // The database is closed before the result is sent, so the callback never runs while
            // this connection is open.
            db.close();
            if (id != -1) {
                result = DatabaseResultReceiver.RESULT_OK;
                // The id is a long, which matches the Long type of the create callback.
                bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, id);
            } else {
                // onError receives null here, so callers cannot tell why the insert failed.
                bundle.putSerializable(DatabaseResultReceiver.PARAM_EXCEPTION, null);
            }
        } else {
            bundle.putSerializable(DatabaseResultReceiver.PARAM_EXCEPTION, null);
        }
        if (receiver != null) {
            receiver.send(result, bundle);
        }
    }

    /**
     * To read {@link Event} in database.
     *
     * @param receiver contains CallBack to communicate the result.
     * @see IntentService
     * @see Event
     * @see EventContract.EventEntry
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    private void handleActionRead(ResultReceiver receiver) {
        int result = DatabaseResultReceiver.RESULT_ERROR;
        Bundle bundle = new Bundle();
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String selectQuery = "SELECT " + " * FROM " + EventContract.EventEntry.TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            // An empty table still gives RESULT_OK, with an empty list.
            result = DatabaseResultReceiver.RESULT_OK;
            List<Event> eventList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    // Positions follow SQL_CREATE_ENTRIES_TABLE_EVENT: 0 _ID, 1 type, 2
                    // created_at, 3 longitude, 4 latitude, 5 altitude, 6 speed, 7 bearing, 8
                    // located_at, 9 tag_id, 10 metadata, 11 alarm.
                    Event event = new Event(EventType.getType(cursor.getInt(1)),
                            cursor.getLong(2),
                            cursor.getFloat(3),
                            cursor.getFloat(4),
                            cursor.getFloat(5),
                            cursor.getFloat(6),
                            cursor.getFloat(7),
                            cursor.getLong(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11) != 0);
                    // The row id is set after construction and read as an int.
                    event.setId(cursor.getInt(0));
                    eventList.add(event);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The cast is needed because the List interface is not Serializable, while the
            // ArrayList it holds is.
            bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, (Serializable) eventList);
        } else {
            bundle.putSerializable(DatabaseResultReceiver.PARAM_EXCEPTION, null);
        }
        db.close();
        if (receiver != null) {
            receiver.send(result, bundle);
        }
    }

    /**
     * To read an {@link Event} in database.
     *
     * @param receiver contains CallBack to communicate the result.
     * @param id       identify the event in database.
     * @see IntentService
     * @see Event
     * @see EventContract.EventEntry
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    private void handleActionReadId(ResultReceiver receiver, int id) {
        int result = DatabaseResultReceiver.RESULT_ERROR;
        Bundle bundle = new Bundle();
        Event event = null;
        // Ids below 0 skip the database entirely, and the request reports an error.
        if (id > -1) {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            // id is an int, so concatenating it needs no quoting or escaping.
            String selectQuery = "SELECT * FROM " + EventContract.EventEntry.TABLE_NAME + " WHERE " + EventContract.EventEntry._ID + " = " + id;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                // When no row matches, event stays null. That is reported exactly like a database
                // failure: RESULT_ERROR with a null exception.
                if (cursor.moveToFirst()) {
                    event = new Event(EventType.getType(cursor.getInt(1)),
                            cursor.getLong(2),
                            cursor.getFloat(3),
                            cursor.getFloat(4),
                            cursor.getFloat(5),
                            cursor.getFloat(6),
                            cursor.getFloat(7),
                            cursor.getLong(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11) != 0);
                    event.setId(cursor.getInt(0));
                }
                cursor.close();
            }
            db.close();
        }
        if (event != null) {
            result = DatabaseResultReceiver.RESULT_OK;
            bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, event);
        } else {
            bundle.putSerializable(DatabaseResultReceiver.PARAM_EXCEPTION, null);
        }
        if (receiver != null) {
            receiver.send(result, bundle);
        }
    }

    /**
     * To delete an {@link Event} in database.
     *
     * @param receiver contains CallBack to communicate the result.
     * @param id       identify the event in database.
     * @see IntentService
     * @see Event
     * @see EventContract.EventEntry
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    private void handleActionDelete(ResultReceiver receiver, int id) {
        int result = DatabaseResultReceiver.RESULT_ERROR;
        Bundle bundle = new Bundle();
        if (id > -1) {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            int rowDeleted = db.delete(EventContract.EventEntry.TABLE_NAME,
                    EventContract.EventEntry._ID + " = " + id,
                    null);
            db.close();
            // Success means exactly one row was removed. An unknown id sends RESULT_ERROR with an
            // empty bundle, so onError receives null.
            if (rowDeleted == 1) {
                result = DatabaseResultReceiver.RESULT_OK;
                // The id is boxed as an Integer, which matches the Integer delete callback.
                bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, id);
            }
        }
        if (receiver != null) {
            receiver.send(result, bundle);
        }
    }

    /**
     * To delete several {@link Event} thanks to their type.
     *
     * @param receiver contains CallBack to communicate the result.
     * @param type     identifies the events to delete.
     * @see IntentService
     * @see Event
     * @see EventContract.EventEntry
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    private void handleActionDeleteType(ResultReceiver receiver, EventType type) {
        // The result is always RESULT_OK carrying the delete count, including when no rows match.
        Bundle bundle = new Bundle();
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // type.getValue() is an integer, so it is concatenated without quoting.
        int rowDeleted = db.delete(EventContract.EventEntry.TABLE_NAME,
                EventContract.EventEntry.COLUMN_NAME_TYPE + " = " + type.getValue(),
                null);
        db.close();
        bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, rowDeleted);
        if (receiver != null) {
            receiver.send(DatabaseResultReceiver.RESULT_OK, bundle);
        }
    }

    /**
     * To delete all {@link Event} in database.
     *
     * @param receiver contains CallBack to communicate the result.
     * @see IntentService
     * @see Event
     * @see EventContract.EventEntry
     * @see ResultReceiver
     * @see DatabaseResultReceiver
     * @see DatabaseResultReceiver.ResultReceiverCallBack
     */
    private void handleActionDeleteAll(ResultReceiver receiver) {
        Bundle bundle = new Bundle();
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // A null where clause deletes every row in the event table.
        int rowDeleted = db.delete(EventContract.EventEntry.TABLE_NAME, null, null);
        db.close();
        bundle.putSerializable(DatabaseResultReceiver.PARAM_RESULT, rowDeleted);
        if (receiver != null) {
            receiver.send(DatabaseResultReceiver.RESULT_OK, bundle);
        }
    }

}
