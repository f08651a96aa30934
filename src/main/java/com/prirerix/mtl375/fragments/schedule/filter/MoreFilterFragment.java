/*
 * Shows three filter lists (event types, languages, services) in separate RecyclerViews, each
 * filled by its own asynchronous MLProxy request. onCreateView binds the lists and reads the
 * section titles. onViewCreated then captures the activity and calls refresh, whose success
 * callbacks each build an item adapter, wrap it in a SectionedRecyclerViewAdapter and attach it.
 * The listener and filter stored through setListener and setFilter go into each adapter when it is
 * built, so they should be set before refresh runs. Later filter changes reach existing adapters
 * through setFilter followed by refreshAdapters.
 */
package com.prirerix.mtl375.fragments.schedule.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.schedule.filter.EventTypeAdapter;
import com.prirerix.mtl375.adapters.schedule.filter.LanguageAdapter;
import com.prirerix.mtl375.adapters.schedule.filter.ServiceAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.EventType;
import com.prirerix.mtl375.models.dto.Language;
import com.prirerix.mtl375.models.dto.Service;
import com.prirerix.mtl375.views.WrappingLayoutManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment Filter Menu
 */

public class MoreFilterFragment extends Fragment {
    private static final String TAG = MoreFilterFragment.class.getSimpleName();
    private AppCompatActivity activity;

    private RecyclerView eventTypesRecyclerView;
    private RecyclerView languagesRecyclerView;
    private RecyclerView servicesRecyclerView;

    private EventTypeAdapter eventTypeAdapter;
    private LanguageAdapter languageAdapter;
    private ServiceAdapter serviceAdapter;

    private SectionedRecyclerViewAdapter eventTypeSectionAdapter;
    private SectionedRecyclerViewAdapter languageSectionAdapter;
    private SectionedRecyclerViewAdapter serviceSectionAdapter;

    /**
     * Copies of the last successful replies; each success replaces its list rather than appending
     * to it.
     */
    private List<EventType> eventTypes = new ArrayList<>();
    private List<Language> languages = new ArrayList<>();
    private List<Service> services = new ArrayList<>();

    private View view;

    /**
     * Passed to each adapter constructor, so assigning a new listener later does not reach
     * adapters already built.
     */
    private MoreFilterFragmentListener mListener;

    /**
     * Starts null, unlike the other filter fragments; whatever reference setFilter stored is
     * handed to each adapter as is.
     */
    private Filter filter;

    private String eventTypesTitle;
    private String languagesTitle;
    private String servicesTitle;

    public MoreFilterFragment() {}

    public void setListener(MoreFilterFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Only stores the reference; call refreshAdapters afterwards so lists already shown rebind
     * against it.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Implemented by the host and passed to all three adapters; this fragment never calls these
     * methods itself.
     */
    public interface MoreFilterFragmentListener {
        void onTypeItemSelected(EventType item);
        void onTypeItemUnSelected(EventType item);
        void onLanguageItemSelected(Language item);
        void onLanguageItemUnSelected(Language item);
        void onServiceItemSelected(Service item);
        void onServiceItemUnSelected(Service item);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View localView = inflater.inflate(R.layout.fragment_schedule_more_filters, container, false);

//        Find and Bind all RecyclerView in fragment
        eventTypesRecyclerView = localView.findViewById(R.id.filter_events_types_recyclerview);
        eventTypesRecyclerView.setHasFixedSize(true);
        eventTypesRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));

        languagesRecyclerView = localView.findViewById(R.id.filter_languages_recyclerview);
        languagesRecyclerView.setHasFixedSize(true);
        languagesRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));

        servicesRecyclerView = localView.findViewById(R.id.filter_services_recyclerview);
        servicesRecyclerView.setHasFixedSize(true);
        servicesRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));

        // Titles are read here, before onViewCreated starts refresh, so the callbacks that build
        // adapters find them already set.
        eventTypesTitle = getActivity().getResources().getString(R.string.eventtypes_list_title);
        languagesTitle = getActivity().getResources().getString(R.string.languages_list_title);
        servicesTitle = getActivity().getResources().getString(R.string.services_list_title);

        return localView;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured before refresh because every success callback passes this activity to its
        // adapter constructor.
        activity = (AppCompatActivity) getActivity();
        refresh();
        Analytics.onScreen(MoreFilterFragment.class.getSimpleName());
    }


    /**
     * Starts three independent requests whose replies may arrive in any order. Each reply touches
     * only its own list, so one failure leaves the other two usable. Calling refresh again
     * rebuilds each list when its reply arrives.
     */
    public void refresh() {
//        Refresh Data set in MoreFilterFragment
        MLProxy.getInstance().getEventTypes(new AGProxy.AGProxyCallback<List<EventType>>() {
            @Override
            public void onSuccess(List<EventType> model) {
                // The whole reply is serialized with Gson only for the info log.
                Log.i(TAG, "onSuccess getEventTypes " + new Gson().toJson(model));
                // The reply is copied into eventTypes, while the adapter receives model itself.
                eventTypes = new ArrayList<>(model);
                eventTypeAdapter = new EventTypeAdapter(eventTypesTitle,activity, mListener);
                eventTypeAdapter.setFilter(filter);
                eventTypeAdapter.setEventTypes(model);
                // A fresh section adapter holding only this one section, so repeated refreshes do
                // not stack duplicate sections in the list.
                eventTypeSectionAdapter = new SectionedRecyclerViewAdapter();
                eventTypeSectionAdapter.addSection(eventTypeAdapter);
                eventTypesRecyclerView.setAdapter(eventTypeSectionAdapter);
            }

            @Override
            public void onError(ServiceError error) {
                // The child fragment manager is used so the error dialog belongs to this fragment.
                // Each failed request can raise its own dialog, while the fragment is attached.
                if (!isAdded()) return;
                DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
            }
        });

        // Same build sequence as for event types, applied to the languages list.
        MLProxy.getInstance().getLanguages(new AGProxy.AGProxyCallback<List<Language>>() {
            @Override
            public void onSuccess(List<Language> model) {
                Log.i(TAG, "onSuccess getLanguages " + new Gson().toJson(model));
                languages = new ArrayList<>(model);
                languageAdapter = new LanguageAdapter(languagesTitle,activity, mListener);
                languageAdapter.setFilter(filter);
                languageAdapter.setLanguages(model);
                languageSectionAdapter = new SectionedRecyclerViewAdapter();
                languageSectionAdapter.addSection(languageAdapter);
                languagesRecyclerView.setAdapter(languageSectionAdapter);
            }

            @Override
            public void onError(ServiceError error) {
                if (!isAdded()) return;
                DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
            }
        });
        MLProxy.getInstance().getServices(new AGProxy.AGProxyCallback<List<Service>>() {
            @Override
            public void onSuccess(List<Service> model) {
                Log.i(TAG, "onSuccess getServices " + new Gson().toJson(model));
                // Unlike the other two lists, a null or empty reply is ignored, so the services
                // list keeps its previous adapter, or none on first load.
                if (model!=null && model.size()!=0){
                    services = new ArrayList<>(model);
                    serviceAdapter = new ServiceAdapter(servicesTitle,activity, mListener);
                    serviceAdapter.setFilter(filter);
                    serviceAdapter.setServices(model);
                    serviceSectionAdapter = new SectionedRecyclerViewAdapter();
                    serviceSectionAdapter.addSection(serviceAdapter);
                    servicesRecyclerView.setAdapter(serviceSectionAdapter);
                }
            }

            @Override
            public void onError(ServiceError error) {
                if (!isAdded()) return;
                DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
            }
        });
    }

    /**
     * Re-sends the current filter to each adapter that exists and rebinds its section. A list
     * whose reply has not arrived yet is skipped and picks up the filter when its adapter is
     * built. Each item adapter is created in the same callback as its section adapter, so a
     * non-null item adapter means its section adapter is set too.
     */
    public void refreshAdapters() {
        if (eventTypeAdapter != null) {
            eventTypeAdapter.setFilter(filter);
            eventTypeSectionAdapter.notifyDataSetChanged();
        }
        if (languageAdapter != null) {
            languageAdapter.setFilter(filter);
            languageSectionAdapter.notifyDataSetChanged();
        }
        if (serviceAdapter != null) {
            serviceAdapter.setFilter(filter);
            serviceSectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
