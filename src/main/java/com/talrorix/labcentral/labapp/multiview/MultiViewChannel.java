/*
 * ActiveAndroid model stored in the "multiview_channels" table. Each row links one multiview to a
 * test cell and channel pair and gives it a plot color. Deleting the parent multiview also deletes
 * its channel rows through the cascading foreign key. The PlotFragment is kept only in memory and
 * is not saved.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.graphics.Color;

import com.talrorix.labcentral.labapp.plot.PlotFragment;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "multiview_channels")
public class MultiViewChannel extends Model {

    /**
     * Column name that MultiView.items() passes to getMany; it must match the _multiview field
     * below, whose name is the column name.
     */
    static final String FOREIGN_KEY_MULTIVIEW = "_multiview";
    private static final String FORMAT_NAME = "%1$s : %2$s";
    /**
     * New channels start blue; the copy constructor keeps the source's color instead.
     */
    private static final int DEFAULT_COLOR = Color.BLUE;

    @Column(onDelete = Column.ForeignKeyAction.CASCADE)
    private MultiView _multiview;
    @Column
    private String _testCell;
    @Column
    private String _channel;
    @Column
    private int _color;

    /**
     * Not a column, so it is never saved, and the copy constructor leaves it null.
     */
    private PlotFragment _plot;

    public MultiViewChannel() {

    }

    /**
     * Copies the columns but not the row id, so saving the copy inserts a new row.
     */
    public MultiViewChannel(MultiViewChannel copy) {

        _multiview = copy._multiview;
        _testCell = copy._testCell;
        _channel = copy._channel;
        _color = copy._color;
    }

    public MultiViewChannel(MultiView multiview, String testCell, String channel) {

        _multiview = multiview;
        _testCell = testCell;
        _channel = channel;
        _color = DEFAULT_COLOR;
    }

    public MultiView getMultiview() {
        return _multiview;
    }

    public String getTestCell() {
        return _testCell;
    }

    public void setTestCell(String testCell) {
        _testCell = testCell;
    }

    public String getChannel() {
        return _channel;
    }

    public void setChannel(String channel) {
        _channel = channel;
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        this._color = color;
    }

    public PlotFragment getPlot() {
        return _plot;
    }

    public void setPlot(PlotFragment plot) {
        _plot = plot;
    }

    /**
     * Joins the test cell and channel with " : ", e.g. test cell "TC1" and channel "Temp" give
     * "TC1 : Temp".
     */
    public String getName() {

        return String.format(FORMAT_NAME, _testCell, _channel);
    }
}
