package com.talrorix.labcentral.labapp.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.recycle.DividerItemDecoration;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;

import timber.log.Timber;

/**
 * Fragment counterpart of EndpointActivity. The listener reports to it through the
 * UpdateUiCallback methods.
 */
public abstract class EndpointFragment extends Fragment
    implements UpdateUiCallback {

    /**
     * Bundle key for the listener's downloading flag across recreation; fully qualified to avoid
     * clashing with subclass keys.
     */
    private static final String KEY_DOWNLOADING =
        "com.talrorix.labcentral.labapp.views.EndpointFragment.KEY_DOWNLOADING";

    protected View _throbber;
    protected TextView _error;
    protected RecyclerView _recyclerView;
    protected RecyclerDisplayAdapter _adapter;

    // This method should return the LabEndpointResultListener for your Fragment
    public abstract LabEndpointResultListener getInstance();

    // These abstract methods must be common to each class and return the id's
    // from your fragment_main layout file
    public abstract int getLayoutResource();

    public abstract int getThrobberResource();

    public abstract int getErrorResource();

    public abstract int getRecyclerViewResource();

    // This abstract method returns the RecyclerAdapter for your view
    public abstract RecyclerDisplayAdapter getAdapter();

    // This method gets called when the Fragment is created without saved state
    public void onNewFragment() {
    }

    // This method gets called when the Fragment is restored from saved state
    public void onSavedFragment(Bundle savedInstanceState) {
    }

    // Derived classes can add stuff to the outState Bundle so it is saved
    public void addToSaveInstanceState(Bundle outState) {
    }

    // Register this Fragment as the listener's callback
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getInstance is first used in onAttach, so it must work before onCreate and before any
        // view exists.
        getInstance().setCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Fragment is being restored from saved state
            getInstance().setDownloading(savedInstanceState.getBoolean(KEY_DOWNLOADING));
            onSavedFragment(savedInstanceState);
        } else {
            // Fragment was just created
            onNewFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);

        _throbber = view.findViewById(getThrobberResource());
        _error = view.findViewById(getErrorResource());
        _recyclerView = view.findViewById(getRecyclerViewResource());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter survives view recreation. On first creation getAdapter is called twice: once
        // for the field and once for the log line.
        if (_adapter == null) {
            _adapter = getAdapter();
            Timber.d("Room X EndpointFragment adapter is %s", getAdapter().isEmpty());
        }
        _recyclerView.setAdapter(_adapter);
        _recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // If we are not downloading then update the UI
        // If we are downloading the UI will be updated when we are done
        if (!getInstance().isDownloading()) {
            Timber.d("Room X EndpointFragment updateUi");
            updateUi();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The downloading flag is saved before subclass additions and before super.
        outState.putBoolean(KEY_DOWNLOADING, getInstance().isDownloading());
        addToSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onError(String errorMsg) {
        // _error is null before onCreateView or when the layout has no such id; the message is
        // then dropped.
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
        if (_adapter.isEmpty()) {
            LabUtils.crossfade(_error, _throbber, _recyclerView);
        } else {
            LabUtils.crossfade(_recyclerView, _throbber, _error);
        }
    }
}
