package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.DiscoverEventAdapter;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.utils.MLEventsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of the events the user opened lately, in the order MLEventsManager keeps them
 * (oldest view first); it tells the listener whether its container should show.
 */
public class RecentlyViewedEventsFragment extends Fragment {
    private static final String TAG = RecentlyViewedEventsFragment.class.getSimpleName();

    private RecentlyViewedFragmentListener mListener;
    private RecyclerView mRecyclerView;
    private DiscoverEventAdapter mAdapter;
    private List<Event> events = new ArrayList<>();

    public interface RecentlyViewedFragmentListener {
        void onShowRecentlyViewedContainer();
        void onHideRecentlyViewedContainer();
    }

    public void setListener (RecentlyViewedFragmentListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recently_viewed_events, container, false);

        mRecyclerView = view.findViewById(R.id.recently_viewed_recyclerview);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Rebuilds the strip from the events manager; called again when the user comes back from an
     * event detail screen.
     */
    public void refresh () {
        events = new ArrayList<Event>(MLEventsManager.getInstance().getRecentlyViewedEvents());
        if (events.size() > 0) {
            // The host activity must be an AppCompatActivity for this cast to succeed.
            mAdapter = new DiscoverEventAdapter(events, (AppCompatActivity) getActivity());
            mAdapter.setFragment(RecentlyViewedEventsFragment.this);
            mRecyclerView.setAdapter(mAdapter);
            show();
        }
        else {
            hide();
        }
    }

    public void show() {
        if (mListener != null) mListener.onShowRecentlyViewedContainer();
    }

    public void hide() {
        if (mListener != null) mListener.onHideRecentlyViewedContainer();
    }
}
