/*
 * Drawer item with badge support that can also paint a background color on its row. Of the two
 * builder methods, the last one called sets the color. It is applied after the base class binds
 * the row, and with no color set the row stays as the base class drew it.
 */
package com.selbevia.mashinakg.helpers;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;

import java.util.List;

public class CustomPrimaryDrawerItem extends AbstractBadgeableDrawerItem<CustomPrimaryDrawerItem> {
    private ColorHolder background;

    public CustomPrimaryDrawerItem withBackgroundColor(@ColorInt int color) {
        this.background = ColorHolder.fromColor(color);
        return this;
    }

    public CustomPrimaryDrawerItem withBackgroundRes(@ColorRes int color) {
        this.background = ColorHolder.fromColorRes(color);
        return this;
    }

    @Override
    public void bindView(@NonNull AbstractBadgeableDrawerItem.ViewHolder viewHolder, @NonNull List payloads) {
        // The base binding runs first so that it cannot overwrite the background applied next.
        super.bindView(viewHolder, payloads);
        if (this.background != null) {
            this.background.applyToBackground(viewHolder.itemView);
        }
    }
}
