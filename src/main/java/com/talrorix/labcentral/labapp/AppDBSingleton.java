/*
 * Opens the app's Room database in the file RoomDatabase.db and shares one wrapper through
 * getInstance, which builds it from the application context on the first call.
 */
package com.talrorix.labcentral.labapp;

import android.content.Context;

import androidx.room.Room;

public class AppDBSingleton {
    private static AppDBSingleton instance = null;
    private AppDatabase db;

    public AppDBSingleton(Context contextIn) {
        // Queries may run on the main thread, and a version change with no migration drops and
        // recreates the tables, so their stored rows are lost.
        db = Room.databaseBuilder(contextIn.getApplicationContext(),
                AppDatabase.class, "RoomDatabase.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
    }

    public static AppDBSingleton getInstance(Context contextIn) {
        if ( instance == null ){
            instance = new AppDBSingleton(contextIn);
        }
        return instance;
    }

    public AppDatabase getDb() {
        return db;
    }

    public void setDb(AppDatabase db) {
        this.db = db;
    }
}
