/*
 * Carries an endpoint's results back to the UI and tracks whether a request is in flight.
 * onPreExecute sets the downloading flag. postExecute runs the subclass's onPostExecute, clears
 * the flag, and asks the UI to refresh only when that call returned true.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.views.UpdateUiCallback;

import java.lang.ref.WeakReference;

/**
 * When constructing an async task on an endpoint, this handles the communication back
 */

public abstract class LabEndpointResultListener<T extends LabEndpoint> {
    /**
     * Held weakly so this listener does not keep the UI object alive. Until setCallback is called,
     * or after the target is collected, the UI calls below are dropped.
     */
    private WeakReference<UpdateUiCallback> _callback;
    private boolean _isDownloading;

    public void setCallback(UpdateUiCallback callback) {
        this._callback = new WeakReference<>(callback);
    }

    public boolean isDownloading() {
        return _isDownloading;
    }

    public void setDownloading(boolean downloading) {
        this._isDownloading = downloading;
    }

    public void promptForCredentials() {
        if (_callback == null)
            return;
        UpdateUiCallback callback = _callback.get();
        if (callback != null)
            callback.promptForCredentials();
    }

    public void onError(String result) {
        if (_callback == null)
            return;
        UpdateUiCallback callback = _callback.get();
        if (callback != null)
            callback.onError(result);
    }


    private void updateUi() {
        if (_callback == null)
            return;
        UpdateUiCallback callback = _callback.get();
        if (callback != null)
            callback.updateUi();
    }

    public abstract boolean onPostExecute(T endpoint);

    public void onPreExecute() {
        _isDownloading = true;
    }

    public void postExecute(T endpoint) {
        boolean updateUi = onPostExecute(endpoint);
        // The flag is cleared before updateUi runs, so the refreshed UI already sees isDownloading
        // as false.
        _isDownloading = false;
        if (updateUi)
            updateUi();
    }
}
