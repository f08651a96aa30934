package com.prirerix.mtl375.views;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.fragments.schedule.filter.ThemesFragment;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.Theme;

/**
 * Binds a theme name and a checkbox drawn as two images, one visible at a time, shown from the
 * Filter and reported to the listener, as ThemeAdapter does.
 */
public class FilterThemeViewBinder {
    private final View view;
    private Theme theme;
    private AppCompatTextView nameTextView;
    private ImageView selectedImageView, unselectedImageView;
    private AppCompatActivity mActivity;
    private ThemesFragment.ThemeFragmentListener mListener;
    private Filter filter = new Filter();

    public void setListener(ThemesFragment.ThemeFragmentListener listener) {
        mListener = listener;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public FilterThemeViewBinder(View view, AppCompatActivity activity) {
        this.view = view;
        mActivity = activity;

        nameTextView = view.findViewById(R.id.filter_textview);
        unselectedImageView = view.findViewById(R.id.filter_checkbox_unselected);
        selectedImageView = view.findViewById(R.id.filter_checkbox_selected);

        // The listener is expected to update the Filter, or a rebind will revert the row.
        unselectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImageView.setVisibility(View.VISIBLE);
                unselectedImageView.setVisibility(View.GONE);
                if (mListener != null && theme != null) {
                    mListener.onThemeItemSelected(theme);
                }
            }
        });

        selectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImageView.setVisibility(View.GONE);
                unselectedImageView.setVisibility(View.VISIBLE);
                if (mListener != null && theme != null) {
                    mListener.onThemeItemUnSelected(theme);
                }
            }
        });
    }

    /**
     * A null theme leaves the view unchanged; otherwise the checkbox shows whether the Filter
     * holds a theme with the same id.
     */
    public void bind(Theme t) {
        if (t != null) {
            this.theme = t;
            nameTextView.setText(t.name);
            boolean selected = false;
            for (Theme f : filter.themes) {
                selected |= f.id.equals(t.id);
            }
            selectedImageView.setVisibility(selected ? View.VISIBLE : View.GONE);
            unselectedImageView.setVisibility(selected ? View.GONE : View.VISIBLE);
        }
    }
}
