/*
 * Shows a vertical list of events. An event with a parentId whose sibling group from MLDatabase
 * holds more than one entry shows a date range instead of a single date and time. setEvents copies
 * the list, logs it and redraws. Each holder remembers its bound event and opens
 * EventDetailActivity with that event as JSON; the result goes back to the activity. Binding can
 * query the database once per row that has a parentId, on whatever thread RecyclerView binds on.
 */
package com.prirerix.mtl375.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.utils.MLDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ParentEventsAdapter extends RecyclerView.Adapter<ParentEventsAdapter.ViewHolder> {
    private static final String TAG = ParentEventsAdapter.class.getSimpleName();

    private AppCompatActivity activity;
    private List<Event> events = new ArrayList<>();

    public ParentEventsAdapter(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setEvents(List<Event> events) {
        this.events = new ArrayList<>(events);
        // The whole list is logged as JSON on every update.
        Log.i(TAG, "EventsAdapter events " + new Gson().toJson(this.events));
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "on create ViewHolder view type " + viewType);
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_vertical_event_list, parent, false);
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
        private AppCompatTextView themeTextView;
        private AppCompatTextView nameTextView;
        private AppCompatTextView scheduleDateTextView;
        private AppCompatTextView scheduleTimeTextView;
        private AppCompatTextView gmtTextView;
        private AppCompatTextView venueNameTextView;
        private ImageView imageView;
        private AppCompatActivity activity;
        private Event event;

        public ViewHolder(View view, final AppCompatActivity activity) {
            super(view);

            themeTextView = view.findViewById(R.id.theme_textview);
            nameTextView = view.findViewById(R.id.name_textview);
            scheduleDateTextView = view.findViewById(R.id.schedule_date_textview);
            scheduleTimeTextView = view.findViewById(R.id.schedule_time_textview);
            gmtTextView = view.findViewById(R.id.gmt_textview);
            venueNameTextView = view.findViewById(R.id.venue_name_textview);
            imageView = view.findViewById(R.id.event_imageview);

            // itemView is the same view passed to super, so a tap anywhere on the row opens the
            // detail screen.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before the first successful bind has no event and is ignored.
                    if (event != null) {
                        Intent intent = new Intent(activity, EventDetailActivity.class);
                        intent.putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event));
                        intent.putExtra(EventDetailActivity.LIKE_EXTRA, true);
                        // The detail screen is started from the activity, so the result arrives at
                        // the activity's onActivityResult with EVENT_DETAIL_REQUEST_CODE.
                        activity.startActivityForResult(intent, EventDetailActivity.EVENT_DETAIL_REQUEST_CODE);
                    }
                }
            });
            // The listener above uses the final constructor parameter, not this field, so the
            // order of these steps does not affect it.
            this.activity = activity;
        }

        public void bind(Event event) {
            // A null event leaves the row exactly as it was, including the previously stored event
            // that taps will open.
            if (event != null) {
                this.event = event;

                // Missing values clear their views, so a recycled row keeps no old text.
                nameTextView.setText(event.title);
                venueNameTextView.setText(event.getVenueName());
                themeTextView.setText(event.categoryName);

                // A reused row may come from a date range, which hid these two.
                scheduleTimeTextView.setVisibility(View.VISIBLE);
                gmtTextView.setVisibility(View.VISIBLE);
                // With no start time, all three schedule texts are cleared rather than left over
                // from a recycled row.
                if (event.start != null) {
                    scheduleDateTextView.setText(AGUtils.toShortDayNameDayMonth(event.start, Event.timeZone()));
                    scheduleTimeTextView.setText(AGUtils.toTimeString(event.start, Event.timeZone()));
                    gmtTextView.setText(AGUtils.toGMTTimeString(event.start, Event.timeZone()));
                } else {
                    scheduleDateTextView.setText(null);
                    scheduleTimeTextView.setText(null);
                    gmtTextView.setText(null);
                }

                // Display date range if parentId != null
                if (event.parentId != null) {
                    // The first and last entries of the returned list become the two ends of the
                    // range, so the range follows the order the list comes back in.
                    List<Event> eventEvents = MLDatabase.getInstance().getEventEvents(event);
                    // A single sibling keeps the normal date and time display. With more, time and
                    // GMT are hidden.
                    if (eventEvents.size() > 1) {
                        // range_to is filled with two short dates, the first sibling's start and
                        // the last sibling's start, and this replaces the single date set above.
                        String rangeString = String.format(activity.getResources().getString(R.string.range_to),
                                AGUtils.toShortRangeDateString(eventEvents.get(0).start, Event.timeZone()),
                                AGUtils.toShortRangeDateString(eventEvents.get(eventEvents.size() - 1).start, Event.timeZone()));
                        scheduleDateTextView.setText(rangeString);
                        // Time and GMT are hidden here. They are made visible again on the next
                        // bind of this holder before the range check runs.
                        scheduleTimeTextView.setVisibility(View.GONE);
                        gmtTextView.setVisibility(View.GONE);
                    }
                }

                // A null url clears the picture of a recycled row.
                ImageLoader.getInstance().displayImage(event.imageUrl, imageView);
            }
        }
    }
}
