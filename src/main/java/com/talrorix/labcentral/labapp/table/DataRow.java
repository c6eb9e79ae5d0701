/*
 * Holds one test cell's values as a map from channel name to DataValue, each pairing a cached
 * string with the TextView that shows it. Values are added per channel with the DataValue
 * overload, later updated by channel name with the String overload, and read back by iteration,
 * which follows HashMap order, not column order.
 */
package com.talrorix.labcentral.labapp.table;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A row represents a single test cell.
 */
public class DataRow
    implements Iterable<DataValue>
    {
    /**
     * The test cell's name.
     */
    private final String _name;

    /**
     * Values for the test cell keyed on channels.
     */
    private final Map<String, DataValue> _values = new HashMap<>();


    public DataRow(String name)
        {
        _name = name;
        }


    public String getName()
        {
        return _name;
        }


    /**
     * Adding a second value for the same channel replaces the first.
     */
    public void setValue(String channel, DataValue value)
        {
        _values.put(channel, value);
        }


    public void setValue(String channel, String value)
        {
        // Only a channel added earlier is updated; an unknown channel is ignored and nothing is
        // created.
        DataValue data = _values.get(channel);
        if (data != null)
            data.setValue(value);
        }


    @Override
    public Iterator<DataValue> iterator()
        {
        return new DataValueIterator(_values);
        }


    private static final class DataValueIterator
        implements Iterator<DataValue>
        {
        private final Iterator<Map.Entry<String, DataValue>> _values;

        private DataValueIterator(Map<String, DataValue> values)
            {
            _values = values.entrySet().iterator();
            }


        @Override
        public boolean hasNext()
            {
            return _values.hasNext();
            }


        @Override
        public DataValue next()
            {
            return _values.next().getValue();
            }


        @Override
        public void remove()
            {
            // Removes the entry from the row's own map.
            _values.remove();
            }
        }
    }
