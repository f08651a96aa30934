/*
 * Lists the user's favorite events grouped by day, or shows a placeholder with buttons leading to
 * the schedule when there are none. refresh chooses the source. It uses the stored favorites when
 * local changes are still queued or the device is offline, and otherwise asks the server, whose
 * answer also replaces the stored copy. bind turns the current groups into one section each in a
 * sectioned RecyclerView adapter. The hosting activity must implement FavoritesListener, which
 * receives the schedule button taps, and must be a MainActivity, which configures the toolbar.
 */
package com.prirerix.mtl375.fragments.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.adapters.schedule.EventListAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.utils.FavoriteRequest;
import com.prirerix.mtl375.utils.MLFavoritesManager;
import com.prirerix.mtl375.views.WrappingLayoutManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesFragment extends Fragment {

    private static final String TAG = FavoritesFragment.class.getSimpleName();

    private Toolbar toolbar;
    private TextView titleTextView;
    private RecyclerView mRecyclerView;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private FavoritesListener mListener;
    private LinearLayout placeHolderContainer;
    private RelativeLayout favoritesListContainer;
    private AppCompatButton discoverButton;
    private AppCompatButton secondDiscoverButton;

    /**
     * Groups currently shown by the list; each refresh replaces the whole list.
     */
    private List<EventGroupBy> eventsGroupBy = new ArrayList<EventGroupBy>();

    /**
     * Shared by both discover buttons. The tap is logged even when no listener is attached.
     */
    View.OnClickListener discoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.onEvent(Analytics.Event.ACTIONS_FAVORITE, Analytics.PieChart.ACTIONS, "Go to schedule button");
            if (mListener != null) {
                mListener.onScheduleButtonClicked();
            }
        }
    };

    public FavoritesFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        toolbar = view.findViewById(R.id.toolbar);

        titleTextView = view.findViewById(R.id.toolbar_title_textview);
        titleTextView.setText(R.string.title_favorites);

        this.placeHolderContainer = view.findViewById(R.id.favorites_holder_container);

        this.favoritesListContainer = view.findViewById(R.id.favorites_list_container);
        mRecyclerView = view.findViewById(R.id.favorites_recyclerview);
        mRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);

        discoverButton = view.findViewById(R.id.favorites_discover_button);
        secondDiscoverButton = view.findViewById(R.id.favorites_discover_button_2);
        discoverButton.setOnClickListener(discoverListener);
        secondDiscoverButton.setOnClickListener(discoverListener);
        Analytics.onScreen(FavoritesFragment.class.getSimpleName());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement FavoritesListener fails at once with a
        // RuntimeException.
        if (context instanceof FavoritesListener) {
            mListener = (FavoritesListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FavoritesListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the discover listener's null check skips the callback afterward.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All views were found in onCreateView, so by this point refresh can bind the list or show
        // the placeholder.
        refresh();

        ((MainActivity) getActivity()).configureToolbar(toolbar);
    }

    public void refresh() {
        // refresh is public and may be called while the fragment is detached. It returns early
        // then, because the connectivity check and bind need the activity and its context.
        if (getActivity() == null) {
            return;
        }
        List<FavoriteRequest> favoritesQueue = MLFavoritesManager.getInstance().getFavoritesQueue();

        // Pending local changes or no connectivity: show the locally stored favorites
        if (favoritesQueue != null && favoritesQueue.size() > 0) {
            this.eventsGroupBy = MLFavoritesManager.getInstance().getFavorites();
            sort();

            AGLog.i(TAG, "Local Favorites " + new Gson().toJson(eventsGroupBy));
            bind();
        } else if (!AGUtils.getConnectivityStatus(getContext())) {
            this.eventsGroupBy = MLFavoritesManager.getInstance().getFavorites();
            sort();

            AGLog.i(TAG, "Not connectivity Local Favorites " + new Gson().toJson(eventsGroupBy));
            bind();
        } else {

            // The server list is stored through replaceFavorites and bound in the order received,
            // without sort. An empty answer shows the placeholder.
            MLProxy.getInstance().getFavoritesEvents(new AGProxy.AGProxyCallback<List<EventGroupBy>>() {
                @Override
                public void onSuccess(List<EventGroupBy> response) {
                    AGLog.i(TAG, "Server favorites " + new Gson().toJson(response));
                    eventsGroupBy = response;

                    MLFavoritesManager.getInstance().replaceFavorites(response);
                    if (eventsGroupBy.size() > 0) {
                        bind();
                    } else {
                        hideFavorites();
                    }
                }

                @Override
                public void onError(ServiceError error) {
                    // A failed request shows the placeholder; it does not fall back to the stored
                    // favorites.
                    hideFavorites();
                }
            });

        }


    }

    private void hideFavorites() {
        placeHolderContainer.setVisibility(View.VISIBLE);
        favoritesListContainer.setVisibility(View.GONE);
    }

    private void bind() {
        // With no groups, only the placeholder is shown.
        if (eventsGroupBy.size() == 0) {
            sectionAdapter = new SectionedRecyclerViewAdapter();
            hideFavorites();
        } else {
            placeHolderContainer.setVisibility(View.GONE);
            favoritesListContainer.setVisibility(View.VISIBLE);
            // A new adapter is built on each bind, with one EventListAdapter section per group
            // made from its start and events. Sections follow list order, so binding after sort
            // shows the days in ascending order.
            sectionAdapter = new SectionedRecyclerViewAdapter();
            for (EventGroupBy eventGroupBy : eventsGroupBy) {
                EventListAdapter adapter = new EventListAdapter(eventGroupBy.start, eventGroupBy.events, (AppCompatActivity) getActivity());
                adapter.setFragment(this);
                sectionAdapter.addSection(adapter);
            }
            mRecyclerView.setAdapter(sectionAdapter);
        }
    }

    /**
     * Orders the groups by their day in ascending order, changing the list in place.
     */
    private void sort() {
        Collections.sort(this.eventsGroupBy, new Comparator<EventGroupBy>() {
            @Override
            public int compare(EventGroupBy o1, EventGroupBy o2) {
                // Example: groups starting on the 5th, 2nd and 9th end up ordered 2nd, 5th, 9th.
                // Groups with equal starts keep their previous order, because Collections.sort is
                // stable.
                return o1.start.compareTo(o2.start);
            }
        });
    }


    /**
     * Returns the toolbar found in onCreateView, which is null before the view is created.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }


    public interface FavoritesListener {
        void onScheduleButtonClicked();
    }

}
