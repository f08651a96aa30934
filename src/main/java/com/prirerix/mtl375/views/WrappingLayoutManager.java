package com.prirerix.mtl375.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list manager for RecyclerViews placed inside a ScrollView. LinearLayoutManager
 * auto-measures, so a wrap_content RecyclerView under a ScrollView lays out every row and takes
 * their full height, leaving the scrolling to the ScrollView.
 */
public class WrappingLayoutManager extends LinearLayoutManager {

    public WrappingLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
