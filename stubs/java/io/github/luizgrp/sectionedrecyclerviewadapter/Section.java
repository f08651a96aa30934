// Stand-in for the SectionedRecyclerViewAdapter library's (1.0.x/1.1.x API) class
// io.github.luizgrp.sectionedrecyclerviewadapter.Section: a header row followed by
// getContentItemsTotal() item rows, each kind inflated from its layout resource and bound through
// its own view holder.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {

    private final int headerResourceId;
    private final int itemResourceId;

    protected Section(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    final int getHeaderResourceId() {
        return headerResourceId;
    }

    final int getItemResourceId() {
        return itemResourceId;
    }

    /** Rows of this section in the adapter: its header plus its items. */
    final int getSectionItemsTotal() {
        return 1 + getContentItemsTotal();
    }

    public abstract int getContentItemsTotal();

    /** A holder for the inflated header; sections with data in the header return their own. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /** Binds the header; a header without data has nothing to bind. */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the item at position, counted from 0 inside this section. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
