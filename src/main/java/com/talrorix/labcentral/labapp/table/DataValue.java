package com.talrorix.labcentral.labapp.table;

import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * A cell represents the value at an intersection of a channel with a test cell.
 */
public class DataValue
    {
    /**
     * The index into the array of columns at which this cell's value is located.
     */
    private final int _column;

    /**
     * The actual cell in the visual representation, nullable.
     */
    private final WeakReference<TextView> _view;

    /**
     * The cached value for this cell.
     */
    private String _value;


    /**
     * @param column
     *     The index into the data structures at which this cell's value is located.
     * @param view
     *     The view that displays the value in the UI. This field is nullable.
     */
    public DataValue(int column, TextView view)
        {
        _column = column;
        // Held weakly so the value does not keep a discarded view alive. A null view stays null.
        _view = new WeakReference<>(view);
        }


    /**
     * Null if no view was given or if it has been collected. Callers must check.
     */
    public TextView getView()
        {
        return _view.get();
        }


    public int getColumn()
        {
        return _column;
        }


    /**
     * Only caches the text. The view is not updated here.
     */
    public void setValue(String value)
        {
        _value = value;
        }


    public String getValue()
        {
        return _value;
        }
    }
