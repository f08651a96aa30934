/*
 * Shows a list of venues as one section of a sectioned RecyclerView: a header row with a title,
 * then one row per venue with its name and two check buttons. The venues and the Filter are fixed
 * at construction, since nothing here sets them later. Each bind checks a row when the Filter
 * holds a venue with an equal id. Taps swap the row's buttons and report the venue to the
 * PlacesFragment listener, leaving the Filter unchanged.
 */
package com.prirerix.mtl375.adapters.schedule.filter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.fragments.schedule.filter.PlacesFragment;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.Venue;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

public class VenueAdapter extends StatelessSection {
    private static final String TAG = VenueAdapter.class.getSimpleName();
    private String header;
    private List<Venue> venues;
    private AppCompatActivity activity;
    private PlacesFragment.PlacesFragmentListener mListener;
    private Filter filter;

    /**
     * Copies the venue list, with null giving an empty section. The filter may be null, in which
     * case every row binds as unchecked.
     */
    public VenueAdapter(String header, List<Venue> venues, AppCompatActivity activity, PlacesFragment.PlacesFragmentListener listener, Filter filter)
    {
        // Venue rows use the plain filter row layout, which has a name and the two check buttons
        // but no icon view, unlike the language and service sections.
        super(R.layout.adapter_schedule_filter_header,
                R.layout.adapter_schedule_filter);

        this.header = header;

        if (venues != null) {
            this.venues = new ArrayList<>(venues);
        }
        else {
            this.venues = new ArrayList<>();
        }

        this.activity = activity;

        mListener = listener;

        this.filter = filter;
    }

    @Override
    public int getContentItemsTotal() {
        return venues.size();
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
        // The position counts only this section's content rows, so it indexes the venues list
        // directly.
        final Venue venue = venues.get(position);

        itemHolder.nameTextView.setText(venue.name);
        // Resetting to unchecked before the filter check keeps a recycled row from carrying over
        // another venue's selection.
        itemHolder.selectedImageView.setVisibility(View.GONE);
        itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

        // Venues are compared by id, so a Filter holding a different Venue object with the same id
        // still checks this row.
        if (filter != null) {
            for (Venue v : filter.venues) {
                if (v.id.equals(venue.id)) {
                    itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                    itemHolder.unselectedImageView.setVisibility(View.GONE);
                }
            }
        }

        // Set again on each bind so the captured venue always belongs to the row that was tapped.
        itemHolder.unselectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                itemHolder.unselectedImageView.setVisibility(View.GONE);

                if (null != mListener) {
                    // Notify the listener that the item has been selected.
                    mListener.onVenueItemSelected(venue);
                }
            }
        });

        // Unchecking swaps the buttons back and tells the listener which venue was removed.
        itemHolder.selectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHolder.selectedImageView.setVisibility(View.GONE);
                itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

                if (null != mListener) {
                    // Notify the listener that the item has been unselected.
                    mListener.onVenueItemUnSelected(venue);
                }
            }
        });
    }

    /**
     * Keeps the name view and the two check buttons of one venue row, found once at creation and
     * reused on every bind.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private AppCompatActivity activity;
        private AppCompatTextView nameTextView;
        private AppCompatImageButton unselectedImageView;
        private AppCompatImageButton selectedImageView;

        public ItemViewHolder(View view, AppCompatActivity activity) {
            super(view);

            rootView = view;
            this.activity = activity;

            // get UI controls
            nameTextView = view.findViewById(R.id.filter_textview);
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
