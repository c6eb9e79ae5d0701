/*
 * Loads ActiveAndroid models into the display adapter on reload. It uses a Parent's items when one
 * was given, and otherwise every row of the model's table through a Select query.
 */
package com.talrorix.labcentral.labapp.recycle;

import android.content.Context;

import com.talrorix.labcentral.labapp.Parent;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

public abstract class RecyclerDatabaseDisplayAdapter<T extends RecycleViewHolder<U>, U extends Model> extends RecyclerDisplayAdapter<T, U> {

    private final Class<U> _class;
    private final Parent<U> _parent;

    protected RecyclerDatabaseDisplayAdapter(Context context, Class<U> klass) {
        this(context, klass, null);
    }

    protected RecyclerDatabaseDisplayAdapter(Context context, Class<U> klass, Parent<U> parent) {
        super(context);
        _class = klass;
        _parent = parent;
    }

    @Override
    public void reload() {
        // A null parent, which the two-argument constructor passes, means all rows of klass are
        // loaded.
        if (_parent != null) {
            updateItems(_parent.items());
        } else {
            updateItems(new Select().from(_class).execute());
        }
    }
}
