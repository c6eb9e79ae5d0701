/*
 * Draws the theme's list divider under each visible row of a RecyclerView and reserves room for
 * it. The drawable is read once from the context's theme in the constructor. getItemOffsets leaves
 * a gap of the divider's height below each row, and onDraw paints the divider into that gap.
 */
package com.talrorix.labcentral.labapp.recycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private final Drawable _divider;

	public DividerItemDecoration(Context context) {
		// Reads listDivider from the context's theme. Index 0 matches the single entry in ATTRS,
		// and the TypedArray is recycled as soon as the drawable is taken.
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		_divider = a.getDrawable(0);
		a.recycle();
	}

	private static final int[] ATTRS = new int[]{
			android.R.attr.listDivider
	};

	@Override
	 public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		  // A theme without a list divider draws nothing.
		  Drawable divider = _divider;
		  if (divider == null) {
		   return;
		  }
		  int left = parent.getPaddingLeft();
		  // The divider spans the parent's width between its left and right padding.
		  int right = parent.getWidth() - parent.getPaddingRight();

		  final int childCount = parent.getChildCount();
		  for (int i = 0; i < childCount; i++) {
		   final View child = parent.getChildAt(i);

		   final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

		   // Starts just below the child, past its bottom margin and any animated vertical shift.
		   // For example, bottom 100, margin 4 and translation 2.4 give a top of 106.
		   final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
		   final int bottom = top + divider.getIntrinsicHeight();

		   divider.setBounds(left, top, right, bottom);
		   divider.draw(c);
		  }
		 }

		 @Override
		 public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			  Drawable divider = _divider;
			  // With no divider in the theme, no spacing is added, so rows sit flush.
			  if (divider != null) {
				   // Reserves the divider's intrinsic height under every item, the same height
				   // onDraw paints.
				   outRect.set(0, 0, 0, divider.getIntrinsicHeight());
			  }
		 }
}
