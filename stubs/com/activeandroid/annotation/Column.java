/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Model field as a stored column. The column is named after the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /** SQLite conflict clauses for a UNIQUE column; ABORT is SQLite's own default. */
    enum ConflictAction {
        ABORT,
        REPLACE
    }

    /** What happens to this row when the row its model reference points at is deleted. */
    enum ForeignKeyAction {
        NO_ACTION,
        CASCADE
    }

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
