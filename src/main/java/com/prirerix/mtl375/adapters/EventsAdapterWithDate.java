/*
 * Feeds a vertical list of events into rows drawn by EventViewBinderWithDate, without giving the
 * binder any fragment. The list starts empty. setEvents replaces it with a copy, logs it, and
 * redraws every row. Each holder builds one binder when it is created and forwards every bind to
 * it.
 */
package com.prirerix.mtl375.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.views.EventViewBinderWithDate;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapterWithDate extends RecyclerView.Adapter<EventsAdapterWithDate.ViewHolder> {
    private static final String TAG = EventsAdapterWithDate.class.getSimpleName();

    private AppCompatActivity activity;
    private List<Event> events = new ArrayList<>();

    public EventsAdapterWithDate(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setEvents(List<Event> events) {
        this.events = new ArrayList<>(events);
        // The whole list is serialized to JSON and logged on every update, so the work grows with
        // the number of events.
        Log.i(TAG, "EventsAdapter events " + new Gson().toJson(this.events));
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "on create ViewHolder view type " + viewType);
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_vertical_event_list, parent, false);
        // The same activity is handed to every holder and its binder.
        return new ViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(events.get(position));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        public EventViewBinderWithDate eventViewBinder;
        private AppCompatActivity activity;

        public ViewHolder(View v, AppCompatActivity activity) {
            super(v);
            this.rootView = v;
            // No fragment is set on this binder, unlike in EventsAdapter.
            eventViewBinder  = new EventViewBinderWithDate(v, activity);
            this.activity = activity;
        }

        public void bind(Event e) {
            // All drawing for the row is delegated to the binder.
            eventViewBinder.bind(e);
        }
    }
}
