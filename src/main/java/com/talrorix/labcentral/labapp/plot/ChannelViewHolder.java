/*
 * Binds one DataChannel to a table row and handles its taps and controls. Each holder keeps the
 * index it was created with and reports row taps to ChannelAdapter.onClick after highlighting
 * itself. setDataChannel stores the channel, sets the highlight and then calls the subclass's
 * update. Set-value rows open a dialog that checks the input and sends a SET command, button rows
 * confirm and then send the channel's message to its destination, and data rows show the value
 * with its running min and max. Commands run through LabWebservice, and SendCommandResultListener
 * shows the result as a toast if the context is still alive.
 */
package com.talrorix.labcentral.labapp.plot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.SendCommand;

/**
 * Base view holder for a channel row. Subclasses display the channel state
 * and its controls.
 */
public abstract class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Replaced on every rebind and read when a dialog or command is built, so these use the
     * channel bound most recently.
     */
    protected DataChannel _dataChannel;
    private final View _itemView;
    private final ChannelAdapter _adapter;
    /**
     * Fixed at creation and equal to this row's index in the adapter's lists.
     */
    private final int _position;

    protected ChannelViewHolder(ChannelAdapter adapter, View view, int position) {
        super(view);
        _itemView = view;
        // Makes the whole row tappable for selection, apart from controls that have their own
        // listeners.
        view.setOnClickListener(this);
        _adapter = adapter;
        _position = position;
    }

    View getItemView() {
        return _itemView;
    }

    public void setDataChannel(DataChannel dataChannel, boolean selected) {
        _dataChannel = dataChannel;

        if (selected)
            setSelected();
        else
            setUnselected();

        // Runs after the channel is stored, because each subclass's update reads _dataChannel.
        update();
    }

    @Override
    public void onClick(View view) {
        setSelected();

        if (null != _adapter) {
            _adapter.onClick(_dataChannel, _position);
        }
    }

    void setSelected() {
        _itemView.setBackgroundResource(R.drawable.rounded);
    }

    void setUnselected() {
        _itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    public abstract void update();

    public static class SetValueChannelViewHolder extends ChannelViewHolder {

        /**
         * With channel name PUMP1 and input 12.5, the command text is "SET PUMP1 12.5".
         */
        private static final String FORMAT_SEND_COMMAND_SET = "SET %s %s";
        /**
         * Compared with the byte length in the platform's default charset, so characters that take
         * several bytes count more than once.
         */
        private static final int MAX_LENGTH = 128;

        private final TextView _name;
        private final TextView _units;
        private final TextView _value;
        private final Button _set;

        public SetValueChannelViewHolder(@NonNull final ChannelAdapter adapter,
                                         int position,
                                         @NonNull View view,
                                         @NonNull final String testCell) {
            super(adapter, view, position);
            _name = view.findViewById(R.id.set_channel_name);
            _units = view.findViewById(R.id.set_channel_units);
            _value = view.findViewById(R.id.set_channel_value);
            _set = view.findViewById(R.id.set_channel_set);
            _set.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // If the context has been collected, the tap does nothing.
                    Context context = adapter.getContext().get();

                    if (null == context)
                        return;

                    final LayoutInflater inflater = LayoutInflater.from(context);
                    // Inflated without a parent because the dialog supplies the container through
                    // setView.
                    final View dialogView = inflater.inflate(R.layout.dialog_set_channel, null);
                    final EditText newValue = dialogView.findViewById(R.id.set_channel_new_value);
                    final TextView range = dialogView.findViewById(R.id.set_channel_range);

                    // create dialog box with EditText
                    // create command and pass in test cell
                    // send using LabWebservice

                    final AlertDialog setChannelDialog = new AlertDialog.Builder(context)
                            .setTitle(_name.getText())
                            .setMessage(context.getString(R.string.set_channel_format_current_value, _value.getText()))
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();

                    // A builder's positive button always closes the dialog, so the OK listener is
                    // replaced once the dialog is shown; bad input can then leave it open with the
                    // error written into range.
                    setChannelDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button okButton = setChannelDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The text is used as typed, without trimming.
                                    final String value = newValue.getText().toString();

                                    // Bounds are enforced unless lowEu and highEu are both zero,
                                    // and then the value must parse as a float within them
                                    // inclusive. A channel without bounds accepts free text of up
                                    // to MAX_LENGTH bytes.
                                    if (0.0f != _dataChannel.getLowEu() || 0.0f != _dataChannel.getHighEu()) {

                                        try {
                                            final Float parsed = Float.parseFloat(value);

                                            // With lowEu 0 and highEu 100, input 150 shows the
                                            // out-of-range message with both bounds, while 100
                                            // passes because the limits are inclusive.
                                            if (parsed < _dataChannel.getLowEu() || parsed > _dataChannel.getHighEu()) {
                                                range.setText(context.getString(R.string.set_channel_format_out_of_range,
                                                        _dataChannel.getLowEu(),
                                                        _dataChannel.getHighEu()));
                                                return;
                                            }
                                        } catch (NumberFormatException e) {
                                            range.setText(R.string.set_channel_bad_format);
                                            return;
                                        }
                                    } else if (value.getBytes().length > MAX_LENGTH) {
                                        // Only reached when both bounds are zero; for example, 129
                                        // ASCII characters are rejected and 128 pass.
                                        range.setText(context.getString(R.string.set_channel_format_string_too_long, MAX_LENGTH));
                                        return;
                                    }

                                    // The typed text, not the parsed float, is sent, so input 1e2
                                    // goes out as 1e2; set commands pass no destination.
                                    final SendCommand command = new SendCommand(testCell,
                                            null,
                                            String.format(FORMAT_SEND_COMMAND_SET, _dataChannel.getChannelName(), value),
                                            new SendCommandResultListener(adapter));
                                    new LabWebservice(context, command).execute();

                                    // The dialog closes as soon as the request is started, without
                                    // waiting for its result.
                                    setChannelDialog.dismiss();
                                }
                            });
                        }
                    });
                    setChannelDialog.show();
                }
            });
        }

        @Override
        public void update() {
            _name.setText(_dataChannel.getLabel());
            _units.setText(_dataChannel.getUnits());
            _value.setText(_dataChannel.getValue());
        }
    }

    /**
     * The confirmation dialog shows the channel's message and destination before anything is sent.
     */
    public static class ButtonChannelViewHolder extends ChannelViewHolder {

        private final Button _button;
        private final TextView _name;

        public ButtonChannelViewHolder(@NonNull final ChannelAdapter adapter,
                                       int position,
                                       @NonNull View view,
                                       @NonNull final String testCell) {
            super(adapter, view, position);

            _name = view.findViewById(R.id.button_label);

            _button = view.findViewById(R.id.button_button);
            _button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // If the context has been collected, the tap does nothing.
                    final Context context = adapter.getContext().get();

                    if (null == context)
                        return;

                    // Display a dialog notifying the user of the action they are taking
                    new AlertDialog
                            .Builder(context)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    final SendCommand command;

                                    // Destination and message come from the channel bound when OK
                                    // is pressed.
                                    command = new SendCommand(testCell,
                                            _dataChannel.getDestination(),
                                            _dataChannel.getMessage(),
                                            new SendCommandResultListener(adapter)
                                    );

                                    new LabWebservice(context, command).execute();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setTitle(_name.getText())
                            .setMessage(context.getString(R.string.button_channel_confirm,
                                    _dataChannel.getMessage(),
                                    _dataChannel.getDestination()))
                            .show();
                }
            });
        }

        @Override
        public void update() {
            _name.setText(_dataChannel.getLabel());
            // The row label comes from the channel label and the button caption from the channel
            // name.
            _button.setText(_dataChannel.getChannelName());
        }
    }

    public static class DataChannelViewHolder extends ChannelViewHolder {

        private final TextView _name;
        private final TextView _value;
        private final TextView _units;
        private final TextView _min;
        private final TextView _max;

        private final String _formatMin;
        private final String _formatMax;

        /**
         * Reads the two format strings once per holder; the adapter's context must still be
         * reachable here, since it is not checked for null.
         */
        public DataChannelViewHolder(@NonNull ChannelAdapter adapter, int position, @NonNull View view) {
            super(adapter, view, position);

            final Context context = adapter.getContext().get();
            _formatMin = context.getString(R.string.data_channel_format_min);
            _formatMax = context.getString(R.string.data_channel_format_max);

            _name = view.findViewById(R.id.data_channel_name);
            _units = view.findViewById(R.id.data_channel_units);
            _value = view.findViewById(R.id.data_channel_value);
            _min = view.findViewById(R.id.data_channel_min);
            _max = view.findViewById(R.id.data_channel_max);
        }

        @Override
        public void update() {
            _name.setText(_dataChannel.getLabel());
            _value.setText(_dataChannel.getValue());
            _units.setText(_dataChannel.getUnits());

            // Min and max are the running extremes kept by DataChannel.add; before any numeric
            // sample they hold its starting values of 1E30 and -1E30.
            if (_dataChannel.isNumeric()) {
                _min.setText(String.format(_formatMin, _dataChannel.getMin()));
                _max.setText(String.format(_formatMax, _dataChannel.getMax()));
            } else {
                // Non-numeric channels clear both fields so a rebind leaves no stale limits.
                _min.setText(null);
                _max.setText(null);
            }
        }
    }

    /**
     * Holds only the adapter and reaches the context through its weak reference when the result
     * arrives.
     */
    private static final class SendCommandResultListener extends LabEndpointResultListener<SendCommand> {

        private final ChannelAdapter _adapter;

        private SendCommandResultListener(ChannelAdapter adapter) {
            _adapter = adapter;
        }

        /**
         * Nothing is shown while the command is running.
         */
        @Override
        public void onPreExecute() {

        }

        @Override
        public boolean onPostExecute(SendCommand result) {
            final Context context = _adapter.getContext().get();

            if (null == context)
                return false;

            final String error = result.getError();
            // A null or empty error counts as success and gets a short toast; an error text is
            // shown for longer.
            if (TextUtils.isEmpty(error)) {
                Toast.makeText(context, "Command sent successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

}
