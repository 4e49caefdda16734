/*
 * Adds list decorations driven by view type. Items of view type 0 get no vertical offset and no
 * divider, while every other item gets a one-pixel bottom offset and has the divider drawable
 * painted just below it, on top of the content. In horizontal mode (the default), each item, type
 * 0 included, also gets the given space on its left and right.
 */
package com.selbevia.mashinakg.common;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    int space;
    boolean isHorizontalLayout = true;

    public SimpleItemDecorator(Drawable divider, int space) {
        this.space = space;
        mDivider = divider;
    }

    public SimpleItemDecorator(Drawable divider, int space, boolean isHorizontalLayout) {
        this.space = space;
        this.isHorizontalLayout = isHorizontalLayout;
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // Type 0 is treated as an item without a separator; every other type gets one.
        int viewType = parent.getAdapter().getItemViewType(position);
        if (viewType == 0) {
            outRect.setEmpty();
        } else {
            outRect.set(0, 0, 0, 1);
        }

        // Applied after the vertical offsets, so the left and right space reaches every item.
        if (isHorizontalLayout) {
            outRect.right = space;
            outRect.left = space;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The divider spans the parent's width inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(child);
            int viewType = parent.getAdapter().getItemViewType(position);
            if (viewType != 0) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts just under the child's bottom margin, e.g. child bottom 200
                // and margin 8 with a drawable of intrinsic height 2 gives the band 208 to 210.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
