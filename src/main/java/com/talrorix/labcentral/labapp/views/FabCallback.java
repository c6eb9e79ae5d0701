/*
 * Receives floating action button clicks routed by FabOnClickListener.
 */
package com.talrorix.labcentral.labapp.views;

import android.view.View;

public interface FabCallback {
    void fabOnClick(View view);
}
