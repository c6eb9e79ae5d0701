package com.talrorix.labcentral.labapp.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.recycle.DividerItemDecoration;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;

/**
 * Activity base that shows database rows in a RecyclerView, with a throbber and an error view.
 * Subclasses supply the layout ids, title and adapter.
 */
public abstract class DatabaseDisplayActivity extends AppCompatActivity implements UpdateUiCallback {

    protected View _throbber;
    protected TextView _error;
    protected RecyclerView _recyclerView;
    protected RecyclerDisplayAdapter _adapter;

    // These abstract methods must be common to each class so they return the id's
    // from your activity_main layout file
    //
    public abstract int getLayoutResource();

    public abstract int getThrobberResource();

    public abstract int getErrorResource();

    public abstract int getRecyclerViewResource();

    public abstract String getActionBarTitle();

    // This abstract method returns the RecyclerAdapter for your view
    public abstract RecyclerDisplayAdapter getAdapter();

    // This method gets called if the Activity exists before OS killed it
    public void onSavedActivity(Bundle savedInstanceState) {
    }

    // This method gets called if the Activity was just created
    public void onNewActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(getLayoutResource());

        // The hooks run before getAdapter is called, so a subclass can restore values the adapter
        // needs, or set _adapter itself.
        if (savedInstanceState != null) {
            // Activity existed before OS killed it
            onSavedActivity(savedInstanceState);
        } else {
            // Activity was just created
            onNewActivity();
        }

        LabUtils.setSupportActionBar(this);
        LabUtils.setUpActionBar(this, getActionBarTitle());

        _throbber = findViewById(getThrobberResource());
        _error = findViewById(getErrorResource());

        _recyclerView = findViewById(getRecyclerViewResource());
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // An adapter assigned earlier, for example in a hook, is kept and getAdapter is not
        // called.
        if (_adapter == null) _adapter = getAdapter();
        _recyclerView.setAdapter(_adapter);
        _recyclerView.addItemDecoration(new DividerItemDecoration(this));

        // The first load runs only after the RecyclerView has its adapter.
        updateUi();
    }

    @Override
    public void onError(String errorString) {
        if (_error != null) {
            _error.setText(errorString);
            LabUtils.crossfade(_error, _throbber, _recyclerView);
        }
    }

    @Override
    public void promptForCredentials() {
    }

    @Override
    public void updateUi() {
        _adapter.notifyDataSetChanged();
        _adapter.reload();
        if (_adapter.isEmpty()) {
            LabUtils.crossfade(_error, _throbber, _recyclerView);
        } else {
            LabUtils.crossfade(_recyclerView, _throbber, _error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
