/*
 * Shows the available services, such as accessibility and parking, as one section of a sectioned
 * RecyclerView: a titled header row, then one row per service with its name, an optional icon and
 * two check buttons. setServices supplies the rows and setFilter supplies the current selection.
 * Each bind checks a row when the Filter holds a service with the same name. A tap swaps the row's
 * buttons and reports the service to the MoreFilterFragment listener. It does not touch this
 * adapter's Filter, so a rebind shows only the Filter's state.
 */
package com.prirerix.mtl375.adapters.schedule.filter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.fragments.schedule.filter.MoreFilterFragment;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.Service;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceAdapter extends StatelessSection {
    private static final String TAG = ServiceAdapter.class.getSimpleName();
    private String header;
    private List<Service> services;
    private AppCompatActivity activity;
    private MoreFilterFragment.MoreFilterFragmentListener mListener;
    private Filter filter;

    /**
     * Maps a service name, taken from the ServiceName enum's toString, to its drawable id. Only
     * the two services added in the constructor have an entry.
     */
    private Map<String, Integer> icons = new HashMap<>();

    public ServiceAdapter(String header, AppCompatActivity activity, MoreFilterFragment.MoreFilterFragmentListener listener)
    {
        // The header layout is used once for the title row, and the item layout is used for every
        // service row.
        super(R.layout.adapter_schedule_filter_header,
                R.layout.adapter_schedule_more_filter);

        this.header = header;

        icons.put(Service.ServiceName.Accessible.toString(), R.drawable.event_tag_disabled_person);
        icons.put(Service.ServiceName.Parking.toString(), R.drawable.event_tag_parking);

        this.activity = activity;

        mListener = listener;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Stores a copy so the rows stay fixed until the next call, and stores an empty list for null.
     * Call it before the section is counted, because getContentItemsTotal dereferences this list.
     */
    public void setServices(List<Service> services) {
        if (services != null) {
            this.services = new ArrayList<>(services);
        }
        else {
            this.services = new ArrayList<>();
        }
    }

    @Override
    public int getContentItemsTotal() {
        return services.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.titleTextView.setText(header);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view, activity);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final Service service = services.get(position);

        itemHolder.nameTextView.setText(service.displayName);

        // Only services with an entry in icons get an image. For any other service, the image view
        // is left as it is and a missing id is never passed to setImageResource.
        if (null != icons.get(service.name)) {
            itemHolder.filterImageView.setImageResource(icons.get(service.name));
        }
        // Starts each bind from unchecked, because a recycled holder may still show the checked
        // state of an earlier service.
        itemHolder.selectedImageView.setVisibility(View.GONE);
        itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

        // A null filter leaves every row unchecked. Otherwise the loop compares names, so a
        // selected service named Parking checks the Parking row.
        if (filter != null) {
            for (Service s : filter.services) {
                if (s.name.equals(service.name)) {
                    itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                    itemHolder.unselectedImageView.setVisibility(View.GONE);
                }
            }
        }

        // Re-registered on every bind so the captured service matches the row's current data
        // rather than the data from an earlier bind.
        itemHolder.unselectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                itemHolder.unselectedImageView.setVisibility(View.GONE);

                if (null != mListener) {
                    // Notify the listener that the item has been selected.
                    mListener.onServiceItemSelected(service);
                }
            }
        });

        // Unchecking only swaps the buttons and notifies the listener. The removal from any stored
        // selection is left to the listener.
        itemHolder.selectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHolder.selectedImageView.setVisibility(View.GONE);
                itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

                if (null != mListener) {
                    // Notify the listener that the item has been unselected.
                    mListener.onServiceItemUnSelected(service);
                }
            }
        });
    }

    /**
     * Caches the views of one service row when the holder is created, so each bind only sets their
     * contents.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private AppCompatActivity activity;
        private AppCompatTextView nameTextView;
        private AppCompatImageView filterImageView;
        private AppCompatImageButton unselectedImageView;
        private AppCompatImageButton selectedImageView;

        public ItemViewHolder(View view, AppCompatActivity activity) {
            super(view);

            rootView = view;
            this.activity = activity;

            // get UI controls
            nameTextView = view.findViewById(R.id.filter_textview);
            filterImageView = view.findViewById(R.id.filter_imageview);
            unselectedImageView = view.findViewById(R.id.filter_checkbox_unselected);
            selectedImageView = view.findViewById(R.id.filter_checkbox_selected);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView titleTextView;

        public HeaderViewHolder(View view) {
            super(view);

            // get UI controls
            titleTextView = view.findViewById(R.id.title_textview);
        }
    }
}
