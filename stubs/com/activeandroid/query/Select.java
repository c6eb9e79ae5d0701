/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query that reads whole rows: new Select().from(Type.class).where(...).execute().
 */
public final class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
