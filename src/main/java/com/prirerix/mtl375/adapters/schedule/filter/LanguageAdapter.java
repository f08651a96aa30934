/*
 * Shows the available languages as one section of a sectioned RecyclerView: a header row with a
 * title, then one row per language with its name, an icon and a pair of check buttons.
 * setLanguages supplies the rows and setFilter supplies the current selection. Each bind marks a
 * row checked when the Filter holds a language with the same name. Tapping a check button swaps
 * the row's two buttons and reports the language to the MoreFilterFragment listener. The tap does
 * not change this adapter's Filter, so a later rebind shows only what the Filter holds.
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
import com.prirerix.mtl375.models.dto.Language;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageAdapter extends StatelessSection {
    private static final String TAG = LanguageAdapter.class.getSimpleName();
    private String header;
    private List<Language> languages;
    private AppCompatActivity activity;
    private MoreFilterFragment.MoreFilterFragmentListener mListener;
    private Filter filter;

    /**
     * Maps a language name, as produced by the LanguageName enum's toString, to its drawable id.
     * It is filled once in the constructor and read in onBindItemViewHolder using Language.name as
     * the key.
     */
    private Map<String, Integer> icons = new HashMap<String, Integer>();

    public LanguageAdapter(String header, AppCompatActivity activity, MoreFilterFragment.MoreFilterFragmentListener listener)
    {
        // The first layout is inflated for the header row and the second for each language row;
        // both are handed to the section library.
        super(R.layout.adapter_schedule_filter_header,
                R.layout.adapter_schedule_more_filter);

        this.header = header;

        icons.put(Language.LanguageName.English.toString(), R.drawable.event_tag_anglais);
        icons.put(Language.LanguageName.French.toString(), R.drawable.event_tag_francais);
        icons.put(Language.LanguageName.Bilingue.toString(), R.drawable.event_tag_francais_anglais);

        this.activity = activity;

        mListener = listener;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Copies the given list so later changes to the caller's list do not alter the rows, and turns
     * null into an empty section. It must run before the section is counted, because
     * getContentItemsTotal reads this list directly.
     */
    public void setLanguages(List<Language> languages) {
        if (languages != null) {
            this.languages = new ArrayList<>(languages);
        }
        else {
            this.languages = new ArrayList<>();
        }
    }

    @Override
    public int getContentItemsTotal() {
        return languages.size();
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
        // The position is relative to this section's content rows, so it indexes straight into
        // languages.
        final Language language = languages.get(position);

        itemHolder.nameTextView.setText(language.displayName);
        // The language name selects the drawable from icons. For example, a language named French
        // gets the French tag image.
        itemHolder.filterImageView.setImageResource(icons.get(language.name));
        // Resets the row to unchecked first because holders are recycled. Without this, a row
        // could keep the checked state of the language it showed before.
        itemHolder.selectedImageView.setVisibility(View.GONE);
        itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

        // With no filter set, every row stays unchecked. Matching is by name rather than by
        // object, so a Filter holding another Language instance named French still checks the
        // French row.
        if (filter != null) {
            for (Language l : filter.languages) {
                if (l.name.equals(language.name)) {
                    itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                    itemHolder.unselectedImageView.setVisibility(View.GONE);
                }
            }
        }

        // These listeners are set again on each bind, replacing the old ones, so the captured
        // language is always the one the row now shows.
        itemHolder.unselectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHolder.selectedImageView.setVisibility(View.VISIBLE);
                itemHolder.unselectedImageView.setVisibility(View.GONE);

                if (null != mListener) {
                    // Notify the listener that the item has been selected.
                    mListener.onLanguageItemSelected(language);
                }
            }
        });

        itemHolder.selectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHolder.selectedImageView.setVisibility(View.GONE);
                itemHolder.unselectedImageView.setVisibility(View.VISIBLE);

                if (null != mListener) {
                    // Notify the listener that the item has been unselected.
                    mListener.onLanguageItemUnSelected(language);
                }
            }
        });
    }

    /**
     * Holds the views of one language row, found once when the holder is created so each bind can
     * reuse them.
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
