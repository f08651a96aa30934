/*
 * Shows the district filter list, filled by an asynchronous MLProxy request; both the district and
 * venue RecyclerViews are bound, but only the district list receives data here. onViewCreated
 * captures the activity, context and titles, then calls refresh. The success callback of refresh
 * builds a DistrictAdapter inside a new SectionedRecyclerViewAdapter and attaches it. The filter
 * starts as an empty Filter and, like the listener, is handed to the adapter when it is built.
 * setFilter followed by refreshAdapters pushes a new filter to an existing adapter.
 */
package com.prirerix.mtl375.fragments.schedule.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.schedule.filter.DistrictAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.District;
import com.prirerix.mtl375.models.dto.Venue;
import com.prirerix.mtl375.views.WrappingLayoutManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends Fragment{

    private static final String TAG = PlacesFragment.class.getSimpleName();

    /**
     * Saved in onViewCreated so the error callback can show its dialog with it.
     */
    private Context context;
    private AppCompatActivity activity;

    private RecyclerView districtsRecyclerView;
    private RecyclerView venuesRecyclerView;

    private DistrictAdapter districtsAdapter;

    private SectionedRecyclerViewAdapter districtsSectionAdapter;
    private SectionedRecyclerViewAdapter venuesAdapter;

    private List<District> districts = new ArrayList<>();
    private List<Venue> venues = new ArrayList<>();

    private View view;

    private PlacesFragmentListener mListener;

    /**
     * Defaults to an empty Filter, so an adapter built before setFilter is called receives an
     * object rather than null.
     */
    private Filter filter = new Filter();

    private String districtsTitle;
    private String venuesTitle;

    public PlacesFragment() {
    }

    public void setListener(PlacesFragmentListener listener) {
        mListener = listener;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Host-side callbacks passed to the district adapter; this fragment never calls them itself.
     */
    public interface PlacesFragmentListener {
        void onVenueItemSelected(Venue item);
        void onVenueItemUnSelected(Venue item);
        void onDistrictItemSelected(District item);
        void onDistrictItemUnSelected(District item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the layout
        view = inflater.inflate(R.layout.fragment_schedule_places, container, false);

        //District Recycler View
        districtsRecyclerView = view.findViewById(R.id.filter_districts_recyclerview);
        districtsRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));

        venuesRecyclerView = view.findViewById(R.id.filter_venues_recyclerview);
        venuesRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        context = getContext();
        // Titles are read before refresh so the success callback has the districts title when it
        // builds the adapter.
        districtsTitle = getActivity().getResources().getString(R.string.districts_list_title);
        venuesTitle = getActivity().getResources().getString(R.string.venues_list_title);
        refresh();
        Analytics.onScreen(PlacesFragment.class.getSimpleName());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
        // New section adapters are created before the request, so each refresh starts from an
        // empty container. Each success builds its own district section adapter, so the list shows
        // exactly one district section even when an earlier reply comes late.
        districtsSectionAdapter = new SectionedRecyclerViewAdapter();
        venuesAdapter = new SectionedRecyclerViewAdapter();
        MLProxy.getInstance().getDistricts(new AGProxy.AGProxyCallback<List<District>>() {
            @Override
            public void onSuccess(List<District> model) {
                // The reply is copied into districts, while the adapter receives model itself.
                districts = new ArrayList<>(model);
                districtsAdapter = new DistrictAdapter(districtsTitle,activity, mListener);
                districtsAdapter.setFilter(filter);
                districtsAdapter.setDistricts(model);
                districtsSectionAdapter = new SectionedRecyclerViewAdapter();
                districtsSectionAdapter.addSection(districtsAdapter);
                districtsRecyclerView.setAdapter(districtsSectionAdapter);
            }

            @Override
            public void onError(ServiceError error) {
                // Skips the dialog when the reply arrives after the fragment has been detached,
                // since getChildFragmentManager needs an attached fragment.
                if (!isAdded()) return;
                DialogUtils.serviceError(context, getChildFragmentManager(), error);
            }
        });

    }

    /**
     * Pushes the current filter to the district adapter and rebinds its section; does nothing
     * until the first districts reply has built the adapter.
     */
    public void refreshAdapters() {
        if (districtsAdapter != null) {
            districtsAdapter.setFilter(filter);
            districtsSectionAdapter.notifyDataSetChanged();
        }
    }

}
