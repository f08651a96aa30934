/*
 * Shows locally stored events in date order in a horizontal list, with a button that forwards to
 * the host's schedule screen. refresh runs on view creation and is also open to the host. It waits
 * for MLDatabase to be ready, reads all events, passes them through MLEventsManager.getUniqEvents,
 * sorts them by date and hands them to a DiscoverEventAdapter. The listener gets
 * onShowUpcomingContainer when the sorted list has entries and onHideUpcomingContainer when it is
 * empty. Unlike RecommendedEventsFragment, no network request is made.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.DiscoverEventAdapter;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UpcomingEventsFragment extends Fragment {
    private static final String TAG = UpcomingEventsFragment.class.getSimpleName();

    private UpcomingFragmentListener mListener;
    private RecyclerView mRecyclerView;
    private DiscoverEventAdapter mAdapter;
    private AppCompatButton gotoSchedule;
    private List<Event> events = new ArrayList<>();
    private List<Event> parentsEvents = new ArrayList<>();

    /**
     * The host implements these to toggle the container holding this fragment and to navigate to
     * the schedule.
     */
    public interface UpcomingFragmentListener {
        void onShowUpcomingContainer();
        void onHideUpcomingContainer();
        void onUpcomingScheduleButtonClicked ();
    }

    public void setListener (UpcomingFragmentListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_upcoming_events, container, false);

        mRecyclerView = view.findViewById(R.id.upcoming_events_recyclerview);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        gotoSchedule = view.findViewById(R.id.goto_schedule);
        gotoSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does not navigate by itself; without a listener, a click does
                // nothing.
                if (mListener != null) mListener.onUpcomingScheduleButtonClicked();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    public void refresh () {
        // All reads happen inside the ready callback, so the database is never queried before
        // MLDatabase reports it ready.
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback() {
            @Override
            public void onReadyCallback(MLDatabase database) {
                parentsEvents = MLDatabase.getInstance().getParentEvents();
                List<Event> allEvents = MLDatabase.getInstance().getEvents();
                // Copying into a new ArrayList gives a mutable list that Collections.sort can
                // reorder in place.
                events = new ArrayList<Event>(MLEventsManager.getInstance().getUniqEvents(allEvents));
                // Sorts ascending by date: before gives -1, after gives 1, equal gives 0. For
                // example, e1 at 10:00 and e2 at 14:00 on the same day gives -1, so e1 comes
                // first. Collections.sort is stable, so events with equal dates keep the order
                // getUniqEvents produced.
                Collections.sort(events, new Comparator<Event>() {
                    @Override
                    public int compare(Event e1, Event e2) {
                        return (e1.getDate().before(e2.getDate())) ? -1 : ((e1.getDate().after(e2.getDate())) ? 1 : 0);
                    }
                });

                // Each refresh builds a new adapter that replaces any earlier one rather than
                // updating it.
                if (events.size() > 0) {
                    // The cast requires the host to be an AppCompatActivity; setFragment gives the
                    // adapter a reference back to this fragment.
                    mAdapter = new DiscoverEventAdapter(events, (AppCompatActivity) getActivity());
                    mAdapter.setFragment(UpcomingEventsFragment.this);
                    mRecyclerView.setAdapter(mAdapter);
                    show();
                }
                else {
                    hide();
                }
            }
        });
    }

    /**
     * Public so the host can toggle the container directly; without a listener, both show and hide
     * do nothing.
     */
    public void show() {
        if (mListener != null) mListener.onShowUpcomingContainer();
    }

    public void hide() {
        if (mListener != null) mListener.onHideUpcomingContainer();
    }
}
