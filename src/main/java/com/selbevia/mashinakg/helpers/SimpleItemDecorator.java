/*
 * Item decoration for a RecyclerView that skips items whose view type is 0. Every other item gets
 * a one-pixel bottom offset and a divider drawn over it at its bottom edge. When the horizontal
 * flag is set, which it is by default, each item also gets the given space on its left and right.
 */
package com.selbevia.mashinakg.helpers;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemDecorator extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    int space;
    boolean isHorizontalLayout = true;

    public SimpleItemDecorator(Drawable divider, int space) {
        this.space = space;
        mDivider = divider;
    }

    public SimpleItemDecorator(Drawable divider, int space, boolean isHorizontal) {
        this.space = space;
        this.isHorizontalLayout = isHorizontal;
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemPosition = parent.getChildAdapterPosition(view);
        // View type 0 gets no offset; all other types reserve one pixel below for the divider.
        if (parent.getAdapter().getItemViewType(itemPosition) == 0) {
            outRect.setEmpty();
        } else {
            outRect.set(0, 0, 0, 1);
        }
        // Applies to both item kinds and overrides any left or right value set above.
        if (isHorizontalLayout) {
            outRect.right = space;
            outRect.left = space;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent,
                           RecyclerView.State state) {
        // The divider spans the parent's width minus its horizontal padding, not the child's
        // width.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int itemPosition = parent.getChildAdapterPosition(child);
            if (parent.getAdapter().getItemViewType(itemPosition) != 0) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();

                // Drawn below the child's bottom margin, with the drawable's intrinsic height.
                // Because it is drawn in onDrawOver, it covers anything in that band.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
