/*
 * Lays out a RecyclerView as a grid of spanCount columns and lets a screen freeze scrolling on
 * either axis while it runs. The setters only store flags. RecyclerView asks canScrollVertically
 * and canScrollHorizontally whenever it handles a drag or fling, so a change applies on the next
 * gesture without a new layout.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import java.util.List;

/**
 * A GridLayoutManager whose scrolling can be switched off in each direction.
 */
public class MyGridLayoutManager extends GridLayoutManager {
    private final List<?> items;
    private boolean verticalScrollEnabled = true;
    private boolean horizontalScrollEnabled = true;

    public MyGridLayoutManager(Context context, int spanCount, List<?> items) {
        super(context, spanCount);
        this.items = items;
    }

    public void setVerticalScrollEnabled(boolean enabled) {
        verticalScrollEnabled = enabled;
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        horizontalScrollEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        verticalScrollEnabled = enabled;
        horizontalScrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold. A false flag blocks the axis, but a true flag still defers to
        // the grid's orientation, so a vertical grid never scrolls sideways whatever
        // horizontalScrollEnabled says.
        return verticalScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontalScrollEnabled && super.canScrollHorizontally();
    }
}
