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
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;

/**
 * Activity base for lists filled from a web service. The listener from getInstance reports back
 * through the UpdateUiCallback methods.
 */
public abstract class EndpointActivity extends AppCompatActivity
    implements UpdateUiCallback {

    /**
     * Bundle key for the listener's downloading flag. It is fully qualified so it cannot clash
     * with keys that subclasses add.
     */
    private static final String KEY_DOWNLOADING =
        "com.talrorix.labcentral.labapp.views.EndpointActivity.KEY_DOWNLOADING";

    protected View _throbber;
    protected TextView _error;
    protected RecyclerView _recyclerView;
    protected RecyclerDisplayAdapter _adapter;

    // This method must return the LabEndpointResultListener
    public abstract LabEndpointResultListener getInstance();

    // These abstract methods must be common to each class so they return the id's
    // from your activity_main layout file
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

    /**
     * Hook for subclasses to save their own values; they are read back in onSavedActivity.
     */
    public void addToSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResource());

        // From here on the listener reports to this instance, including after recreation.
        getInstance().setCallback(this);

        if (savedInstanceState != null) {
            // Activity existed before OS killed it
            getInstance().setDownloading(savedInstanceState.getBoolean(KEY_DOWNLOADING));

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

        // An adapter set by a hook is kept; getAdapter is used only when none exists.
        if (_adapter == null) _adapter = getAdapter();
        _recyclerView.setAdapter(_adapter);
        _recyclerView.addItemDecoration(new DividerItemDecoration(this));

        // If we are not downloading then update the UI
        // If we are downloading the UI will be updated when we are done
        if (!getInstance().isDownloading()) {
            updateUi();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is always saved here; subclass state goes through addToSaveInstanceState, so
        // this method need not be overridden.
        outState.putBoolean(KEY_DOWNLOADING, getInstance().isDownloading());
        addToSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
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
        _adapter.reload();
        if (_adapter.isEmpty()) {
            LabUtils.crossfade(_error, _throbber, _recyclerView);
        } else {
            LabUtils.crossfade(_recyclerView, _throbber, _error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
