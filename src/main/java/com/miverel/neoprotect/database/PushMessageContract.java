package com.miverel.neoprotect.database;

import android.provider.BaseColumns;

/**
 * PushMessageContract is a class use to:
 * <ul>
 *     <li>Store information about push_message table.</li>
 *     <li>Store information about push_message table columns.</li>
 * </ul>
 */
public class PushMessageContract {

    private PushMessageContract() {
        // Do nothing
    }

    public static class PushMessageEntry implements BaseColumns {
        /**
         * Table name shared by DatabaseHelper and PushMessageDatabaseHandler.
         */
        public static final String TABLE_NAME = "push_message";
        public static final String COLUMN_NAME_CORREL_ID = "correl_id";
        public static final String COLUMN_NAME_MESSAGE = "message";
    }

}
