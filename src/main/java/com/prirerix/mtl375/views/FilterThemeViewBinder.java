package com.prirerix.mtl375.views;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Theme;

/**
 * Binds a theme name and a checkbox drawn as two images, one visible at a time.
 */
public class FilterThemeViewBinder {
    private final View view;
    private Theme theme;
    private AppCompatTextView nameTextView;
    private AppCompatImageView selectedImageView, unselectedImageView;
    private AppCompatActivity mActivity;

    public FilterThemeViewBinder(View view, AppCompatActivity activity) {
        this.view = view;
        mActivity = activity;

        nameTextView = (AppCompatTextView) view.findViewById(R.id.filter_textview);
        unselectedImageView = (AppCompatImageView) view.findViewById(R.id.filter_checkbox_unselected);
        selectedImageView = (AppCompatImageView) view.findViewById(R.id.filter_checkbox_selected);

        // Selection lives only in the image visibility; the Theme is not updated and no one is
        // notified.
        unselectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImageView.setVisibility(View.VISIBLE);
                unselectedImageView.setVisibility(View.GONE);
            }
        });

        selectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImageView.setVisibility(View.GONE);
                unselectedImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A null theme or name leaves the view unchanged, including the checkbox state.
     */
    public void bind(Theme t) {
        if (t != null) {
            this.theme = t;
            if (t.name != null) {

                nameTextView.setText(t.name);
            }
        }
    }
}
