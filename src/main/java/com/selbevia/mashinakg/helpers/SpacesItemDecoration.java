/*
 * Gives grid or list items even spacing: the RecyclerView gets half the space as padding on every
 * side, and each item gets half on its left and right and the full space below. For space 16,
 * adjacent items sit 16 apart and the outer left and right edges total 16, while the top edge gets
 * only the padding of 8.
 */
package com.selbevia.mashinakg.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpace;

    public SpacesItemDecoration(int space) {
        // Integer division rounds odd values down, so 15 yields 7.
        this.halfSpace = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Padding is set once, detected by the left padding. Turning off clipToPadding lets items
        // scroll into the padded area.
        if (parent.getPaddingLeft() != halfSpace) {
            parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
            parent.setClipToPadding(false);
        }

        outRect.top = 0;
        outRect.bottom = halfSpace * 2;
        outRect.left = halfSpace;
        outRect.right = halfSpace;
    }
}
