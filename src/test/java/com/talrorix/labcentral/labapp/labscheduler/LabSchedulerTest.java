/*
 * Robolectric tests for the lab scheduler: the test request list opened from MainActivity's menu,
 * a request's details screen, and uploading a document picked for a request. openTestRequests
 * builds the activity into the shared field main, and every other helper and assertion reads that
 * field, so it (or uploadAction, which calls it) must run first in each test. pickDocument stands
 * in for the system picker: it answers the ACTION_OPEN_DOCUMENT request with a content URI. That
 * URI's display name comes from the Documents provider and its bytes from a stream supplier
 * registered on the shadow content resolver.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.LabTest;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.TestDataUpload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import labserver.LabServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

public class LabSchedulerTest extends LabTest {
    /**
     * Set only by openTestRequests; null until that has run in the current test.
     */
    private MainActivity main;

    /** The first request's details, and there its one action. */
    private View uploadAction() {
        RecyclerView list = openTestRequests();
        row(list, 0).performClick();
        // Waits for both the list and exactly one laid-out child, because getChildAt(0) is null
        // until the details list has been bound.
        waitUntil(() -> main.findViewById(R.id.sched_message_recyclerview) != null
                && ((RecyclerView) main.findViewById(R.id.sched_message_recyclerview)).getChildCount() == 1);
        return ((RecyclerView) main.findViewById(R.id.sched_message_recyclerview)).getChildAt(0);
    }

    /** The main screen's menu opens the test requests; returns the list once the fetch is shown. */
    private RecyclerView openTestRequests() {
        logIn();
        // Logs in before building, then creates, starts and resumes a fresh MainActivity for this
        // test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_labscheduler);
        // Three rows, not four: the stored set holds four requests, but the list shows only the
        // open ones until the closed switch is turned on.
        waitUntil(() -> {
            RecyclerView list = main.findViewById(R.id.labscheduler_test_request_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        return main.findViewById(R.id.labscheduler_test_request_list);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // asking for an off-screen row fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void myTestRequestsShowOpenOnesAndClosedOnTheSwitch() {
        RecyclerView list = openTestRequests();
        // The database keeps all four fetched requests, including the closed one the list hides.
        assertEquals(4, AppDBSingleton.getInstance(context).getDb().labSchedulerDAO().getAllTestRequests().size());

        View inProgress = row(list, 0);
        assertEquals("TR-1001", text(inProgress, R.id.testRequest_id));
        assertEquals("Cold start emissions sweep", text(inProgress, R.id.testRequest_description));
        assertEquals("In Progress", text(inProgress, R.id.testRequest_inProgressStatus));
        assertEquals("40%", text(inProgress, R.id.testRequest_percent));
        // The progress circle is shown only on the in-progress row; the approved row below keeps
        // it GONE.
        ProgressBar circle = inProgress.findViewById(R.id.testRequest_progress_circle);
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(40, circle.getProgress());
        assertEquals("Approved", text(row(list, 1), R.id.testRequest_status));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.testRequest_progress_circle).getVisibility());
        assertEquals("Submitted", text(row(list, 2), R.id.testRequest_status));

        Switch showClosed = main.findViewById(R.id.labscheduler_unread_filter);
        assertEquals(View.VISIBLE, showClosed.getVisibility());
        // Turning the switch on adds the closed request, which sorts to position 0 and pushes the
        // open ones down.
        showClosed.performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && "TR-1000".equals(text(row(list, 0), R.id.testRequest_id)));
        assertEquals("Complete", text(row(list, 0), R.id.testRequest_status));
    }

    @Test
    public void aRowOpensTheRequestsDetailsAndBackReturnsToTheList() {
        RecyclerView list = openTestRequests();
        row(list, 0).performClick();
        waitUntil(() -> main.findViewById(R.id.descriptionContentTextView) != null);

        assertEquals("TR-1001", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Cold start emissions sweep", text(main.getWindow().getDecorView(), R.id.descriptionContentTextView));
        assertEquals("In Progress", text(main.getWindow().getDecorView(), R.id.statusTextView));
        String time = text(main.getWindow().getDecorView(), R.id.statusTimeContentTextView);
        // The time must be month/day/four-digit year, then a 12-hour clock with hours 01 to 12,
        // seconds and AM or PM; the text is passed as the message so a mismatch shows what was
        // displayed.
        assertTrue(time, time.matches("\\d\\d/\\d\\d/\\d{4} (0[1-9]|1[0-2]):\\d\\d:\\d\\d [AP]M"));
        assertEquals("2h 15m", text(main.getWindow().getDecorView(), R.id.statusDurationContentTextView));
        assertEquals("1250.00", text(main.getWindow().getDecorView(), R.id.costContentTextView));
        assertEquals("Engineer,Operator", text(main.getWindow().getDecorView(), R.id.rolesContentTextView));
        assertEquals("Start, Pause, Stop", text(main.getWindow().getDecorView(), R.id.actionsContentTextView));
        assertEquals("demo", text(main.getWindow().getDecorView(), R.id.engineerContentTextView));
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.percentCompleteBar)).getProgress());
        // A toolbar tap leaves the details screen and its title as they are.
        main.findViewById(R.id.toolbar).performClick();
        assertEquals("TR-1001", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        // Back leaves the details and shows the list with its three open requests and its own
        // title.
        main.onBackPressed();
        waitUntil(() -> main.findViewById(R.id.descriptionContentTextView) == null);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("My Test Requests", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void uploadFileSendsThePickedDocumentWithTheRequest() throws Exception {
        View uploadFile = uploadAction();
        assertEquals("Upload File", ((TextView) uploadFile).getText().toString());

        // The CSV bytes are compared byte for byte with what the server received.
        byte[] data = "time,speed\n0,1500\n1,1510\n".getBytes(StandardCharsets.UTF_8);
        pickDocument(uploadFile, "run-42.csv", data);
        waitUntil(() -> "Successful Upload".equals(ShadowToast.getTextOfLatestToast()));

        // The stub server records each upload it accepts, together with the request id and project
        // sent with the file.
        LabServer.Upload upload = server.uploads().get(0);
        assertEquals("run-42.csv", upload.name);
        assertEquals("TR-1001", upload.testRequest);
        assertEquals("Emissions", upload.project);
        assertArrayEquals(data, upload.data);
        // The throbber is hidden again once the upload has finished.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.labscheduler_file_throbber).getVisibility());

        // An upload that gets no OK from the server shows the error instead.
        server.stop();
        pickDocument(uploadFile, "run-43.csv", data);
        // Waits for the second toast, which is the one this failed upload raises.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast(), !"Successful Upload".equals(ShadowToast.getTextOfLatestToast()));
        // Still one: the stopped server recorded nothing for the second upload.
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void aPercentSentWithItsSignShowsInTheListAndTheDetails() throws Exception {
        List<String> lab = new ArrayList<>();
        // Rewrites the stub lab data so that the in-progress row sends its percent as "40%" rather
        // than "40"; the path is relative to the working directory.
        for (String line : Files.readAllLines(Paths.get("stubs/labserver/lab.txt"))) {
            lab.add(line.replace("| IN PROGRESS | 40 |", "| IN PROGRESS | 40% |"));
        }
        // Must run before openTestRequests so that the first fetch already sees the rewritten
        // data.
        serveLab(lab);
        RecyclerView list = openTestRequests();
        assertEquals("40%", text(row(list, 0), R.id.testRequest_percent));
        assertEquals(40, ((ProgressBar) row(list, 0).findViewById(R.id.testRequest_progress_circle)).getProgress());
        row(list, 0).performClick();
        waitUntil(() -> main.findViewById(R.id.percentCompleteBar) != null);
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.percentCompleteBar)).getProgress());
    }

    @Test
    public void anUploadReportsAFailedCopyANonOkReplyAndItsResultAfterTheScreenIsLeft() throws Exception {
        View uploadFile = uploadAction();
        byte[] data = "time,speed\n0,1500\n".getBytes(StandardCharsets.UTF_8);

        // The document stops reading partway: the error shows and nothing is sent.
        pickDocument(uploadFile, "run-44.csv", () -> new SequenceInputStream(new ByteArrayInputStream(data), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Read failed");
            }
        }));
        waitForRequests();
        // The toast carries the IOException's message, and the server got no upload.
        assertEquals("Read failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.uploads().size());

        // A reply without <ret>, such as an error page, is reported as an error.
        List<String> errors = new ArrayList<>();
        // Calls parseDocument directly, with an error callback that collects into errors; the
        // other collaborators are null because this parse does not touch them.
        new TestDataUpload(errorsInto(errors), null, null, null, null, null).parseDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<html><body>Service unavailable</body></html>"))));
        assertEquals(1, errors.size());

        // The user leaves the details before the upload's answer arrives.
        CountDownLatch hold = holdRequests();
        pickDocument(uploadFile, "run-45.csv", () -> new ByteArrayInputStream(data));
        main.onBackPressed();
        waitUntil(() -> main.findViewById(R.id.descriptionContentTextView) == null);
        // The held answer is released only once the details screen is gone, so it arrives with no
        // details screen showing; the success toast must appear anyway.
        hold.countDown();
        waitUntil(() -> "Successful Upload".equals(ShadowToast.getTextOfLatestToast()));
        // Index 0, because the earlier failed copy sent nothing in this test.
        assertEquals("run-45.csv", server.uploads().get(0).name);
    }

    /** Taps Upload File and hands back a document as the system's picker would. */
    private void pickDocument(View uploadFile, String name, byte[] data) throws Exception {
        // Each call of the supplier returns a new stream over the same bytes, so the document can
        // be opened more than once.
        pickDocument(uploadFile, name, () -> new ByteArrayInputStream(data));
    }

    /**
     * Steps run in order: the tap starts the picker, the name and provider are set up, the stream
     * is registered, and only then is the result delivered.
     */
    private void pickDocument(View uploadFile, String name, Supplier<InputStream> document) throws Exception {
        uploadFile.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Set before the result is delivered, because the provider's query returns this static
        // value.
        Documents.name = name;
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // The name in the path is not used for lookup: the provider answers every query with the
        // same row.
        Uri uri = Uri.parse("content://" + Documents.AUTHORITY + "/document/" + name);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, document);
        // RESULT_OK with the URI as the intent's data is what the app receives as the picked
        // document.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Plays the document provider behind the system picker: the picked document's name. */
    public static class Documents extends ContentProvider {
        /**
         * The same authority is used to register the provider and to build the picked URI.
         */
        static final String AUTHORITY = "documents.picked";
        /**
         * Static and shared by every instance; pickDocument overwrites it before each pick.
         */
        static String name;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its URI, projection or selection, gets one row with a single
            // DISPLAY_NAME column.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same CSV MIME type.
            return "text/csv";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
