/*
 * Turns a left or right swipe on a RecyclerView row into a removal through a Swipeable, then shows
 * a long Snackbar anchored on its FAB. The Snackbar's action calls undo on the same Swipeable.
 * Both this callback and the undo listener hold only weak references, so after the screen is
 * collected, swipes and undo taps do nothing.
 */
package com.talrorix.labcentral.labapp.views;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public final class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final WeakReference<Swipeable> _swipeable;

    public SwipeCallback(Swipeable swipeable) {
        super(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        _swipeable = new WeakReference<>(swipeable);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
        // Returning false refuses every drag, so rows never change places.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Swipeable s = _swipeable.get();

        if (s != null) {
            s.remove(viewHolder.getAdapterPosition());
            // The two ints from the Swipeable are passed to Snackbar as string resource ids.
            Snackbar.make(s.getFab(),
                    s.getRemovedString(),
                    Snackbar.LENGTH_LONG)
                    .setAction(s.getUndoString(), new UndoClickListener(s))
                    .show();
        }
    }

    private static final class UndoClickListener implements View.OnClickListener {

        private final WeakReference<Swipeable> _swipeable;

        private UndoClickListener(Swipeable swipeable) {
            _swipeable = new WeakReference<>(swipeable);
        }

        @Override
        public void onClick(View view) {
            Swipeable s = _swipeable.get();
            if (s != null) s.undo();
        }
    }
}
