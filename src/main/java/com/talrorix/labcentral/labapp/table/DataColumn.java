package com.talrorix.labcentral.labapp.table;

import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * A column represents a channel.
 */
public class DataColumn
    {
    /**
     * The channel's name.
     */
    private final String _name;

    /**
     * Columns cannot guarantee all cell values are initialized. When the initial values come
     * down it is easier to guarantee that the text fits if there is a placeholder in the UI to
     * let the cells resize as necessary.
     */
    private final WeakReference<TextView> _dummyHeader;

    /**
     * Holds the dummy header weakly, so a column that outlives its view does not keep the view
     * alive.
     */
    public DataColumn(String name, TextView dummyHeader)
        {
        _name = name;
        _dummyHeader = new WeakReference<>(dummyHeader);
        }


    public String getName()
        {
        return _name;
        }


    /**
     * Returns null once the header view has been collected.
     */
    public TextView getDummyHeader()
        {
        return _dummyHeader.get();
        }
    }
