package com.prirerix.mtl375.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * Vertical list manager for RecyclerViews placed inside a ScrollView: a wrap_content RecyclerView
 * under a ScrollView lays out every row and takes their full height, leaving the scrolling to the
 * ScrollView.
 */
public class WrappingLayoutManager extends LinearLayoutManager {

    public WrappingLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    /**
     * A ScrollView measures its content with an unspecified height that still carries the space
     * left on screen; reporting no height then makes the fill lay out every row, not only those
     * that fit in that space.
     */
    @Override
    public int getHeight() {
        return getHeightMode() == View.MeasureSpec.UNSPECIFIED ? 0 : super.getHeight();
    }
}
