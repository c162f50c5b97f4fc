/*
 * Holds the event table's name and column names as constants that the schema and the query code
 * share.
 */
package com.miverel.neoprotect.database;

import android.provider.BaseColumns;

/**
 * EventContract is a class use to:
 * <ul>
 *     <li>Store information about event table.</li>
 *     <li>Store information about event table columns.</li>
 * </ul>
 */
public class EventContract {

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private EventContract() {
        // Do nothing
    }

    /**
     * BaseColumns supplies _ID, which DatabaseHelper makes the autoincrement primary key.
     */
    public static class EventEntry implements BaseColumns {
        public static final String TABLE_NAME = "event";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CREATED_AT = "created_at";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_BEARING = "bearing";
        public static final String COLUMN_NAME_LOCATED_AT = "located_at";
        public static final String COLUMN_NAME_TAG_ID = "tag_id";
        public static final String COLUMN_NAME_METADATA = "metadata";
        /**
         * Alarm is stored as an INTEGER: it is written as 1 or 0 from a boolean and read back as
         * true when non-zero.
         */
        public static final String COLUMN_NAME_ALARM = "alarm";
    }

}
