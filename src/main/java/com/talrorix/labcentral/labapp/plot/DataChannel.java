/*
 * Holds one channel's configuration, its latest text value and recent numeric samples, and serves
 * them to androidplot as an XYSeries and to Android as a Parcelable. Whether the channel is
 * numeric is fixed once in the constructor. For numeric channels, add parses each sample, drops
 * the oldest values so there are never more values than timestamps, and updates the running min
 * and max. The timestamp list comes from the caller and is kept by reference, and getX and getY
 * align the stored values with the newest timestamps. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.talrorix.labcentral.labapp.plot;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrorix.labcentral.labapp.LabUtils;
import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.List;

public class DataChannel implements XYSeries, Parcelable {

    //region Static Members

    public static final Creator<DataChannel> CREATOR = new Creator<DataChannel>() {
        @Override
        public DataChannel createFromParcel(Parcel parcel) {
            return new DataChannel(parcel);
        }

        @Override
        public DataChannel[] newArray(int i) {
            return new DataChannel[i];
        }
    };

    //endregion

    //region Members

    private final List<Float> _values = new ArrayList<>();
    private final String _label;
    private final boolean _isNumeric;
    private final String _channelName;
    private final String _units;
    private final float _lowEu; // Engineering units
    private final float _highEu; // Engineering units
    private final float _lowLimit; // Engineering units
    private final float _highLimit; // Engineering units
    private final String _controlType;
    private final String _destination;
    private final String _message;

    /**
     * Not set by the constructor, whose value argument only decides _isNumeric; it stays null
     * until the first add.
     */
    private String _value;
    private float _min;
    private float _max;
    /**
     * Set from the constructor argument by reference, so timestamps the caller appends are seen
     * here; nothing here adds to it.
     */
    private List<Long> _times = new ArrayList<>();
    //endregion

    //region Construction

    public DataChannel(String label,
                       String value,
                       @Nullable String channelName,
                       @Nullable String units,
                       float lowEu,
                       float highEu,
                       float lowLimit,
                       float highLimit,
                       @Nullable String controlType,
                       @Nullable String destination,
                       @Nullable String message,
                       @NonNull List<Long> currentTimes) {
        _label = label;
        // Decided once from the first value; a channel created non-numeric keeps every later
        // sample as text only.
        _isNumeric = LabUtils.isNumeric(value);
        _channelName = channelName;
        _units = units;
        _lowEu = lowEu;
        _highEu = highEu;
        _lowLimit = lowLimit;
        _highLimit = highLimit;
        _controlType = controlType;
        _destination = destination;
        _message = message;
        _times = currentTimes;

        // Start min and max beyond any expected value so the first sample replaces them
        _min = 1E30F;
        _max = -1E30F;
    }

    private DataChannel(Parcel in) {
        _label = in.readString();
        _channelName = in.readString();
        _units = in.readString();
        _lowEu = in.readFloat();
        _highEu = in.readFloat();
        _lowLimit = in.readFloat();
        _highLimit = in.readFloat();
        _isNumeric = (in.readByte() == 1);
        _controlType = in.readString();
        _destination = in.readString();
        _message = in.readString();

        // Fills the lists created by the field initialisers, so a restored channel's time list is
        // its own and no longer shared with a caller.
        in.readList(_values, List.class.getClassLoader());
        in.readList(_times, List.class.getClassLoader());

        _value = in.readString();
        _min = in.readFloat();
        _max = in.readFloat();
    }

    //endregion

    //region Currently Used Methods
    public void add(String data) {
        // Non-numeric channels skip parsing and only keep the latest text.
        if (_isNumeric) {
            try {
                // Text that does not parse returns before _value is updated, so the last good
                // value stays on screen.
                float floatdata = Float.valueOf(data);
                _values.add(floatdata);

                // Truncate our previous values if they're larger than we need
                while (_values.size() > _times.size()) {
                    // With 3 timestamps and 3 values, a fourth value removes the oldest, leaving
                    // 3; with no timestamps, every value is removed at once.
                    _values.remove(0);
                }

                if (floatdata < _min)
                    _min = floatdata;
                if (floatdata > _max)
                    _max = floatdata;
            } catch (NumberFormatException e) {
                return;
            }
        }

        _value = data;
    }

    @Override
    public String getTitle() {
        return _label;
    }

    @Override
    public int size() {
        // Counts from the longer of the two lists, which is normally the time list. Without a
        // value there is no point to plot, whatever the times.
        return _values.isEmpty() ? 0 : Math.max(_times.size(), _values.size());
    }

    @Override
    public Number getX(int index) {
        // With 5 times and 3 values, off is 2: indices 0, 1 and 2 all map to times[2], and indices
        // 3 and 4 map to times[3] and times[4]; when off is negative, index is used directly.
        int off = _times.size()-_values.size();
        int myindex;
        if (0 <= off && index < off) {
            if (index < off)
                myindex = off - index;
            else
                myindex = 0;
        } else {
            myindex = 0;
        }
        return _times.get(index + myindex);
    }

    @Override
    public Number getY(int index) {
        int off = _times.size()-_values.size();

        // With off 2, indices 0 to 2 return values[0] and indices 3 and 4 return values[1] and
        // values[2], so together with getX the oldest value repeats at times[2].
        if (off >= index)
            return _values.get(0);
        return _values.get(index - off);
    }

    //endregion

    //region plain java Methods

    public String getLabel() {
        return _label;
    }

    public String getChannelName() {
        return _channelName;
    }

    public String getValue() {
        return _value;
    }

    public String getUnits() {
        return _units;
    }

    public float getLowEu() {
        return _lowEu;
    }

    public float getHighEu() {
        return _highEu;
    }

    public float getLowLimit() {
        return _lowLimit;
    }

    public float getHighLimit() {
        return _highLimit;
    }

    public boolean isNumeric() {
        return _isNumeric;
    }

    public String getControlType() {
        return _controlType;
    }

    public String getDestination() {
        return _destination;
    }

    public String getMessage() {
        return _message;
    }

    public float getMin() {
        return _min;
    }

    public float getMax() {
        return _max;
    }

    //endregion

    //region Parcelable Implementation

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any change to this order must be made in the Parcel constructor too; for example,
        // _isNumeric goes as byte 1 or 0 between the four floats and the control type.
        parcel.writeString(_label);
        parcel.writeString(_channelName);
        parcel.writeString(_units);
        parcel.writeFloat(_lowEu);
        parcel.writeFloat(_highEu);
        parcel.writeFloat(_lowLimit);
        parcel.writeFloat(_highLimit);
        parcel.writeByte((byte) (_isNumeric ? 1 : 0));
        parcel.writeString(_controlType);
        parcel.writeString(_destination);
        parcel.writeString(_message);
        parcel.writeList(_values);
        parcel.writeList(_times);
        parcel.writeString(_value);
        parcel.writeFloat(_min);
        parcel.writeFloat(_max);
    }

    //endregion
}
