/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query that deletes rows: new Delete().from(Type.class).execute().
 */
public final class Delete {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, true);
    }
}
