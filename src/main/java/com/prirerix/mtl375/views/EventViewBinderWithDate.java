/*
 * Same row binding as EventViewBinder, except the date view stays visible and shows a short day
 * name, day and month. Taps open EventDetailActivity with the event as JSON, and Analytics events
 * are sent only when the host fragment is a SearchFragment.
 */
package com.prirerix.mtl375.views;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.fragments.schedule.SearchFragment;
import com.prirerix.mtl375.models.dto.Event;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EventViewBinderWithDate {

    private static final String TAG = EventViewBinderWithDate.class.getSimpleName();
    private final View view;
    private Event event;
    /**
     * Only a SearchFragment host makes a tap send analytics.
     */
    private Fragment fragment;

    private ImageView imageView;
    private AppCompatTextView themeTextView, nameTextView, scheduleDateTextView, scheduleTimeTextView, gmtTextView, venueNameTextView;
    private AppCompatActivity mActivity;

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public EventViewBinderWithDate(View view, AppCompatActivity activity) {
        this.view = view;
        mActivity = activity;

        themeTextView = view.findViewById(R.id.theme_textview);
        nameTextView = view.findViewById(R.id.name_textview);
        scheduleDateTextView = view.findViewById(R.id.schedule_date_textview);
        // Unlike EventViewBinder, the date view is left visible here.
        scheduleTimeTextView = view.findViewById(R.id.schedule_time_textview);
        gmtTextView = view.findViewById(R.id.gmt_textview);
        venueNameTextView = view.findViewById(R.id.venue_name_textview);
        imageView = view.findViewById(R.id.event_imageview);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) {
                    // The instanceof test is also false for null, so any other host, or none,
                    // opens the event without logging.
                    if(fragment != null && fragment instanceof SearchFragment) {
                        // Send details view opening event to Analytics
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS,"Open event");
                        // A search open logs three events: the generic open and two open-kind
                        // entries.
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.OPEN_EVENT,"With search results");
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.OPEN_EVENT,"Search and open");
                    }

                    Intent intent = new Intent(mActivity, EventDetailActivity.class);
                    // As in EventViewBinder, the extra is JSON from a default Gson, and the result
                    // returns to the activity.
                    intent.putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event));
                    mActivity.startActivityForResult(intent, EventDetailActivity.EVENT_DETAIL_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Null fields clear their views, as in EventViewBinder.
     */
    public void bind(Event e) {
        // A null event leaves the row and the event a tap opens as they were.
        if (e != null) {
            this.event = e;
            nameTextView.setText(e.title);
            venueNameTextView.setText(e.getVenueName());
            themeTextView.setText(e.categoryName);
            if (e.start != null) {
                // Date, time and GMT strings are all built in Event.timeZone().
                scheduleDateTextView.setText(AGUtils.toShortDayNameDayMonth(e.start, Event.timeZone()));
                scheduleTimeTextView.setText(AGUtils.toTimeString(e.start, Event.timeZone()));
                gmtTextView.setText(AGUtils.toGMTTimeString(e.start, Event.timeZone()));
            } else {
                scheduleDateTextView.setText(null);
                scheduleTimeTextView.setText(null);
                gmtTextView.setText(null);
            }

            // Ask ImageLoader to load and display image from url to imageview; a null url clears
            // the view and drops a load still running for an earlier event.
            ImageLoader.getInstance().displayImage(e.imageUrl, imageView);
        }
    }
}
