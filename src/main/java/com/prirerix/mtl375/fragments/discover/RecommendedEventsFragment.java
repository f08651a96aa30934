/*
 * Shows a horizontal list of recommended events from the server and tells its listener whether the
 * list has anything to show. refresh runs on view creation and can be called again by the host. It
 * waits for MLDatabase to be ready, requests recommended events through MLProxy, passes the
 * response through MLEventsManager.getUniqEvents and hands the result to a DiscoverEventAdapter.
 * The listener gets onShowRecommendedContainer for a non-empty result. It gets
 * onHideRecommendedContainer for an empty result or an error, and an error also shows a service
 * error dialog.
 */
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

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.DiscoverEventAdapter;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendedEventsFragment extends Fragment {
    private static final String TAG = UpcomingEventsFragment.class.getSimpleName();

    private RecommendedFragmentListener mListener;
    private RecyclerView mRecyclerView;
    private DiscoverEventAdapter mAdapter;
    private List<Event> events = new ArrayList<>();
    private List<Event> parentsEvents = new ArrayList<>();

    /**
     * The host implements these to show or collapse the container holding this fragment, based on
     * whether events were loaded.
     */
    public interface RecommendedFragmentListener {
        void onShowRecommendedContainer();
        void onHideRecommendedContainer();
    }

    public void setListener (RecommendedFragmentListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_recommended_events, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // Declares that the RecyclerView's size does not depend on its adapter contents, so item
        // changes do not trigger a relayout of the list itself.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh load runs each time the view is created, so a recreated view fetches the list
        // again.
        refresh();
    }

    /**
     * The network request starts only after the database reports ready, and each call builds a new
     * adapter that replaces the previous one.
     */
    public void refresh () {
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback() {
            @Override
            public void onReadyCallback(MLDatabase database) {
                parentsEvents = MLDatabase.getInstance().getParentEvents();
                MLProxy.getInstance().getRecommendedEvents(new AGProxy.AGProxyCallback<List<Event>>() {
                    @Override
                    public void onSuccess(List<Event> response) {
                        // Copying into a new ArrayList gives the adapter a list owned by this
                        // fragment, separate from the one getUniqEvents returned.
                        events = new ArrayList<Event>(MLEventsManager.getInstance().getUniqEvents(response));
                        if (events.size() > 0) {
                            // The cast requires the host to be an AppCompatActivity; setFragment
                            // gives the adapter a reference back to this fragment.
                            mAdapter = new DiscoverEventAdapter(events, (AppCompatActivity) getActivity());
                            mAdapter.setFragment(RecommendedEventsFragment.this);
                            mRecyclerView.setAdapter(mAdapter);
                            show();
                        }
                        else {
                            hide();
                        }
                    }
                    @Override
                    public void onError(ServiceError error) {
                        // The error can arrive after the fragment has been detached.
                        // getChildFragmentManager needs an attached fragment, so the method
                        // returns early, and hide is skipped as well.
                        if (!isAdded()) return;
                        hide();
                        DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
                    }
                });
            }
        });
    }

    /**
     * Public so the host can also toggle the container directly; without a listener, both show and
     * hide do nothing.
     */
    public void show() {
        if (mListener != null) mListener.onShowRecommendedContainer();
    }

    public void hide() {
        if (mListener != null) mListener.onHideRecommendedContainer();
    }
}
