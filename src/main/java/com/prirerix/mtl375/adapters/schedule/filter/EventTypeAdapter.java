/*
 * Provides a section of checkable event-type rows, each with an icon, under a header, for a filter
 * screen. setEventTypes supplies the rows and setFilter the current selections. A row is checked
 * when the filter holds an event type with the same name. Icons come from a map keyed by the
 * string form of each EventTypeName value. Taps flip the checkbox views and call the
 * MoreFilterFragment listener; the filter itself is never changed here.
 */
package com.prirerix.mtl375.adapters.schedule.filter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.fragments.schedule.filter.MoreFilterFragment;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.EventType;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventTypeAdapter extends StatelessSection {
    private static final String TAG = EventTypeAdapter.class.getSimpleName();

    /**
     * The keys are EventTypeName values turned into strings, and lookups use an EventType's name.
     * So a type's icon shows only when its name equals one of those strings exactly. For example,
     * a name equal to Free.toString() gets event_tag_free.
     */
    private Map<String, Integer> icons = new HashMap<>();
    /**
     * This stays null until setEventTypes is called, and getContentItemsTotal reads its size, so
     * setEventTypes must come first.
     */
    private List<EventType> eventTypes;
    private String header;
    private AppCompatActivity activity;
    private Filter filter;
    private MoreFilterFragment.MoreFilterFragmentListener mListener;

    public EventTypeAdapter(String header, AppCompatActivity activity, MoreFilterFragment.MoreFilterFragmentListener listener) {
        // The header layout is the same as the district filter's, but rows use their own layout,
        // which has an icon.
        super(R.layout.adapter_schedule_filter_header, R.layout.adapter_schedule_more_filter);
        this.header = header;
        icons.put(EventType.EventTypeName.Free.toString(), R.drawable.event_tag_free);
        icons.put(EventType.EventTypeName.Paid.toString(), R.drawable.event_tag_paid);
        icons.put(EventType.EventTypeName.Inside.toString(), R.drawable.event_tag_interior);
        icons.put(EventType.EventTypeName.Outside.toString(), R.drawable.event_tag_exterior);

        this.activity = activity;
        this.mListener = listener;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setEventTypes(List<EventType> eventTypes) {
        if(eventTypes != null) {
            this.eventTypes = new ArrayList<>(eventTypes);
        } else {
            this.eventTypes = new ArrayList<>();
        }
    }

    @Override
    public int getContentItemsTotal() {
        return eventTypes.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.titleTextView.setText(header);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view, activity);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        final EventType eventType = eventTypes.get(position);
        // For a null entry the whole bind is skipped, so the holder keeps the text, icon, checkbox
        // state and click listeners from its last bind.
        if(eventType != null) {
            // The event type is serialised to JSON with a new Gson instance on every bind, only so
            // it can be logged.
            Log.i(TAG, "bind type " + new Gson().toJson(eventType));
            itemHolder.nameTextView.setText(eventType.displayName);
            // When no icon matches the name, the image view is left unchanged, which on a reused
            // holder means the previous row's icon.
            if (icons.get(eventType.name) != null) {
                itemHolder.filterImageView.setImageResource(icons.get(eventType.name));
            }
            // The row is reset to unchecked first, because holders are reused. The filter loop
            // below then checks it where it matches.
            itemHolder.selectedImageView.setVisibility(View.GONE);
            itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

            if (filter != null) {
                // A match is found by comparing name strings, not ids or object identity. For
                // example, any filter entry whose name equals this row's name checks the row.
                for (EventType et : filter.eventTypes) {
                    if (et.name.equals(eventType.name)) {
                        itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                        itemHolder.unselectedImageView.setVisibility(View.GONE);
                    }
                }
            }

            // These listeners are replaced on each bind and capture this row's event type. They
            // flip only the checkbox views; whether the row stays checked after a rebind depends
            // on the filter.
            itemHolder.unselectedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                    itemHolder.unselectedImageView.setVisibility(View.GONE);

                    if (mListener != null) {
                        mListener.onTypeItemSelected(eventType);
                    }
                }
            });

            // This mirrors the listener above: it unchecks the row and reports the type as
            // unselected.
            itemHolder.selectedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemHolder.selectedImageView.setVisibility(View.GONE);
                    itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

                    if (mListener != null) {
                        mListener.onTypeItemUnSelected(eventType);
                    }
                }
            });
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView titleTextView;

        public HeaderViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.title_textview);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private AppCompatActivity activity;
        private AppCompatTextView nameTextView;
        /**
         * This is the icon slot, filled from the icons map when the type's name has an entry.
         */
        private AppCompatImageView filterImageView;
        private AppCompatImageButton unselectedImageView;
        private AppCompatImageButton selectedImageView;

        public ItemViewHolder(View view, AppCompatActivity activity) {
            super(view);
            rootView = view;
            this.activity = activity;
            nameTextView = view.findViewById(R.id.filter_textview);
            filterImageView = view.findViewById(R.id.filter_imageview);
            unselectedImageView = view.findViewById(R.id.filter_checkbox_unselected);
            selectedImageView = view.findViewById(R.id.filter_checkbox_selected);
        }
    }

}
