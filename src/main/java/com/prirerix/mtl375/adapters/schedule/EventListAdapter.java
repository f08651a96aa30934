/*
 * Provides one date section for a sectioned RecyclerView. The header shows the day name, date and
 * GMT string for that date, and each row is an Event drawn by an EventViewBinder. The fragment
 * from setFragment is handed to each binder only when its holder is created, so it must be set
 * before the section's item holders are built. Header formatting uses Event.timeZone() for all
 * three strings.
 */
package com.prirerix.mtl375.adapters.schedule;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.views.EventViewBinder;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventListAdapter extends StatelessSection {
    private Date date;
    private List<Event> events;
    private AppCompatActivity activity;
    private Fragment fragment;

    public EventListAdapter(Date date, List<Event> events, AppCompatActivity activity) {
        // These are the header layout and the per-event item layout that the sectioned adapter
        // inflates for this section.
        super(R.layout.adapter_schedule_event_header, R.layout.adapter_vertical_event_list);
        this.date = date;
        // A null list becomes an empty one, so getContentItemsTotal returns 0 and the section
        // shows only its header.
        if(events != null) {
            this.events = new ArrayList<>(events);
        } else {
            this.events = new ArrayList<>();
        }
        this.activity = activity;
    }

    /**
     * Only holders created after this call receive the fragment. Holders that already exist keep
     * the value they were built with, which may be null.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int getContentItemsTotal() {
        return events.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        headerHolder.eventDayTextView.setText(AGUtils.toDayNameString(date, Event.timeZone()));
        headerHolder.eventDateTextView.setText(AGUtils.toDayMonthYearString(date, Event.timeZone()));
        headerHolder.eventGMTTextView.setText(AGUtils.toGMTDateString(date, Event.timeZone()));
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // The fragment is read here, once per holder, and not on each bind.
        return new ItemViewHolder(view, activity, fragment);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // The position counts from the start of this section's items, not from the start of the
        // whole list, so it indexes events directly.
        Event event = events.get(position);

        itemHolder.eventViewBinder.bind(event);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView eventDayTextView;
        public final AppCompatTextView eventDateTextView;
        public final AppCompatTextView eventGMTTextView;

        public HeaderViewHolder(View view) {
            super(view);

            eventDayTextView = view.findViewById(R.id.header_event_day_textview);
            eventDateTextView = view.findViewById(R.id.header_event_date_textview);
            eventGMTTextView = view.findViewById(R.id.header_event_GMT_textview);
        }
    }

    /**
     * Each holder builds one EventViewBinder when it is created and reuses it for every event
     * bound to it later.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        public EventViewBinder eventViewBinder;
        private AppCompatActivity activity;

        public ItemViewHolder(View view, AppCompatActivity activity, Fragment fragment) {
            super(view);
            rootView = view;
            eventViewBinder = new EventViewBinder(view, activity);
            eventViewBinder.setFragment(fragment);
            this.activity = activity;
        }
    }
}
