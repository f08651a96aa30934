/*
 * Fills one event row's views from an Event and opens that event's detail screen when the row is
 * tapped. bind records the event the click handler uses, so a tap does nothing until the row is
 * bound with a non-null event. On a tap, the host fragment set through setFragment picks which
 * Analytics events are sent, then the event goes to EventDetailActivity as JSON through
 * startActivityForResult on the activity.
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
import com.prirerix.mtl375.fragments.favorite.FavoritesFragment;
import com.prirerix.mtl375.fragments.schedule.CalendarFragment;
import com.prirerix.mtl375.fragments.schedule.ScheduleFragment;
import com.prirerix.mtl375.fragments.schedule.filter.FilterFragment;
import com.prirerix.mtl375.models.dto.Event;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EventViewBinder {

    private static final String TAG = EventViewBinder.class.getSimpleName();
    private final View view;
    private Event event;
    /**
     * Read only by the click handler to choose analytics; while null, no analytics are sent.
     */
    private Fragment fragment;

    private ImageView imageView;
    private AppCompatTextView themeTextView, nameTextView, scheduleDateTextView, scheduleTimeTextView, gmtTextView, venueNameTextView;
    /**
     * Starts the detail activity, so the result comes back to this activity's onActivityResult
     * rather than to a fragment.
     */
    private AppCompatActivity mActivity;

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public EventViewBinder(View view, AppCompatActivity activity) {
        this.view = view;
        mActivity = activity;

        themeTextView = view.findViewById(R.id.theme_textview);
        nameTextView = view.findViewById(R.id.name_textview);
        scheduleDateTextView = view.findViewById(R.id.schedule_date_textview);
        // This row never shows a date: the view is hidden here and bind never fills it.
        scheduleDateTextView.setVisibility(View.GONE);
        scheduleTimeTextView = view.findViewById(R.id.schedule_time_textview);
        gmtTextView = view.findViewById(R.id.gmt_textview);
        venueNameTextView = view.findViewById(R.id.venue_name_textview);
        imageView = view.findViewById(R.id.event_imageview);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) {
                    // Without a fragment no analytics are sent, but the detail screen still opens.
                    if(fragment != null) {
                        // Send details view opening event to Analytics
                        if (fragment instanceof ScheduleFragment) {
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open event");
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.OPEN_EVENT,"Direct open");
                        } else if (fragment instanceof CalendarFragment) {
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open event");
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.OPEN_EVENT, "With calendar filter");
                        } else if (fragment instanceof FilterFragment) {
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open event");
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.OPEN_EVENT, "With feature filters");
                        } else if (fragment instanceof FavoritesFragment) {
                            Analytics.onEvent(Analytics.Event.ACTIONS_FAVORITE, Analytics.PieChart.ACTIONS, "Open event");
                        } else {
                            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open event");
                        }
                    }

                    Intent intent = new Intent(mActivity, EventDetailActivity.class);
                    // The extra holds the event as JSON text from a default Gson instance, not the
                    // object itself.
                    intent.putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event));
                    mActivity.startActivityForResult(intent, EventDetailActivity.EVENT_DETAIL_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Null fields clear their views, so a recycled view shows nothing of an earlier event.
     */
    public void bind(Event e) {
        // A null event changes nothing, so the row keeps showing, and opening, the event bound
        // before.
        if (e != null) {
            this.event = e;
            nameTextView.setText(e.title);
            venueNameTextView.setText(e.getVenueName());
            themeTextView.setText(e.categoryName);
            if (e.start != null) {
                // Both strings are built in Event.timeZone().
                scheduleTimeTextView.setText(AGUtils.toTimeString(e.start, Event.timeZone()));
                gmtTextView.setText(AGUtils.toGMTTimeString(e.start, Event.timeZone()));
            } else {
                scheduleTimeTextView.setText(null);
                gmtTextView.setText(null);
            }

            // Ask ImageLoader to load and display image from url to imageview; a null url clears
            // the view and drops a load still running for an earlier event.
            ImageLoader.getInstance().displayImage(e.imageUrl, imageView);
        }
    }
}
