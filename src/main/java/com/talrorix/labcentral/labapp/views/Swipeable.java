/*
 * Contract SwipeCallback uses: remove, undo, Snackbar anchor, string resources.
 */
package com.talrorix.labcentral.labapp.views;

import android.view.View;

public interface Swipeable {

    void remove(int position);

    View getFab();

    void undo();

    int getRemovedString();

    int getUndoString();
}
