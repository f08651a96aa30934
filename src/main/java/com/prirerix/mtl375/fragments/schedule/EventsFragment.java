/*
 * Shows events grouped by day in a sectioned RecyclerView, with one EventListAdapter section per
 * group keyed by its start date in dd-MM-yyyy form. An empty-state layout replaces the list when
 * there are no groups. setEventsGroupBy copies the list and rebuilds everything through refresh,
 * which onViewCreated also runs once the views exist. A scroll listener watches the first fully
 * visible row and tells the listener when that row's section date changes. scrollTo jumps to a
 * date's section and clears shouldNotify, so the position change caused by the jump is not
 * reported back.
 */
package com.prirerix.mtl375.fragments.schedule;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.schedule.EventListAdapter;
import com.prirerix.mtl375.models.dto.EventGroupBy;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsFragment extends Fragment {

    private static final String TAG = EventsFragment.class.getSimpleName();

    private View view;

    /**
     * Starts empty, so the first refresh shows the empty layout until setEventsGroupBy supplies
     * data.
     */
    private List<EventGroupBy> eventsGroupBy = new ArrayList<>();

    private EventsFragmentOnDateChangeListener listener;

    private Fragment parentFragment;

    private RecyclerView mRecyclerView;
    private RelativeLayout emptyList;
    private SectionedRecyclerViewAdapter sectionAdapter;

    /**
     * -1 never equals a real position, so the first visible row always counts as a change.
     */
    private int lastPosition = -1;

    /**
     * While false, the next new position is recorded but not reported, and then it flips back to
     * true. It starts false, so the first position after creation is also silent.
     */
    private boolean shouldNotify;
    /**
     * Last date sent to the listener; null until the first report.
     */
    private Date lastDate = null;

    public void setListener(EventsFragmentOnDateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * When set, section adapters are bound to this fragment instead of the events fragment itself.
     */
    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_schedule_events, container, false);

        mRecyclerView = view
                .findViewById(R.id.schedule_events_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView
                .setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a row fully on screen counts. The call returns NO_POSITION when no row is,
                // for example when one row is taller than the list.
                int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if(position != RecyclerView.NO_POSITION && lastPosition != position){
                    lastPosition = position;
                    if(!shouldNotify){
                        shouldNotify = true;
                    }else {
                        // Positions whose view type is 0 are not reported. Other rows are cast to
                        // EventListAdapter, the only section type refresh adds.
                        if (sectionAdapter.getItemViewType(position) != 0) {
                            EventListAdapter section = (EventListAdapter) sectionAdapter
                                    .getSectionForPosition(position);
                            Date d = section.getDate();
                            // This compares Date references, so it fires whenever the section
                            // returns a different Date object from the one last reported.
                            if (d != lastDate) {
                                lastDate = d;
                                if (listener != null) {
                                    listener.onDateChange(lastDate);
                                }
                            }
                        }
                    }
                }
            }
        });

        emptyList = view.findViewById(R.id.empty_layout);

        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    public void refresh() {
        // A call before onCreateView only keeps the list; onViewCreated calls refresh again to
        // draw it.
        if (view == null) return;

        if (eventsGroupBy.size() <=0) {
            emptyList.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            emptyList.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // A new adapter on each rebuild means sections from an earlier list never mix with the
            // new ones.
            sectionAdapter = new SectionedRecyclerViewAdapter();

            String tag;
            EventListAdapter adapter;
            for (EventGroupBy eventGroupBy : eventsGroupBy) {
                // The same key is rebuilt by scrollTo from a Date. For example, any time on the
                // fifth of March formats as 05-03 followed by the four-digit year.
                tag = tagFromDate(eventGroupBy.start);
                adapter = new EventListAdapter(eventGroupBy.start,
                        eventGroupBy.events, ((AppCompatActivity) getActivity()));
                // Event rows act through parentFragment when one was given, otherwise through this
                // fragment.
                if (parentFragment != null) {
                    adapter.setFragment(parentFragment);
                }else{
                    adapter.setFragment(this);
                }
                sectionAdapter.addSection(tag, adapter);
            }
            mRecyclerView.setAdapter(sectionAdapter);
        }
    }

    private String tagFromDate(Date start) {
        // The pattern uses the default locale and time zone and drops the time of day, so all
        // times on one device-local day share a tag.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        return sdf.format(start);
    }

    public void setEventsGroupBy(List<EventGroupBy> events) {
        // Copying means later edits to the caller's list do not show until it is passed in again.
        eventsGroupBy = new ArrayList<>(events);
        refresh();
    }

    public void scrollTo(Date date) {
        if (sectionAdapter != null) {
            Section s = sectionAdapter.getSection(tagFromDate(date));
            if (s != null) {
                // A linear scan for the first adapter position that belongs to the matching
                // section.
                for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
                    if (sectionAdapter.getSectionForPosition(i) == s) {
                        // Silences the listener for the scroll this jump causes, so the caller's
                        // own date is not echoed back through onDateChange.
                        shouldNotify = false;
                        // Puts the section's header at the top; an unknown date does nothing.
                        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                        break;
                    }
                }
            }
        }
    }


    public interface EventsFragmentOnDateChangeListener {
        void onDateChange(Date date);
    }
}
