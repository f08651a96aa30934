/*
 * Feeds a vertical list of events into rows whose drawing is done entirely by
 * EventViewBinderWithDate. The list starts empty. setEvents replaces it with a copy and redraws
 * every row. The fragment given to setFragment is handed to each binder only when its row is
 * created, so it must be set before rows are built to reach all of them.
 */
package com.prirerix.mtl375.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.views.EventViewBinderWithDate;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    private static final String TAG = EventsAdapter.class.getSimpleName();
    private Fragment fragment;

    private AppCompatActivity activity;
    private List<Event> events = new ArrayList<>();

    public EventsAdapter(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setEvents(List<Event> events) {
        // The adapter works on its own copy, so later changes to the caller's list do not affect
        // the rows until setEvents is called again.
        this.events = new ArrayList<>(events);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "on create ViewHolder view type " + viewType);
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_vertical_event_list, parent, false);
        // The fragment is captured at this point. Rows created before setFragment keep the value
        // they got here, which may be null.
        return new ViewHolder(v, activity, fragment);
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

        public ViewHolder(View v, AppCompatActivity activity, Fragment fragment) {
            super(v);
            this.rootView = v;
            eventViewBinder  = new EventViewBinderWithDate(v, activity);
            // The binder receives the fragment once and keeps it for the life of this holder.
            eventViewBinder.setFragment(fragment);
            this.activity = activity;
        }

        public void bind(Event e) {
            // Everything about the row's contents and taps is left to the binder; this holder only
            // forwards the event.
            eventViewBinder.bind(e);
        }
    }
}
