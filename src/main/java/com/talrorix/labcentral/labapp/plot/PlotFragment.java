package com.talrorix.labcentral.labapp.plot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.R;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;

import java.text.DecimalFormat;

import timber.log.Timber;

/**
 * Class to decouple the plot logic from the chart activity
 */
public class PlotFragment extends Fragment {
    /**
     * A theme of 0 means none has been set. onViewCreated then skips plot setup.
     */
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    private static final int THEME_DEFAULT = THEME_LIGHT;

    private static final float Y_AXIS_LEFT_MARGIN = 15f;
    private static final float PLOT_DOMAIN_BOTTOM_MARGIN = 80f;
    private static final float PLOT_DOMAIN_LABEL_VERTICAL_OFFSET = -4f;
    private static final float PLOT_PADDING_TOP = 60f;
    private static final float PLOT_TITLE_TOP_MARGIN = 50f;
    // Initial upper boundary of the x-axis
    private static final int PLOT_DOMAIN_BOUNDARY = 60;
    private static final int Y_AXIS_LABEL_TEXT_SIZE = 30;
    private static final int Y_AXIS_ORIGIN_TEXT_SIZE = 30;

    private static final int COLOR_DEFAULT = Color.rgb(63, 72, 204); // (#3F48CC)
    private static final String EXTRA_CURRENT_CHANNEL = "extra_current_channel";
    public static final String EXTRA_COLOR = "extra_color";
    public static final String EXTRA_THEME = "extra_theme";


    // Channel that is currently updating the plot
    private DataChannel _currentChannel;
    // The static plot for this fragment
    private XYPlot _plot;
    // Define the Message Text View Object
    private TextView _message;

    /**
     * Read in onAttach because getString needs the fragment attached. updateUi uses these strings
     * for marker labels and the no-chart message.
     */
    private String _lowLimit;
    private String _highLimit;
    private String _formatNoChart;

    private boolean _shouldAutoScaleYAxis;

    // The constants to set the plot font size
    private static final int PLOT_TITLE_TEXT_SIZE = 40;
    private static final int X_AXIS_TEXT_SIZE = 30;
    private static final int Y_AXIS_TEXT_SIZE = 30;
    private static final int X_AXIS_ORIGIN_TEXT_SIZE = 30;

    // The formatter to internally update the plot paint
    private LineAndPointFormatter _formatter;
    private int _color;
    private int _theme;

    /**
     * Set whether settings indicate that plot should resize based on data
     * @param context from which the preferences are read
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // androidplot 0.6 sizes a formatter's lines by the screen density, which it otherwise
        // learns only when the first plot view is made; setColor makes one before that.
        PixelUtils.init(context);
        _lowLimit = getString(R.string.test_cell_chart_low_limit);
        _highLimit = getString(R.string.test_cell_chart_high_limit);
        _formatNoChart = getString(R.string.test_cell_chart_error_no_history);

        // The auto-scale preference is read once per attach. Changing it takes effect the next
        // time the fragment is attached.
        _shouldAutoScaleYAxis = LabUtils.getShouldScaleYAxis(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the current channel from the bundled extras
        if (savedInstanceState != null) {
            // A bundle without EXTRA_COLOR or EXTRA_THEME gives 0 for that value.
            _currentChannel = savedInstanceState.getParcelable(EXTRA_CURRENT_CHANNEL);
            setColor(savedInstanceState.getInt(EXTRA_COLOR));
            setTheme(savedInstanceState.getInt(EXTRA_THEME));
        } else {
            setColor(COLOR_DEFAULT);
            setTheme(THEME_DEFAULT);
        }
    }

    /**
     * An unknown theme falls back to white text on black. This needs _plot, so it must run after
     * onCreateView. The current channel is re-applied because initializePlot resets the domain and
     * range to their defaults.
     */
    public void setUpPlot() {
        int textColor = Color.WHITE;
        int backgroundColor = Color.BLACK;

        switch (_theme) {
            case THEME_LIGHT:
                // if the theme is in light, then the background is white and text is black
                backgroundColor = getResources().getColor(R.color.background);
                textColor = Color.BLACK;
                break;
            case THEME_DARK:
                // if the theme is dark then the background is black and text is white
                textColor = getResources().getColor(R.color.background);
                break;
            default:
                break;
        }
        Paint plotBackgroundPaint = new Paint();
        plotBackgroundPaint.setColor(backgroundColor);

        initializePlot(_plot, plotBackgroundPaint, textColor);
        if (_currentChannel != null)
            updateUi(_currentChannel);

    }

    /**
     * Rebuilds the formatter used for line and points. It takes effect the next time updateUi adds
     * a series.
     */
    public void setColor(int color) {
        _color = color;
        _formatter = new LineAndPointFormatter(color, color, null, null);
    }

    /**
     * Only the message text colour changes here, and only once the view exists. The light branch
     * leaves that colour unchanged. Plot colours are applied only by setUpPlot.
     */
    public void setTheme(int theme) {
        _theme = theme;
        if (_message != null) {
            if (theme == THEME_DARK) {
                Timber.i("Setting text to white because theme is in dark.");
                _message.setTextColor(getResources().getColor(R.color.background));
            } else {
                Timber.i("Text staying black.");
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plot, container, false);
        // Create a plot based on the XY format and called from the layout configuration
        _plot = root.findViewById(R.id.plot_plot);
        _message = root.findViewById(R.id.plot_message);

        Timber.i("On Create view");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Applies the theme's colours and the default axes as soon as the views exist.
        if (_theme != 0)
            setUpPlot();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        outBundle.putParcelable(EXTRA_CURRENT_CHANNEL, _currentChannel);
        outBundle.putInt(EXTRA_COLOR, _color);
        outBundle.putInt(EXTRA_THEME, _theme);
        super.onSaveInstanceState(outBundle);
    }

    /**
     * Requires onCreateView to have run, since _message is set there.
     */
    protected void setMessage(int resId) {
        _message.setText(resId);
    }
    /**
     * Method to update the plot based on the new channel information
     * @param newChannel A DataChannel with the updated information (list of values in EU and time)
     */
    public void updateUi(DataChannel newChannel) {
        // A null channel is ignored and the plot stays as it is.
        if (newChannel == null)
            return;
        // When the current channel is to be changed, check if an old one exists and remove it
        if (_currentChannel != null) {
            // Remove the old series and YaxisValueMarkers that maybe present in the plot.
            if (_currentChannel.isNumeric()) {
                // The old series and both limit markers are removed whenever the old channel was
                // numeric, also when it is the same channel: its markers are added again below.
                _plot.removeSeries(_currentChannel);
                _plot.removeMarkers();
            }
        }
        // Limit lines are drawn only when they lie inside the channel's EU range: the low limit at
        // or above lowEu, the high limit at or below highEu.
        if (newChannel.isNumeric()) {
            _message.setVisibility(View.INVISIBLE);
            _plot.setVisibility(View.VISIBLE);
            // Set the plot type to Xy and add the selected channel to the plot
            _plot.addSeries(newChannel, _formatter);
            _plot.setTitle(newChannel.getLabel());
            _plot.getTitleWidget().setWidth(0, SizeLayoutType.FILL);
            if (newChannel.getUnits() != null) {
                _plot.setRangeLabel(newChannel.getUnits());
            }
            // Set plot's y-axis boundaries to the region that we wish to set
            updateYAxisScaling(newChannel);

            // If needed, add a line to mark the low limit
            if (newChannel.getLowLimit() >= newChannel.getLowEu())
                _plot.addMarker(new YValueMarker(newChannel.getLowLimit(), _lowLimit));

            // If needed, add a line to mark the high limit
            if (newChannel.getHighLimit() <= newChannel.getHighEu())
                _plot.addMarker(new YValueMarker(newChannel.getHighLimit(), _highLimit));
        } else {
            _plot.setVisibility(View.INVISIBLE);
            _message.setVisibility(View.VISIBLE);
            _message.setText(String.format(_formatNoChart, newChannel.getLabel()));
        }
        // Update the current channel
        _currentChannel = newChannel;
        // A numeric channel with no point yet keeps the domain as it is, since its first and last
        // x values set the domain.
        if (_currentChannel.isNumeric() && _currentChannel.size() > 0) {
            long xFirst = _currentChannel.getX(0).longValue();
            long xLast = _currentChannel.getX(_currentChannel.size() - 1).longValue();
            int xStepDivisor = 5;

            // Choose an arbitrary domain around a single point, as for identical Y values below
            if (xFirst == xLast) {
                xStepDivisor = 2;
                xFirst--;
                xLast++;
            }
            // Set plot's x-axis boundaries and the step to the region that we wish to set
            _plot.setDomainBoundaries(xFirst, xLast, BoundaryMode.FIXED);
            // One fifth of the span, in integer arithmetic. For example, xFirst 1000 and xLast
            // 61000 give a step of 12000, which makes five intervals.
            _plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (xLast - xFirst) / xStepDivisor);

            // With auto-scale on, this replaces the range set by updateYAxisScaling with the
            // data's own min and max.
            if (_shouldAutoScaleYAxis) {
                float yMin = _currentChannel.getMin();
                float yMax = _currentChannel.getMax();
                int yStepDivisor = 5;

                // Choose an arbitrary range if the Y values are all identical
                if (yMin == yMax) {
                    yStepDivisor = 2;
                    yMin--;
                    yMax++;
                }
                _plot.setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
                _plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL,(yMax - yMin) / yStepDivisor);
            }

            // redraw the plot
            _plot.redraw();
        }

    }

    private void updateYAxisScaling(DataChannel channel) {
        if (channel == null) {
            return;
        }
        if (!_shouldAutoScaleYAxis) {
            // With auto-scale off, the range is fixed to the channel's EU span in five steps. For
            // example, lowEu 0 and highEu 100 give a step of 20.
            _plot.setRangeBoundaries(channel.getLowEu(), channel.getHighEu(), BoundaryMode.FIXED);
            _plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL,(channel.getHighEu() - channel.getLowEu()) / 5);
        }
    }

    /**
     * Styles the plot with the given background and text colour. The domain starts at 0 to 60 with
     * a step of 5, and the range at 0 to 100, until updateUi sets them from a channel.
     */
    private static void initializePlot(XYPlot plot, Paint plotBackgroundPaint, int textColor) {
        // Disable the legend because we only have one channel at a time
        plot.getLegendWidget().setVisible(false);

        // Set up the plot title's color text and size
        plot.getTitleWidget().getLabelPaint().setColor(textColor);
        // Set the size of the title.
        plot.getTitleWidget().getLabelPaint().setTextSize(PLOT_TITLE_TEXT_SIZE);
        // Disable clipping of the title
        plot.getTitleWidget().setClippingEnabled(false);
        // Position the title near the top of the plot by changing the top margin
        plot.getTitleWidget().setMarginTop(PLOT_TITLE_TOP_MARGIN);
        plot.setBackgroundPaint(plotBackgroundPaint);

        // Set the padding on the top of the graph as well as the background.
        plot.getGraphWidget().setPaddingTop(PLOT_PADDING_TOP);
        plot.getGraphWidget().setBackgroundPaint(plotBackgroundPaint);
        plot.getGraphWidget().setGridBackgroundPaint(plotBackgroundPaint);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.LTGRAY);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.LTGRAY);



        // Make the domain label invisible so we don't see the words horizontal axis label
        plot.getDomainLabelWidget().setVisible(false);
        // Make the domain label's str nothing so we don't see the words horizontal axis label
        plot.setDomainLabel("");
        // Set the color of the domain label
        plot.getGraphWidget().getDomainLabelPaint().setColor(textColor);
        plot.getGraphWidget().getDomainOriginLinePaint().setColor(textColor);
        // Remove the tick extension on the x-axis labels
        plot.getGraphWidget().setDomainLabelTickExtension(0);
        // Set the number format of the Domain values to no decimal places
        plot.getGraphWidget().setDomainValueFormat(new DecimalFormat("#"));
        // Pull the domain label up closer to the plot by making the vertical offset negative
        plot.getGraphWidget().setDomainLabelVerticalOffset(PLOT_DOMAIN_LABEL_VERTICAL_OFFSET);
        // Set the space reserved for the domain labels below the x axis
        plot.getGraphWidget().setDomainLabelWidth(PLOT_DOMAIN_BOTTOM_MARGIN);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(textColor);

        // Set the text size of the range and domain labels and domain origin label
        plot.getDomainLabelWidget().getLabelPaint().setTextSize(PLOT_TITLE_TEXT_SIZE);
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(X_AXIS_TEXT_SIZE);
        plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(X_AXIS_ORIGIN_TEXT_SIZE);

        // Set initial limits for the domain (x-axis), from 0 to 60.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 5);
        plot.setDomainBoundaries(0, PLOT_DOMAIN_BOUNDARY, BoundaryMode.FIXED);
        // Set formatting so that the x-axis labels show as difference between now and the time.
        plot.setDomainValueFormat(new LabUtils.LabDateFormat());

        // Set up the range label along the y-axis.  Similar concept as label axis.
        plot.getRangeLabelWidget().setVisible(true);
        plot.getRangeLabelWidget().getLabelPaint().setColor(textColor);
        plot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(Y_AXIS_TEXT_SIZE);
        plot.getRangeLabelWidget().setClippingEnabled(false);
        plot.getRangeLabelWidget().setMarginLeft(Y_AXIS_LEFT_MARGIN);

        // Set the text size of the range labels and range origin
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(Y_AXIS_ORIGIN_TEXT_SIZE);
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(Y_AXIS_LABEL_TEXT_SIZE);
        // Set the color of the y-axis labels
        plot.getGraphWidget().getRangeLabelPaint().setColor(textColor);
        // Set the color of the y-axis origin line
        plot.getGraphWidget().getRangeOriginLinePaint().setColor(textColor);
        // Reduce the separation between the ticks on the y-axis and the labels
        plot.getGraphWidget().setRangeLabelTickExtension(0);

        // Set range boundaries (y-axis) initially to be between 0 and 100.  We will need to change
        // the boundaries based on the selected channel's max and min values.
        plot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(textColor);
        plot.setRangeValueFormat(new DecimalFormat("#"));

        // Disable plot markup
        plot.setMarkupEnabled(false);
    }

}
