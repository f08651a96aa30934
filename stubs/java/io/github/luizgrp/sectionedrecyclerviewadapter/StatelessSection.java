// Stand-in for the SectionedRecyclerViewAdapter library's (1.0.x/1.1.x API) class
// io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection: a Section with a header layout
// and an item layout.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }
}
