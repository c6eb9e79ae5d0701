/*
 * Screen callbacks: refresh the list, show an error, request credentials.
 */
package com.talrorix.labcentral.labapp.views;

public interface UpdateUiCallback {

    void updateUi();
    void onError(String errorString);
    void promptForCredentials();
}
