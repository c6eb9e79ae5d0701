package com.talrorix.labcentral.labapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Hides the FAB while content scrolls down and shows it on scrolling up. CoordinatorLayout uses
 * the (Context, AttributeSet) constructor when the behavior is named in a layout.
 */
public class ScrollAwareFabBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareFabBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        // Ensure we react to vertical scrolling
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                               final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only the consumed distance counts. A scroll with dyConsumed of zero, such as one past
        // the end of the list, leaves the FAB as it is.
        if (dyConsumed > 0) { // User scrolled down and the FAB is currently visible -> hide the FAB
            if (child.getVisibility() == View.VISIBLE) {
                // hide() leaves the FAB GONE, and CoordinatorLayout sends no nested scroll to a
                // GONE child, so it is left INVISIBLE to be shown again on scrolling up.
                child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        fab.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } else if (dyConsumed < 0) { // User scrolled up and the FAB is currently not visible -> show the FAB
            if (child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }
    }
}
