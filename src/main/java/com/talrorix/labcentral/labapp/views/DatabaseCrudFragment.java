/*
 * Base fragment for an editable list: subclasses supply layout and view ids plus a
 * RecyclerDatabaseCrudAdapter. onCreate routes to onNewFragment or onSavedFragment, onCreateView
 * inflates the layout and finds the views, and onViewCreated wires the adapter, dividers, swipe
 * handling and the FAB. Every onResume calls updateUi, which reloads the adapter and crossfades
 * between the list and the error view. A swipe calls remove and the Snackbar's undo calls undo,
 * both delegating to the shared adapter.
 */
package com.talrorix.labcentral.labapp.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.recycle.DividerItemDecoration;
import com.talrorix.labcentral.labapp.recycle.RecyclerDatabaseCrudAdapter;

public abstract class DatabaseCrudFragment extends Fragment
    implements UpdateUiCallback, FabCallback, Swipeable {

    protected View _throbber;
    protected TextView _error;
    protected RecyclerView _recyclerView;
    protected View _fab;
    protected RecyclerDatabaseCrudAdapter _adapter;

    public abstract int getLayoutResource();

    public abstract int getThrobberResource();

    public abstract int getErrorResource();

    public abstract int getRecyclerViewResource();

    public abstract int getFabResource();

    public abstract RecyclerDatabaseCrudAdapter getAdapter();

    public void onNewFragment() {
    }

    public void onSavedFragment(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null only when the fragment is first created, not when it is recreated by
        // the system.
        if (savedInstanceState != null) {
            // Fragment is being restored from saved state
            onSavedFragment(savedInstanceState);
        } else {
            // Fragment was just created
            onNewFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment's host adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutResource(), container, false);

        // These fields are null until this method runs, so onViewCreated and updateUi depend on it
        // having run first.
        _throbber = view.findViewById(getThrobberResource());
        _error = view.findViewById(getErrorResource());
        _recyclerView = view.findViewById(getRecyclerViewResource());
        _fab = view.findViewById(getFabResource());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The fragment can outlive its view, so an adapter built for an earlier view is kept and
        // getAdapter is called only the first time.
        if (_adapter == null) _adapter = getAdapter();
        _recyclerView.setAdapter(_adapter);

        _recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // Attach the swipe handler to the view
        new ItemTouchHelper(new SwipeCallback(this)).attachToRecyclerView(_recyclerView);

        _fab.setOnClickListener(new FabOnClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume shows changes made while another screen was in front.
        updateUi();
    }

    @Override
    public void onError(String errorMsg) {
        // The guard covers errors reported before onCreateView has found the error view.
        if (_error != null) {
            _error.setText(errorMsg);
            LabUtils.crossfade(_error, _throbber, _recyclerView);
        }
    }

    @Override
    public void promptForCredentials() {
    }

    @Override
    public void updateUi() {
        _adapter.reload();
        // An empty list brings up the error view in place of the list; the two branches differ
        // only in the order the views are passed.
        if (_adapter.isEmpty()) {
            LabUtils.crossfade(_error, _throbber, _recyclerView);
        } else {
            LabUtils.crossfade(_recyclerView, _throbber, _error);
        }
    }

    @Override
    public void remove(int position) {
        _adapter.remove(position);
    }

    @Override
    public View getFab() {
        return _fab;
    }

    @Override
    public void undo() {
        _adapter.undo();
    }
}
