/*
 * Lists the start dates of a set of events and bolds each date whose programId matches the
 * selected event. The list starts collapsed and shows at most the first three dates.
 * toggleCollapse flips that state and redraws the whole list. canCollapse tells the caller whether
 * collapsing would hide anything, for example to decide whether to show a toggle.
 */
package com.prirerix.mtl375.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Event;

import java.util.ArrayList;
import java.util.List;

public class EventDatesAdapter extends RecyclerView.Adapter<EventDatesAdapter.ViewHolder> {
    private static final String TAG = EventDatesAdapter.class.getSimpleName();
    /**
     * This is the number of rows shown while collapsed. canCollapse and getItemCount both compare
     * against it.
     */
    private static final int MAX_ITEMS_COLLAPSED = 3;

    private Context context;
    private boolean collapsed = true;
    private final Event selectedEvent;
    private List<Event> events = new ArrayList<>();

    public EventDatesAdapter(Context c, List<Event> events, Event selectedEvent) {
        this.events = new ArrayList<>(events);
        this.context = c;
        this.selectedEvent = selectedEvent;
    }

    public void toggleCollapse() {
        collapsed = !collapsed;
        // A full refresh is needed because the item count changes when the state flips.
        notifyDataSetChanged();
    }

    /**
     * Collapsing is offered as soon as the collapsed list hides a date.
     */
    public boolean canCollapse() {
        // With 3 events nothing is hidden, so this returns false. With 4, the fourth date is
        // hidden, so it returns true.
        return events.size() > MAX_ITEMS_COLLAPSED;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "on create ViewHolder view type " + viewType);
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.other_date_item, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(events.get(position));
    }

    @Override
    public int getItemCount() {
        // This starting value is always overwritten by one of the branches below.
        int count = MAX_ITEMS_COLLAPSED;

        // Worked examples: 5 events collapsed gives 3, 2 events collapsed gives 2, and 5 events
        // expanded gives 5.
        if (collapsed) {
            if (events.size() > MAX_ITEMS_COLLAPSED){
                count = MAX_ITEMS_COLLAPSED;
            }else{
                count = events.size();
            }
        }else{
            count = events.size();
        }

        return count;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView dateTextView;

        public ViewHolder(View v, int viewType) {
            super(v);
            dateTextView = v.findViewById(R.id.date_textview);
        }

        public void bind(Event event) {
            dateTextView.setText(AGUtils.toLongDateString(event.start, Event.timeZone()));
            // equals is called on each listed event's programId, so that value must be non-null.
            if (event.programId.equals(selectedEvent.programId)) {
                // Both branches set the typeface, because a recycled row may still be bold from a
                // previous date.
                dateTextView.setTypeface(null, Typeface.BOLD);
            }else {
                dateTextView.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
