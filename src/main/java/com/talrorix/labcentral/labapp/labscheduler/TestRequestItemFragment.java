/*
 * Shows the details of one test request passed in the fragment arguments under "testRequest" and
 * lets the user upload a document against it. onCreateView fills the views, turns the raw status
 * into a display label, offers a single "Upload File" action and saves the request's project name
 * and id. UploadClickListener opens the system document picker with REQUEST_FILE. onActivityResult
 * then copies the chosen document into the app's files directory with processWithUriToGetPath and
 * runs a TestDataUpload through LabWebservice. TestDataUploadResultListener shows the throbber
 * while the upload runs and a toast when it ends.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.TestDataUpload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Extends the framework android.app.Fragment, so a picker started from it returns its result to
 * this fragment's onActivityResult.
 */
public class TestRequestItemFragment extends Fragment {

    private TextView _description;
    private TextView _status;
    private ProgressBar _percentBar;
    private TextView _statusTime;
    private TextView _statusDuration;
    private TextView _cost;
    private TextView _roles;
    private TextView _actions;
    private TextView _engineer;
    private Toolbar toolbar;
    private ProgressBar throbber;
    /**
     * Request code passed to startActivityForResult by UploadClickListener; onActivityResult acts
     * only on results carrying this same code.
     */
    private static final int REQUEST_FILE = 0;
    /**
     * projectName and testId are set in onCreateView and read later in onActivityResult to build
     * the upload; they stay null when the arguments hold no test request.
     */
    private String projectName;
    private String testId;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public TestRequestItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View itemView = inflater.inflate(R.layout.fragment_test_request_item, container, false);

        // The toolbar belongs to the hosting activity's layout, not to this fragment's view, so it
        // is looked up through getActivity().
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title is reset because this screen replaced it with the request id. The
                // fragment back stack is popped if it has any entry; otherwise the activity's
                // normal back handling runs.
                toolbar.setTitle("My Test Requests");
                if (((Activity) itemView.getContext()).getFragmentManager().getBackStackEntryCount() > 0) {
                    ((Activity) itemView.getContext()).getFragmentManager().popBackStack();
                } else {
                    ((Activity) itemView.getContext()).onBackPressed();
                }
            }
        });

        _description = itemView.findViewById(R.id.descriptionContentTextView);
        _status = itemView.findViewById(R.id.statusTextView);
        _percentBar = itemView.findViewById(R.id.percentCompleteBar);
        _statusTime = itemView.findViewById(R.id.statusTimeContentTextView);
        _statusDuration = itemView.findViewById(R.id.statusDurationContentTextView);
        _cost = itemView.findViewById(R.id.costContentTextView);
        _roles = itemView.findViewById(R.id.rolesContentTextView);
        _actions = itemView.findViewById(R.id.actionsContentTextView);
        _engineer = itemView.findViewById(R.id.engineerContentTextView);
        throbber = itemView.findViewById(R.id.labscheduler_file_throbber);

        RecyclerView messageRecyclerView = itemView.findViewById(R.id.sched_message_recyclerview);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty; its single action item is supplied further down, once a
        // request is known.
        LabSchedulerLinksAdapter mainAdapter = new LabSchedulerLinksAdapter(this);
        messageRecyclerView.setAdapter(mainAdapter);

        Bundle bundle = getArguments();
        // If no parcelable is stored under "testRequest", the whole block below is skipped and
        // every view keeps its layout default.
        TestRequest testRequest = bundle.getParcelable("testRequest");

        if (testRequest != null) {
            String tempStatus = testRequest.get_status();
            String finalStatus;
            if (tempStatus != null) {
                // Uppercasing with Locale.ROOT makes the match independent of the device language.
                // Each test uses contains and the first hit wins, so when a status holds several
                // raw keywords, the earlier entry in this chain decides the label.
                tempStatus = tempStatus.toUpperCase(Locale.ROOT);
                if (tempStatus.contains(getWords(R.string.labscheduler_approved_raw))) {
                    finalStatus = getWords(R.string.labscheduler_approved);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_cancelled_raw))) {
                    finalStatus = getWords(R.string.labscheduler_cancelled);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_denied_raw))) {
                    finalStatus = getWords(R.string.labscheduler_denied);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_finished_raw))) {
                    finalStatus = getWords(R.string.labscheduler_finished);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_progress_raw))) {
                    finalStatus = getWords(R.string.labscheduler_progress);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_info_raw))) {
                    finalStatus = getWords(R.string.labscheduler_info);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_pending_raw))) {
                    finalStatus = getWords(R.string.labscheduler_pending);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_ready_raw))) {
                    finalStatus = getWords(R.string.labscheduler_ready);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_started_raw))) {
                    finalStatus = getWords(R.string.labscheduler_started);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_submitted_raw))) {
                    finalStatus = getWords(R.string.labscheduler_submitted);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_analysis_raw))) {
                    finalStatus = getWords(R.string.labscheduler_analysis);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_complete_raw))) {
                    finalStatus = getWords(R.string.labscheduler_complete);
                } else if (tempStatus.contains(getWords(R.string.labscheduler_undefined_raw))) {
                    finalStatus = getWords(R.string.labscheduler_undefined);
                } else {
                    // A status that matches no keyword is shown as is, in its uppercased form.
                    finalStatus = tempStatus;
                }
            } else {
                // A null status stays null, and TextView.setText(null) shows empty text.
                finalStatus = tempStatus;
            }

            if (toolbar != null) {
                toolbar.setTitle(testRequest.getId());
            }
            _description.setText(testRequest.get_description());
            _status.setText(finalStatus);

            // A non-null time without an AM or PM marker is formatted through the status_time_am
            // resource; a null time, or one that already has a marker, is shown unchanged.
            if (testRequest.get_statusTime() != null && !testRequest.get_statusTime().contains("AM") && !testRequest.get_statusTime().contains("PM")) {
                _statusTime.setText(getString(R.string.status_time_am, testRequest.get_statusTime()));
            } else {
                _statusTime.setText(testRequest.get_statusTime());
            }
            _statusDuration.setText(testRequest.get_statusDuration());
            _cost.setText(testRequest.get_cost());
            _roles.setText(testRequest.get_roles());
            _actions.setText(testRequest.get_actions());
            _engineer.setText(testRequest.get_engineer());
            // A null or empty percentage leaves the bar at its layout default. A "%" sign is left
            // out; any other non-numeric value makes parseInt throw NumberFormatException.
            if (testRequest.get_percentComplete() != null && testRequest.get_percentComplete().length() > 0) {
                _percentBar.setProgress(Integer.parseInt(testRequest.get_percentComplete().replace("%", "")));
            }

            // The links list always holds exactly this one action for a loaded request.
            List<ActionItem> actionItems = new ArrayList<>();
            actionItems.add(new ActionItem("Upload File"));

            mainAdapter.updateItems(actionItems);

            Timber.d("myMessage actions: %s", _actions.getText());
            projectName = testRequest.get_projName();
            Timber.d("myMessage project name: %s ", projectName);
            // Kept so the upload in onActivityResult is tagged with this request's project and id.
            testId = testRequest.getId();
        }
        return itemView;
    }

    /**
     * Resolves a string resource through the host activity, so it only works while the fragment is
     * attached.
     */
    private String getWords(Integer resId) {
        return getActivity().getString(resId);
    }

    /*
     *  TEST RESULT DATA UPLOAD
     */
    static class UploadClickListener implements View.OnClickListener {

        /**
         * Held weakly so the listener does not keep the fragment reachable.
         */
        private final WeakReference<Fragment> _fragment;

        UploadClickListener(WeakReference<Fragment> fragment) {
            _fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");

            _fragment.get().startActivityForResult(intent, REQUEST_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes are ignored.
        if (Activity.RESULT_OK == resultCode && REQUEST_FILE == requestCode) {

            Uri uri = data.getData();
            Timber.d("myMessage uri: %s", uri.toString());

            // The provider's display name becomes both the name of the local copy and the file
            // name sent with the upload.
            DocumentFile documentFile = DocumentFile.fromSingleUri(getActivity(), uri);
            String fileName = documentFile.getName();

            // If the copy is refused or fails, its error is shown and nothing is uploaded.
            String filePath = null;
            try {
                filePath = processWithUriToGetPath(uri, fileName);

                Timber.d("myMessage process with URI" + uri);


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            Timber.d("myMessage      filePath " + filePath);
            Timber.d("myMessage  project_Name " + projectName);
            Timber.d("myMessage      test_id  " + testId);
            Timber.d("myMessage      fileName " + fileName);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // A name set under "device_name" in the default preferences wins; otherwise the
            // manufacturer and model are joined with a single space.
            final String deviceName = prefs.getString("device_name", Build.MANUFACTURER + " " + Build.MODEL);

            // Each upload gets a new result listener, which captures the application context at
            // the moment it is created.
            new LabWebservice(getActivity(),
                    new TestDataUpload(new TestDataUploadResultListener(), filePath, projectName, testId, fileName, deviceName))
                    .execute();

        }

    }

    // Copies the picked document into the app's files directory and returns the copy's path. A
    // copy that is refused or fails throws.
    private String processWithUriToGetPath(Uri uri, String fileName) throws FileNotFoundException {

        File baseDir = getActivity().getFilesDir();
        File destFile = new File(baseDir, fileName);
        String basePath;
        String destPath;
        try {
            // Canonical paths resolve ".." and symbolic links. For example, a name such as "../x"
            // resolves outside baseDir and is rejected below.
            basePath = baseDir.getCanonicalPath();
            destPath = destFile.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Adding the separator keeps a sibling directory whose name only begins with the same text
        // as baseDir from passing the prefix test.
        if (!destPath.startsWith(basePath + File.separator)) {
            throw new FileNotFoundException(fileName);
        }
        Timber.d("myMessage selected file: %s ", destFile);
        // ContentResolver.openInputStream throws FileNotFoundException when it cannot open the
        // URI; that exception passes straight to the caller.
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        // FileOutputStream creates the file, or empties an existing file of the same name, before
        // any byte is copied.
        OutputStream out = new FileOutputStream(destFile);

        try {
            // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[1024];
            int len;
            // With a null input stream nothing is copied, and the path of the empty destination
            // file is still returned.
            if (in != null) {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // I/O errors are rethrown as FileNotFoundException so the caller's single catch
            // handles every failure.
            throw new FileNotFoundException(ex.getMessage());
        }

        return destFile.getPath();
    }


    /**
     * Inner, non-static class, so it reaches the enclosing fragment's throbber.
     */
    private class TestDataUploadResultListener extends LabEndpointResultListener<TestDataUpload> {
        // The result may arrive after the user left this screen, when getActivity() is null.
        private final Context _context = getActivity().getApplicationContext();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            throbber.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onPostExecute(TestDataUpload entity) {
            Toast.makeText(_context, "Successful Upload", Toast.LENGTH_LONG).show();
            throbber.setVisibility(View.INVISIBLE);
            Timber.d("myMessage after response ");
            return false;
        }

        @Override
        public void onError(String message) {
            throbber.setVisibility(View.INVISIBLE);
            Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
        }
    }
}
