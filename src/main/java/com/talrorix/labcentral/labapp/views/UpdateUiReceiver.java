/*
 * Relays every broadcast it receives to a UI callback that is held only through a weak reference,
 * so registering this receiver does not by itself keep the callback object reachable.
 */
package com.talrorix.labcentral.labapp.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Forwards received broadcasts to a weakly held UI callback.
 */
public final class UpdateUiReceiver extends BroadcastReceiver {
    private final WeakReference<UpdateUiCallback> _updateUiCallback;

    public UpdateUiReceiver(final UpdateUiCallback updateUiCallback) {
        _updateUiCallback = new WeakReference<>(updateUiCallback);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // If the callback has already been garbage-collected, get() returns null and the broadcast
        // is silently dropped.
        final UpdateUiCallback updateUiCallback = _updateUiCallback.get();
        if (updateUiCallback != null) {
            updateUiCallback.updateUi();
        }
    }
}
