/*
 * Shows the user's test requests, with a switch that shows or hides closed ones. onNewFragment
 * starts a web request for open requests, and the result goes to one static listener. That
 * listener saves each request through the DAO and keeps a full copy in the static requestList. It
 * writes through the static db that onResume assigns, so onResume must have run before a result
 * arrives. updateUi hides closed requests and reveals the switch; toggling the switch either
 * restores the full copy or strips closed ones again. Failures show a retry dialog worded for
 * either server or network trouble.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.views.EndpointFragment;
import com.talrorix.labcentral.labapp.webservice.GetTestRequests;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class LabSchedulerFragment extends EndpointFragment {


    public static final String TAG = LabSchedulerFragment.class.getSimpleName();
    /**
     * Static so the static result listener can reach the database without a fragment instance.
     */
    public static AppDatabase db;
    private Switch unreadSwitch;
    /**
     * Full, unfiltered copy of the last fetched requests, replaced on each successful fetch;
     * showing closed requests restores the list from it.
     */
    private static List<TestRequest> requestList;
    private TextView errorMessage;



    @Override
    public void onResume() {
        super.onResume();
        // Locks portrait while the screen is visible; onStop sets the orientation back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        db = AppDBSingleton.getInstance(getActivity()).getDb();
        Timber.i("LabSchX adapter %s", _adapter.getItems());




        errorMessage = getActivity().findViewById(R.id.labscheduler_request_loading);
        unreadSwitch=getActivity().findViewById(R.id.labscheduler_unread_filter);
        // Hidden until updateUi has applied the first filter to loaded data.
        unreadSwitch.setVisibility(View.INVISIBLE);
        unreadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                applyFilter(isChecked);
            }
        });

        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("My Test Requests");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if ( getActivity() != null ) {
                    // Pops the fragment back stack when it has entries; otherwise falls back to
                    // the activity's own Back handling.
                    if ( getActivity().getFragmentManager().getBackStackEntryCount() > 0 ) {
                        getActivity().getFragmentManager().popBackStack();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onStop();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_labscheduler;
    }

    @Override
    public void onNewFragment() {
        // Asks only for "open" requests; the response goes to the shared listener rather than to
        // this fragment instance.
        new LabWebservice(getContext(),
                new GetTestRequests(TestRequestsResultListener.INSTANCE,"open")).execute();
    }

    @Override
    public RecyclerDisplayAdapter getAdapter() {
        // Builds a new adapter on each call, which also resets LabSchedulerAdapter's static db.
        return new LabSchedulerAdapter(this.getContext());
    }

    @Override
    public LabEndpointResultListener getInstance() {
        return TestRequestsResultListener.INSTANCE;
    }

    @Override
    public void onError(final String message) {
        // Hides the loading message, then chooses the dialog by network state: with a network the
        // failure is reported as a server error, without one as a network error.
        super.onError(message);
        getActivity().findViewById(R.id.labscheduler_request_loading).setVisibility(View.INVISIBLE);
        if(MainActivity.isNetworkAvailable(getContext())){
            final AlertDialog.Builder serverError = new AlertDialog.Builder(getContext());
            serverError.setMessage(R.string.server_error)
                    .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Retry repeats the same fetch.
                            LabSchedulerFragment.this.onNewFragment();
                        }
                    })
                    .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // OK leaves the screen the same way the toolbar's back arrow does.
                            if ( getActivity() != null ) {
                                if ( getActivity().getFragmentManager().getBackStackEntryCount() > 0 ) {
                                    getActivity().getFragmentManager().popBackStack();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            }
                        }
                    });
            serverError.create().show();
        }
        else{

            final AlertDialog.Builder networkError = new AlertDialog.Builder(getContext());
            // Unlike the server-error dialog, this one is not cancelable, so the user must pick
            // Retry or OK.
            networkError.setMessage(R.string.network_error)
                    .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            LabSchedulerFragment.this.onNewFragment();
                        }
                    })
                    .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if ( getActivity() != null ) {
                                if ( getActivity().getFragmentManager().getBackStackEntryCount() > 0 ) {
                                    getActivity().getFragmentManager().popBackStack();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            }
                        }
                    }).setCancelable(false);
            networkError.create().show();
        }

    }

    @Override
    public void updateUi() {
        super.updateUi();
        // Closed requests are hidden first, whatever the switch's checked state, and only then is
        // the switch shown.
        applyFilter(false);
        unreadSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * With showClosed true, the adapter's items are replaced by requestList, so a fetch must
     * already have filled it. With false, an iterator over the list getItems returns removes every
     * item whose state equals "Closed" exactly (case-sensitive), and each state must be non-null.
     * Either way the RecyclerView is told the whole data set changed.
     */
    private void applyFilter(boolean showClosed) {

        Timber.i("RequestX list %s", requestList);
        Iterator<TestRequest> iterator = _adapter.getItems().iterator();

        if (!showClosed){
            while(iterator.hasNext()){
                TestRequest request = iterator.next();
                if(request.get_state().equals("Closed")){
                    iterator.remove();
                }
            }
        }
        else{
            _adapter.getItems().clear();
            _adapter.getItems().addAll(requestList);
        }
        _adapter.notifyDataSetChanged();
    }

    @Override
    public int getErrorResource() {
        return R.id.labscheduler_request_loading;
    }

    @Override
    public int getThrobberResource() {
        return R.id.labscheduler_message_throbber;
    }

    @Override
    public int getRecyclerViewResource() {
        return R.id.labscheduler_test_request_list;
    }

    private static final class TestRequestsResultListener extends LabEndpointResultListener<GetTestRequests> {
        /**
         * A single shared instance, returned by getInstance and handed to GetTestRequests, so a
         * result does not depend on which fragment object started the fetch.
         */
        private static final TestRequestsResultListener INSTANCE = new TestRequestsResultListener();


        @Override
        public boolean onPostExecute(final GetTestRequests result) {
            final List<TestRequest> requests = result.getTestRequests();
            for(TestRequest trq:requests){
                LabSchedulerFragment.db.labSchedulerDAO().insertTestRequest(trq);
            }
            requestList = new ArrayList<>();
            requestList.addAll(requests);
            return true;
        }
    }


}
