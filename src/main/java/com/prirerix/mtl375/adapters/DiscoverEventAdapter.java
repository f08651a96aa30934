/*
 * Shows a horizontal row of event cards and opens the event detail screen when a card is tapped.
 * The event list is copied once in the constructor, and the shown code has no way to replace it
 * afterwards. Each ViewHolder keeps the last Event bound to it, and the holder's click listener
 * reads that field at tap time. The optional fragment picks the analytics label the tap is logged
 * under. The activity launches EventDetailActivity for a result and passes the event as Gson JSON.
 */
package com.prirerix.mtl375.adapters;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.EventDetailActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.fragments.discover.FriendsEventsFragment;
import com.prirerix.mtl375.fragments.discover.RecentlyViewedEventsFragment;
import com.prirerix.mtl375.fragments.discover.RecommendedEventsFragment;
import com.prirerix.mtl375.fragments.discover.UpcomingEventsFragment;
import com.prirerix.mtl375.models.dto.Event;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DiscoverEventAdapter extends RecyclerView.Adapter<DiscoverEventAdapter.ViewHolder> {
    private static final String TAG = DiscoverEventAdapter.class.getSimpleName();
    private Fragment fragment;
    private AppCompatActivity activity;
    private List<Event> events = new ArrayList<>();

    public DiscoverEventAdapter(List<Event> events, AppCompatActivity activity) {
        // Copying the list means later changes to the caller's list do not reach this adapter.
        this.events = new ArrayList<>(events);
        this.activity = activity;
    }

    /**
     * ViewHolder reads this field only when a card is clicked, so a fragment set after holders
     * exist still applies to later taps.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_horizontal_event_list, parent, false);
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

    /**
     * This is a non-static inner class so its click listener can read the adapter's current
     * fragment field.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView imageView;
        private final AppCompatTextView nameTextView;
        private final AppCompatTextView categoryTextView;
        private final AppCompatTextView dateTextView;
        private final AppCompatTextView timeTextView;
        private final AppCompatTextView gmtTextView;
        private Event event;
        private AppCompatActivity activity;

        public ViewHolder(View itemView, final AppCompatActivity activity) {
            super(itemView);
            this.activity = activity;
            imageView = itemView.findViewById(R.id.item_image);
            nameTextView = itemView.findViewById(R.id.event_title);
            categoryTextView = itemView.findViewById(R.id.category_textview);
            dateTextView = itemView.findViewById(R.id.date_textview);
            timeTextView = itemView.findViewById(R.id.time_textview);
            gmtTextView = itemView.findViewById(R.id.time_GMT);
            // The listener is attached once per holder. It reads the event field when clicked, so
            // it always acts on whatever bind stored last, even after the holder is recycled.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click before the first bind has no event and does nothing.
                    if (event != null) {
                        if (fragment != null) {
                            // The label depends on the fragment's type. A null fragment, or a type
                            // not in this chain, logs nothing, but the detail screen still opens.
                            if (fragment instanceof UpcomingEventsFragment) {
                                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.OPEN_EVENT, "Next events");
                            }else if (fragment instanceof RecommendedEventsFragment) {
                                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.OPEN_EVENT, "Recommended");
                            }else if (fragment instanceof RecentlyViewedEventsFragment) {
                                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.OPEN_EVENT, "Viewed recently");
                            }else if (fragment instanceof FriendsEventsFragment) {
                                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.OPEN_EVENT, "My friends like");
                            }
                        }
                        Intent intent = new Intent(activity, EventDetailActivity.class);
                        // The detail screen receives a JSON copy of the event, not the object
                        // itself.
                        intent.putExtra(EventDetailActivity.EVENT_EXTRA, new Gson().toJson(event));
                        intent.putExtra(EventDetailActivity.LIKE_EXTRA, true);
                        // The request is started from the activity, so the result comes back to
                        // the activity's onActivityResult with EVENT_DETAIL_REQUEST_CODE.
                        activity.startActivityForResult(intent, EventDetailActivity.EVENT_DETAIL_REQUEST_CODE);
                    }
                }
            });
        }

        public void bind(Event event) {
            this.event = event;
            // Clearing the image first stops a recycled card from showing the previous event's
            // picture while loading, or for good when imageUrl is null.
            imageView.setImageDrawable(null);
            if (event.imageUrl != null) {
                ImageLoader.getInstance().displayImage(event.imageUrl, imageView);
            }
            nameTextView.setText(event.title);
            categoryTextView.setText(event.categoryName);
            // Date, time and GMT text all come from the same start instant and Event.timeZone(),
            // so the three always agree.
            dateTextView.setText(AGUtils.toDayMonthString(event.start, Event.timeZone()));
            // The leading space separates the time from the text before it.
            timeTextView.setText(" " + AGUtils.toTimeString(event.start, Event.timeZone()));
            gmtTextView.setText(AGUtils.toGMTTimeString(event.start, Event.timeZone()));
        }
    }
}
