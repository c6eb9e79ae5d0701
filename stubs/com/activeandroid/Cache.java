/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the application context and the database that ActiveAndroid.initialize opened.
 */
public final class Cache {

    private static volatile Context sContext;
    private static volatile SQLiteDatabase sDatabase;

    private Cache() {
    }

    static void initialize(Context context, SQLiteDatabase database) {
        sContext = context;
        sDatabase = database;
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase openDatabase() {
        return sDatabase;
    }
}
