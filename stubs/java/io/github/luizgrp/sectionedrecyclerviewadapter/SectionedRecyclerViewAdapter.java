// Stand-in for the SectionedRecyclerViewAdapter library's (1.0.x/1.1.x API) class
// io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter: a RecyclerView adapter
// showing its sections one after the other, in the order their tags were first added (adding under
// a tag already present replaces that section in place). Each section takes one header row and
// then its items. The view type of a row is 2 * (index of its section) for a header and that plus 1
// for an item, so 0 is the first section's header.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPES_PER_SECTION = 2;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    public SectionedRecyclerViewAdapter() {
    }

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    /** The section added under tag, or null. */
    public Section getSection(String tag) {
        return sections.get(tag);
    }

    /** The section that shows the row at position. */
    public Section getSectionForPosition(int position) {
        return sectionList().get(sectionIndexForPosition(position));
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = sectionIndexForPosition(position);
        int kind = positionInSection(position) < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        return index * VIEW_TYPES_PER_SECTION + kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionList().get(viewType / VIEW_TYPES_PER_SECTION);
        boolean header = viewType % VIEW_TYPES_PER_SECTION == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.getHeaderResourceId() : section.getItemResourceId(), parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        int inSection = positionInSection(position);
        if (inSection < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, inSection);
        }
    }

    private List<Section> sectionList() {
        return new ArrayList<>(sections.values());
    }

    private int sectionIndexForPosition(int position) {
        int start = 0;
        int index = 0;
        for (Section section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return index;
            }
            start = end;
            index++;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** The item index inside the row's section, or -1 for the section's header. */
    private int positionInSection(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return position - start - 1;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
