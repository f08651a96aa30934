/*
 * Lists every theme as a flat RecyclerView, each row showing the theme's name and a pair of check
 * buttons. A row is checked when the adapter's Filter holds a theme with an equal id. Taps swap
 * the buttons and report the theme to the ThemesFragment listener without editing the Filter. The
 * rows come from either the four-argument constructor or setThemes, and updateData later replaces
 * them in place.
 */
package com.prirerix.mtl375.adapters.schedule.filter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.fragments.schedule.filter.ThemesFragment;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.Theme;

import java.util.ArrayList;
import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder>  {
    private static final String TAG = ThemeAdapter.class.getSimpleName();
    private List<Theme> themes;
    private AppCompatActivity activity;
    private ThemesFragment.ThemeFragmentListener mListener;
    /**
     * Starts as an empty Filter so bind can read it before setFilter is called. bind reads it
     * without a null check, so it must stay non-null.
     */
    private Filter filter = new Filter();

    /**
     * Leaves themes null, so setThemes must run before the adapter is counted, bound or updated.
     */
    public ThemeAdapter(AppCompatActivity activity, ThemesFragment.ThemeFragmentListener listener) {
        this.activity = activity;
        this.mListener = listener;
    }

    public ThemeAdapter(List<Theme> themes, AppCompatActivity activity, ThemesFragment.ThemeFragmentListener listener, Filter filter) {
        this.activity = activity;
        this.mListener = listener;
        if (themes != null) {
            this.themes = new ArrayList<>(themes);
        }
        else {
            this.themes = new ArrayList<>();
        }
        this.filter = filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Copies the given list, treating null as empty, so the caller's later changes do not reach
     * the rows.
     */
    public void setThemes(List<Theme> themes) {
        if (themes != null) {
            this.themes = new ArrayList<>(themes);
        }
        else {
            this.themes = new ArrayList<>();
        }
    }

    /**
     * Clears and refills the existing list, then redraws every row. The list must already exist,
     * and a null argument makes addAll throw NullPointerException.
     */
    public void updateData(List<Theme> themes) {
        this.themes.clear();
        this.themes.addAll(themes);
        notifyDataSetChanged();
    }

    @Override
    public ThemeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule_filter, parent, false);
        return new ThemeAdapter.ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ThemeAdapter.ViewHolder holder, int position) {
        holder.bind(themes.get(position));
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private Theme theme;
        private AppCompatTextView nameTextView;
        private AppCompatImageButton unselectedImageView;
        private AppCompatImageButton selectedImageView;

        public ViewHolder(View view, int viewType) {
            super(view);
            this.view = view;

            // get UI controls
            nameTextView = view.findViewById(R.id.filter_textview);
            unselectedImageView = view.findViewById(R.id.filter_checkbox_unselected);
            selectedImageView = view.findViewById(R.id.filter_checkbox_selected);
        }

        /**
         * Sets the row's text and check state from the theme and the current filter, then wires
         * the two buttons to this theme.
         */
        public void bind(final Theme theme) {
            this.theme = theme;

            // A null name clears the row, so a recycled holder keeps no other theme's name.
            nameTextView.setText(theme.name);

            // Unchecked is the default for every bind, so a recycled row does not keep an earlier
            // theme's checked state.
            unselectedImageView.setVisibility(View.VISIBLE);
            selectedImageView.setVisibility(View.GONE);

            // Themes are matched by id. If the filter holds a theme with id 7, only the row whose
            // theme id is 7 is checked. An empty filter skips the loop.
            if (filter.themes.size() > 0) {
                for (Theme t : filter.themes) {
                    if (t.id.equals(theme.id)) {
                        selectedImageView.setVisibility(View.VISIBLE);
                        unselectedImageView.setVisibility(View.GONE);
                    }
                }
            }

            // New listeners replace the previous ones on every bind, so a tap always reports the
            // theme now bound to this row.
            unselectedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    unselectedImageView.setVisibility(View.GONE);

                    if (null != mListener) {
                        // Notify the listener that the item has been selected.
                        mListener.onThemeItemSelected(theme);
                    }
                }
            });

            selectedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedImageView.setVisibility(View.GONE);
                    unselectedImageView.setVisibility(View.VISIBLE);

                    if (null != mListener) {
                        // Notify the listener that the item has been unselected.
                        mListener.onThemeItemUnSelected(theme);
                    }
                }
            });
        }
    }
}
