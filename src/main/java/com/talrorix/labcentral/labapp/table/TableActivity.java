/*
 * Shows a dashboard as a grid of test cells (rows) by channels (columns) and polls the Lab
 * webservice for its values. A fresh start requests the header, whose result requests the
 * structure with the header's units and columns to skip; the structure result builds the grid and
 * starts polling, and each data result schedules the next fetch 2000 ms later while the activity
 * is not paused. The three result listeners are static singletons that hold the activity through
 * weak references and are rebound on every create. The names, units and download flags go into the
 * saved state, so a recreated activity can rebuild the grid without the first two requests.
 * updateUi copies the values held in each row's DataValue objects into their TextViews and fills
 * zero-height dummy rows so the separate header and data tables keep matching column widths.
 */
package com.talrorix.labcentral.labapp.table;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.views.UpdateUiCallback;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.TableData;
import com.talrorix.labcentral.labapp.webservice.TableHeader;
import com.talrorix.labcentral.labapp.webservice.TableStructure;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a table dashboard, loading its header, structure and cell data from the Lab
 * webservice.
 */
public class TableActivity
    extends AppCompatActivity
    implements UpdateUiCallback
    {
    /**
     * Serves as both the intent extra naming the dashboard and the saved-state key for it.
     */
    public static final String EXTRA_DASHBOARD = "extra_dashboard";

    private static final String EXTRA_COLUMN_NAMES = "column";
    private static final String EXTRA_COLUMN_UNITS = "column_units";
    private static final String EXTRA_ROW_NAMES = "row";

    /**
     * The interval in which the activity should check for updated data.
     */
    private static final int UPDATE_INTERVAL = 2000;

    /**
     * The size of the text for table cells.
     */
    private static final int TEXT_SIZE_SP = 20;

    /**
     * The amount of padding to give the edges of a cell with a border. Without padding, the border
     * overlaps the text.
     */
    private static final int PADDING_HEADER_HORIZONTAL = 4;


    /**
     * First step of the load chain: turns the header result into a structure request for the same
     * dashboard.
     */
    private static final class HeaderResultListener
        extends LabEndpointResultListener<TableHeader>
        {
        /**
         * The class-qualified key keeps this listener's saved download flag apart from the other
         * two listeners' flags in the same Bundle.
         */
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.table.TableActivity.HeaderResultListener.KEY_DOWNLOADING";

        private WeakReference<Context> _context;
        private String _dashboard;
        private StructureResultListener _listener;

        /**
         * One shared instance outlives activity recreation; onCreate rebinds it each time, so a
         * result for a request started by an earlier instance reaches the current one.
         */
        private static final HeaderResultListener INSTANCE = new HeaderResultListener();


        /**
         * The context is held weakly so a pending request does not keep a destroyed activity
         * reachable through this singleton; the dashboard and next listener are kept for the
         * follow-up request.
         */
        private void setParameters(Context context, String dashboard, StructureResultListener listener)
            {
            _context = new WeakReference<>(context);
            _dashboard = dashboard;
            _listener = listener;
            }


        @Override
        public boolean onPostExecute(TableHeader header)
            {
            Context context = _context.get();
            // If the context has been collected the chain stops here and no structure request is
            // made.
            if (context != null)
                {
                // The header's units and columns to skip are passed on, and the structure result
                // goes to the given listener.
                TableStructure data =
                    new TableStructure(_dashboard,
                        header.getColumnUnits(),
                        header.getColumnsToSkip(),
                        _listener);
                new LabWebservice(context, data).execute();
                }

            return false;
            }
        }


    /**
     * Second step: builds the grid from the structure result and starts polling for cell data.
     */
    private static final class StructureResultListener
        extends LabEndpointResultListener<TableStructure>
        {
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.table.TableActivity.StructureResultListener.KEY_DOWNLOADING";

        private WeakReference<TableActivity> _activity;

        private static final StructureResultListener INSTANCE = new StructureResultListener();


        private void setActivity(TableActivity callback)
            {
            _activity = new WeakReference<>(callback);
            }


        @Override
        public boolean onPostExecute(TableStructure result)
            {
            TableActivity activity = _activity.get();
            if (activity != null)
                {
                // createUi fills the row map that the data request started by updateFromApi
                // carries; a delay of zero posts the first fetch without waiting.
                activity.createUi(result.getColumnNames(),
                    result.getRowNames(),
                    result.getColumnToUnit());
                activity.updateFromApi(0);
                }

            return false;
            }
        }


    /**
     * Repeating step. After each data result it schedules the next fetch UPDATE_INTERVAL ms later,
     * for as long as the activity exists and is not paused.
     */
    private static final class DataResultListener
        extends LabEndpointResultListener<TableData>
        {
        private static final String KEY_DOWNLOADING = "com.talrorix.labcentral.labapp.table.TableActivity.DataResultListener.KEY_DOWNLOADING";

        private static final DataResultListener INSTANCE = new DataResultListener();

        private WeakReference<TableActivity> _activity;


        private void setActivity(TableActivity callback)
            {
            _activity = new WeakReference<>(callback);
            }


        @Override
        public boolean onPostExecute(TableData result)
            {
            TableActivity activity = _activity.get();
            // A result that arrives while paused schedules nothing: onResume fetches again.
            if (activity != null && !activity._fromPause)
                {
                activity.updateFromApi(UPDATE_INTERVAL);
                // Returns true only while the activity still exists and is not paused.
                return true;
                }

            return false;
            }
        }


    /**
     * A weak reference wrapper to encapsulate getting information from the webservice.
     */
    private static final class ChartRunnable
        implements Runnable
        {
        private final WeakReference<TableActivity> _activity;


        private ChartRunnable(TableActivity activity)
            {
            _activity = new WeakReference<>(activity);
            }


        @Override
        public void run()
            {
            // If the activity has been collected by the time the delay ends, nothing is fetched
            // and the polling chain ends.
            TableActivity activity = _activity.get();
            if (activity != null)
                {
                // The request is given the activity's row map itself, keyed by test cell name,
                // together with the dashboard and the shared data listener.
                TableData data = new TableData(activity._dataRows,
                    activity._dashboard,
                    DataResultListener.INSTANCE);
                new LabWebservice(activity, data).execute();
                }
            }
        }


    /**
     * Waits for the column header to be laid out, then pads the top of the vertical scroll view by
     * the header's height.
     */
    private static final class GlobalLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
        {
        private final View _columnHeader;
        private final View _vertical;


        private GlobalLayoutListener(View columnHeader, View vertical)
            {
            _columnHeader = columnHeader;
            _vertical = vertical;
            }


        @Override
        public void onGlobalLayout()
            {
            int height = _columnHeader.getHeight();
            // Before the first real layout the height is zero; returning keeps the listener
            // registered so it tries again on the next layout pass.
            if (height <= 0)
                return;

            // Example: a header measured at 96 px tall gives the vertical scroll view 96 px of top
            // padding.
            _vertical.setPadding(0, height, 0, 0);

            // The listener removes itself once the padding is set, so later changes in header
            // height are not applied; the removal method has a different name before API 16, hence
            // the version check.
            ViewTreeObserver obs = _columnHeader.getViewTreeObserver();
            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                obs.removeOnGlobalLayoutListener(this);
            else
                obs.removeGlobalOnLayoutListener(this);
            }
        }


    /**
     * The rows of the table keyed on test cell name.
     */
    private final Map<String, DataRow> _dataRows = new HashMap<>();

    /**
     * Columns in display order; a DataValue's column number indexes this list and updateUi's width
     * arrays.
     */
    private final List<DataColumn> _dataColumns = new ArrayList<>();

    /**
     * A handler to schedule getting the data from the web; pending work is removed on pause.
     */
    private final Handler _chartDataHandler = new Handler();

    private String _dashboard;
    private View _throbber;
    /**
     * Whether the table has been crossfaded in since the last pause; updateUi uses it to reveal
     * the table only once.
     */
    private boolean _tableVisible;
    private TableLayout _rowHeader;
    private TableLayout _columnHeader;
    private TableLayout _table;
    private List<String> _channelNames;
    private List<String> _testCellNames;
    private Map<String, String> _columnToUnit;
    /**
     * Set by onPause and cleared at the end of onResume; while set, data results schedule no
     * further fetch.
     */
    private boolean _fromPause;
    private TableRow _columnHeaderRow;
    private TableRow _columnUnitsRow;
    /**
     * Zero-height header row whose cells updateUi fills with each column's widest value.
     */
    private TableRow _dummyColumnHeaderRow;
    /**
     * Zero-height first row of the data table, holding the channel names.
     */
    private TableRow _dummyTableRow;


    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_cells);

        _throbber = findViewById(R.id.all_cells_throbber);
        _rowHeader = findViewById(R.id.all_cells_row_header);
        _columnHeader = findViewById(R.id.all_cells_column_header);
        _table = findViewById(R.id.all_cells_data);

        // Both scroll views join one ScrollManager, so scrolling either moves the other to the
        // same offset.
        SyncedScrollView vertical = findViewById(R.id.all_cells_scroll_vertical);
        ScrollManager manager = new ScrollManager();
        manager.addScrollClient(vertical);
        manager.addScrollClient(findViewById(R.id.all_cells_scroll_horizontal));

        _columnHeader.getViewTreeObserver()
            .addOnGlobalLayoutListener(new GlobalLayoutListener(_columnHeader, vertical));

        // After recreation the saved names, units and download flags are used instead of
        // requesting the header again.
        if (savedInstanceState != null)
            {
            _dashboard = savedInstanceState.getString(EXTRA_DASHBOARD);
            HeaderResultListener.INSTANCE
                .setDownloading(savedInstanceState.getBoolean(HeaderResultListener.KEY_DOWNLOADING));
            StructureResultListener.INSTANCE
                .setDownloading(savedInstanceState.getBoolean(StructureResultListener.KEY_DOWNLOADING));
            DataResultListener.INSTANCE
                .setDownloading(savedInstanceState.getBoolean(DataResultListener.KEY_DOWNLOADING));
            _channelNames = savedInstanceState.getStringArrayList(EXTRA_COLUMN_NAMES);
            _testCellNames = savedInstanceState.getStringArrayList(EXTRA_ROW_NAMES);
            // The unit map was stored with putSerializable in onSaveInstanceState, so it is read
            // back the same way and cast.
            _columnToUnit = (Map<String, String>) savedInstanceState.getSerializable(
                EXTRA_COLUMN_UNITS);

            // The table is rebuilt, and polled again, only if all three saved collections are
            // present and non-empty. Otherwise it stays empty.
            if (_channelNames != null && _testCellNames != null && _columnToUnit != null
                && !_channelNames.isEmpty() && !_testCellNames.isEmpty()
                && !_columnToUnit.isEmpty())
                {
                createUi(_channelNames, _testCellNames, _columnToUnit);
                updateFromApi(0);
                }
            }
        else
            {
            Intent intent = getIntent();
            _dashboard = intent.getStringExtra(EXTRA_DASHBOARD);

            // A fresh start begins the chain with the header request; every later step is driven
            // by the listeners.
            TableHeader data = new TableHeader(_dashboard, HeaderResultListener.INSTANCE);
            new LabWebservice(this, data).execute();
            }

        // The shared listeners are rebound here on every create, whichever branch ran above, so
        // their results reach this instance.
        HeaderResultListener.INSTANCE.setParameters(this,
            _dashboard,
            StructureResultListener.INSTANCE);
        HeaderResultListener.INSTANCE.setCallback(this);
        StructureResultListener.INSTANCE.setActivity(this);
        StructureResultListener.INSTANCE.setCallback(this);
        DataResultListener.INSTANCE.setActivity(this);
        DataResultListener.INSTANCE.setCallback(this);

        LabUtils.setSupportActionBar(this);
        LabUtils.setUpActionBar(this, _dashboard);
        }


    @Override
    protected void onSaveInstanceState(Bundle state)
        {
        // Only the dashboard, names, units and the listeners' download flags are saved; views and
        // the row map are rebuilt by createUi on restore.
        state.putString(EXTRA_DASHBOARD, _dashboard);
        state.putStringArrayList(EXTRA_COLUMN_NAMES, (ArrayList<String>) _channelNames);
        state.putStringArrayList(EXTRA_ROW_NAMES, (ArrayList<String>) _testCellNames);
        state.putSerializable(EXTRA_COLUMN_UNITS, (Serializable) _columnToUnit);
        state.putBoolean(HeaderResultListener.KEY_DOWNLOADING, HeaderResultListener.INSTANCE.isDownloading());
        state.putBoolean(StructureResultListener.KEY_DOWNLOADING, StructureResultListener.INSTANCE.isDownloading());
        state.putBoolean(DataResultListener.KEY_DOWNLOADING, DataResultListener.INSTANCE.isDownloading());
        super.onSaveInstanceState(state);
        }


    /**
     * Get the cell data from the web after the given number of milliseconds.
     *
     * @param delay The number of milliseconds to wait before performing the work.
     */
    private void updateFromApi(int delay)
        {
        // Each call replaces any pending runnable, so one polling chain runs. onPause clears it.
        _chartDataHandler.removeCallbacksAndMessages(null);
        _chartDataHandler.postDelayed(new ChartRunnable(this), delay);
        }


    private void createUi(List<String> channelNames,
        List<String> testCellNames,
        Map<String, String> columnToUnit)
        {
        _columnHeaderRow = new TableRow(this);
        _columnUnitsRow = new TableRow(this);
        _dummyColumnHeaderRow = new TableRow(this);
        _dummyTableRow = new TableRow(this);

        // Kept so onSaveInstanceState can save them and a recreated activity can rebuild the same
        // grid.
        _channelNames = channelNames;
        _testCellNames = testCellNames;
        _columnToUnit = columnToUnit;

        // createColumns must run before createRows, which builds one data cell per entry in
        // _dataColumns.
        createColumns();
        // Header rows are stacked as names, then units, then the zero-height width row.
        _columnHeader.addView(_columnHeaderRow);
        _columnHeader.addView(_columnUnitsRow);
        _columnHeader.addView(_dummyColumnHeaderRow);

        // The zero-height row of channel names goes first in the data table, so each data column
        // is at least as wide as its header name.
        _table.addView(_dummyTableRow);
        createRows();

        // Only the headers are faded in here; the table appears on the first updateUi.
        LabUtils.crossfade(_columnHeader);
        LabUtils.crossfade(_rowHeader);
        }


    @Override
    protected void onResume()
        {
        super.onResume();
        // The first resume after onCreate fetches nothing, since onCreate already started loading;
        // only a return from pause restarts polling at once and shows the throbber.
        if (_fromPause)
            {
            LabUtils.crossfade(_throbber);
            updateFromApi(0);
            }
        _fromPause = false;
        }


    @Override
    protected void onPause()
        {
        super.onPause();
        // Dropping the pending runnable stops the polling chain; a result already in flight sees
        // _fromPause and schedules nothing.
        _chartDataHandler.removeCallbacksAndMessages(null);
        _fromPause = true;
        // Cleared so the next updateUi crossfades the table back in over the throbber.
        _tableVisible = false;
        }


    @Override
    public void onError(String message)
        {
        Toast.makeText(this, message, Toast.LENGTH_LONG)
            .show();
        }


    /**
     * Callback for the webservice to let the activity know that values have changed
     * and that the UI needs to be updated.
     */
    @Override
    public void updateUi()
        {
        try
            {
            // One slot per column, starting at zero. A cell fills its column, so its text is
            // measured rather than the view.
            int[] max = new int[_dataColumns.size()];
            String[] maxValue = new String[_dataColumns.size()];

            // Copies each cached value into its view and records, per column, the widest text in
            // pixels and the string that produced it.
            for (Map.Entry<String, DataRow> row : _dataRows.entrySet())
                {
                for (DataValue value : row.getValue())
                    {
                    TextView view = value.getView();
                    // A view whose weak reference has been cleared is skipped.
                    if (view == null)
                        continue;
                    view.setText(value.getValue());

                    // Measures the text the view now shows with the view's own paint, in pixels; a
                    // null value shows as empty text and measures 0, which never beats the
                    // starting 0.
                    int viewWidth = (int) view.getPaint().measureText(view.getText().toString());

                    // Remember the widest value of each column for its dummy header
                    int index = value.getColumn();
                    // Example: values "1.5" and "123.45" in column 2 measuring 30 and 72 px leave
                    // max[2] = 72 and maxValue[2] = "123.45".
                    if (index >= 0 && index < max.length)
                        {
                        if (viewWidth > max[index])
                            {
                            max[index] = viewWidth;
                            maxValue[index] = value.getValue();
                            }
                        }
                    }
                }

            for (int i = 0; i < _dataColumns.size(); i++)
                {
                // A column whose values were all empty keeps its dummy header as it was.
                String value = maxValue[i];
                if (value != null)
                    _dataColumns.get(i).getDummyHeader().setText(value);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }

        // Runs once per visible period: after onCreate or after each pause.
        if (!_tableVisible)
            {
            LabUtils.crossfade(_table, _throbber);
            _tableVisible = true;
            }
        }


    private void createColumns()
        {
        // Builds each column's header, unit and dummy cells before adding its DataColumn, since
        // getColumnCell reads the list size as the column number.
        for (int column = 0; column < _channelNames.size(); column++)
            {
            String channel = _channelNames.get(column);
            _columnHeaderRow.addView(getColumnHeaderCell(column, channel));
            _columnUnitsRow.addView(getColumnHeaderCell(column, _columnToUnit.get(channel)));
            _dummyTableRow.addView(getDummyTableRowCell(channel));

            TextView header = getDummyColumnHeader(column);
            _dummyColumnHeaderRow.addView(header);
            // Must come after the cells above are made: for column 2, _dataColumns holds 2 entries
            // while they are built, so getColumnCell gives them column 2.
            _dataColumns.add(new DataColumn(channel, header));
            }
        }


    /**
     * Create the rows for the table layout, one per test cell, with an empty cell for each column.
     */
    private void createRows()
        {
        for (int row = 0; row < _testCellNames.size(); row++)
            {
            String rowName = _testCellNames.get(row);
            DataRow dataRow = new DataRow(rowName);
            // A repeated test cell name replaces the earlier DataRow in the map, so only the last
            // row with that name is filled by updates.
            _dataRows.put(rowName, dataRow);

            // Row headers go into their own TableLayout, one TableRow each, in the same order as
            // the data rows.
            TableRow headerRow = new TableRow(this);
            headerRow.addView(getRowHeaderCell(row, rowName));
            _rowHeader.addView(headerRow);

            TableRow dataTableRow = new TableRow(this);
            for (int column = 0; column < _dataColumns.size(); column++)
                {
                TextView textView = getDataCell(row, column);
                dataTableRow.addView(textView);
                DataColumn dataColumn = _dataColumns.get(column);
                // Values are keyed by channel name but keep the column number; two columns with
                // the same channel name leave only the later one in the row.
                dataRow.setValue(dataColumn.getName(), new DataValue(column, textView));
                }
            _table.addView(dataTableRow);
            }
        }


    /**
     * Creates a plain text cell showing the given value.
     */
    private TextView getCell(String value)
        {
        TextView cell = new TextView(this);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        // Padding is in pixels, 4 on each side, and only horizontal.
        cell.setPadding(PADDING_HEADER_HORIZONTAL, 0, PADDING_HEADER_HORIZONTAL, 0);
        cell.setText(value);
        return cell;
        }


    private TextView getColumnCell(int column, String value)
        {
        TextView cell = getCell(value);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // The column index comes from how many DataColumns exist so far, not from the column
        // argument; createColumns keeps the two equal.
        params.column = _dataColumns.size();
        // The first column gets a 1 px left margin and every column a 1 px right margin, leaving 1
        // px gaps between neighbouring cells.
        if (column == 0)
            params.leftMargin = 1;
        params.rightMargin = 1;
        cell.setLayoutParams(params);
        return cell;
        }


    private TextView getColumnHeaderCell(int column, String value)
        {
        TextView cell = getColumnCell(column, value);

        cell.setBackgroundResource(R.drawable.rounded);

        return cell;
        }


    /**
     * In order to have column widths that do not depend on the size of the app a dummy row is used
     * to set the widths for the table.
     */
    private TextView getDummyTableRowCell(String value)
        {
        // Passing -1 means this cell never gets the first-column left margin.
        TextView cell = getColumnCell(-1, value);
        // Zero height keeps the row out of sight while it still sets the column's minimum width.
        cell.setHeight(0);
        return cell;
        }


    /**
     * In order to have column widths that do not depend on the size of the app a dummy row is used
     * to set the widths for the table.
     */
    private TextView getDummyColumnHeader(int column)
        {
        // Starts with no text; updateUi fills it with the column's widest value.
        TextView cell = getColumnCell(column, null);
        cell.setHeight(0);
        return cell;
        }


    private TextView getRowHeaderCell(int row, String value)
        {
        // Row header cells always sit in column 0 and get 1 px gaps above and below instead of
        // beside.
        TextView cell = getCell(value);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.column = 0;
        if (row == 0)
            params.topMargin = 1;
        params.bottomMargin = 1;
        cell.setLayoutParams(params);

        cell.setBackgroundResource(R.drawable.rounded);

        return cell;
        }


    private TextView getDataCell(int row, int column)
        {
        TextView cell = getCell(null);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // Data cells take their column from the argument, unlike header cells; margins follow the
        // same 1 px grid on both axes, with top and left only for the first row and column.
        params.column = column;
        if (column == 0)
            params.leftMargin = 1;
        if (row == 0)
            params.topMargin = 1;
        params.rightMargin = 1;
        params.bottomMargin = 1;
        cell.setLayoutParams(params);
        cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return cell;
        }


    /**
     * The home button behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Other items fall through to the default handling.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);

        onBackPressed();

        return true;
        }


    @Override
    public void promptForCredentials()
        {

        }
    }
