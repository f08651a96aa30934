/*
 * Provides a section of checkable district rows under a header, for a filter screen. setDistricts
 * supplies the rows and setFilter supplies the current selections. Binding marks a row as checked
 * when the filter holds a district with the same id. Tapping the checkbox views flips them and
 * tells the PlacesFragment listener, but the filter object is never changed here.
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
import com.prirerix.mtl375.models.dto.District;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

public class DistrictAdapter extends StatelessSection {
    private static final String TAG = DistrictAdapter.class.getSimpleName();

    /**
     * This stays null until setDistricts is called, and getContentItemsTotal dereferences it, so
     * setDistricts must come before the section is counted.
     */
    private List<District> districts;
    private String header;
    private AppCompatActivity activity;
    /**
     * When this is null, every row binds as unchecked.
     */
    private Filter filter;
    private PlacesFragment.PlacesFragmentListener mListener;

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setDistricts(List<District> districts) {
        if(districts != null) {
            this.districts = new ArrayList<>(districts);
        } else {
            this.districts = new ArrayList<>();
        }
    }

    public DistrictAdapter(String header, AppCompatActivity activity, PlacesFragment.PlacesFragmentListener listener) {
        // The header and row layouts are the same as the ones used by the event-type filter
        // section.
        super(R.layout.adapter_schedule_filter_header, R.layout.adapter_schedule_filter);
        this.header = header;
        this.activity = activity;
        this.mListener = listener;
    }

    @Override
    public int getContentItemsTotal() {
        return districts.size();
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

        final District district = districts.get(position);
        itemHolder.nameTextView.setText(district.name);
        // The row is reset to unchecked first because holders are reused. Without this reset, a
        // row would stay checked after being rebound to a district the filter does not hold.
        itemHolder.selectedImageView.setVisibility(View.GONE);
        itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

        if(filter != null) {
            // A match is found by comparing ids with equals, not by object identity. For example,
            // a filter entry with id "12" checks the row for any district whose id is "12", even
            // if the two are different objects. The loop keeps going after a match, but the result
            // is the same.
            for(District d : filter.districts) {
                if(d.id.equals(district.id)) {
                    itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                    itemHolder.unselectedImageView.setVisibility(View.GONE);
                }
            }
        }

        // New listeners are set on every bind. They replace the old ones and capture this
        // position's district, so a reused holder reports its current district.
        itemHolder.unselectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the views are flipped here. The filter is not touched, so after a rebind
                // the checked state comes from the filter again, whatever the listener did with
                // it.
                itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                itemHolder.unselectedImageView.setVisibility(View.GONE);

                if(mListener != null) {
                    mListener.onDistrictItemSelected(district);
                }
            }
        });

        // This mirrors the listener above: it unchecks the row and reports the district as
        // unselected.
        itemHolder.selectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemHolder.selectedImageView.setVisibility(View.GONE);
                itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

                if(mListener != null) {
                    mListener.onDistrictItemUnSelected(district);
                }
            }
        });
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView titleTextView;

        public HeaderViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.title_textview);
        }
    }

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
            nameTextView = view.findViewById(R.id.filter_textview);
            unselectedImageView = view.findViewById(R.id.filter_checkbox_unselected);
            selectedImageView = view.findViewById(R.id.filter_checkbox_selected);
        }
    }

}
