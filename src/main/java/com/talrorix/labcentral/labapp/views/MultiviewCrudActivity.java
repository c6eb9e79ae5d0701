package com.talrorix.labcentral.labapp.views;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

/**
 * Like DatabaseCrudActivity, but it keeps a plain RecyclerDisplayAdapter, so no cast is needed.
 */
public abstract class MultiviewCrudActivity extends DatabaseDisplayActivity
    implements FabCallback, Swipeable {

    protected View _fab;
    protected RecyclerDisplayAdapter _adapter;

    // This method should return the resource you use in your activity_main layout file
    public abstract int getFabResource();

    // This abstract method returns the RecyclerAdapter for your view
    public abstract RecyclerDisplayAdapter getAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already set the content view, so the FAB can be found here.
        _fab = findViewById(getFabResource());
        _fab.setOnClickListener(new FabOnClickListener(this));

        // Attach the swipe handler to the view
        new ItemTouchHelper(new SwipeCallback(this)).attachToRecyclerView(_recyclerView);

        // This field hides the superclass field of the same name; after this line both refer to
        // the same adapter.
        _adapter = super._adapter;
    }

    @Override
    public void remove(int position) {
    }

    @Override
    public View getFab() {
        return _fab;
    }

    @Override
    public void undo() {
    }
}
