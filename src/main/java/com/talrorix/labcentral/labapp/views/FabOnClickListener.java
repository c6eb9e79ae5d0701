/*
 * Forwards FAB clicks to a weakly held FabCallback, so this listener never keeps its screen alive;
 * once that screen is collected, clicks do nothing.
 */
package com.talrorix.labcentral.labapp.views;

import android.view.View;

import java.lang.ref.WeakReference;

public final class FabOnClickListener implements View.OnClickListener {

    private final WeakReference<FabCallback> _fabCallback;

    public FabOnClickListener(FabCallback fabCallback) {
        _fabCallback = new WeakReference<>(fabCallback);
    }

    @Override
    public void onClick(View view) {
        FabCallback cb = _fabCallback.get();
        if (cb != null) cb.fabOnClick(view);
    }
}
