/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Opens the database and creates the model tables. The configuration is read from the
 * application's manifest meta-data: AA_DB_NAME, the database file name, and AA_MODELS, the fully
 * qualified model class names separated by commas. Without AA_MODELS no table is created.
 */
public final class ActiveAndroid {

    private static final String META_DB_NAME = "AA_DB_NAME";
    private static final String META_MODELS = "AA_MODELS";
    private static final String DEFAULT_DB_NAME = "Application.db";

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the database with foreign keys enforced and creates each listed model's
     * table if it does not exist yet. Each call opens the database again.
     */
    public static void initialize(Context context) {
        Context application = context.getApplicationContext();
        Bundle metaData;
        try {
            metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String databaseName = DEFAULT_DB_NAME;
        String models = null;
        if (metaData != null) {
            databaseName = metaData.getString(META_DB_NAME, DEFAULT_DB_NAME);
            models = metaData.getString(META_MODELS);
        }

        SQLiteDatabase database = application.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        database.setForeignKeyConstraintsEnabled(true);
        if (models != null) {
            for (String model : models.split(",")) {
                String className = model.trim();
                if (className.isEmpty()) {
                    continue;
                }
                Class<? extends Model> type;
                try {
                    type = Class.forName(className, false, application.getClassLoader()).asSubclass(Model.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Model class not found: " + className, e);
                }
                database.execSQL(TableInfo.get(type).getCreateSql());
            }
        }
        Cache.initialize(application, database);
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
