/*
 * Hosts three filter pages as tabs in a ViewPager and collects their choices into one Filter
 * object. Each page calls back into this fragment when an item is selected or unselected. The
 * matching handler then adds to or removes from the filter's collection for that kind of item. The
 * same Filter instance goes to each page, is cleared in place on reset, and is passed to the
 * FilterFragmentListener when Done is tapped; Close only reports the tap. setListener dereferences
 * the pages built in onCreateView, so it belongs after the view exists.
 */
package com.prirerix.mtl375.fragments.schedule.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.District;
import com.prirerix.mtl375.models.dto.EventType;
import com.prirerix.mtl375.models.dto.Language;
import com.prirerix.mtl375.models.dto.Service;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.models.dto.Venue;

import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends Fragment implements ThemesFragment.ThemeFragmentListener, PlacesFragment.PlacesFragmentListener, MoreFilterFragment.MoreFilterFragmentListener {

    private static final String TAG = FilterFragment.class.getSimpleName();
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FilterFragmentListener mListener;
    private ViewPagerAdapter adapter;
    private ThemesFragment themesFragment;
    private PlacesFragment placesFragment;
    private AppCompatButton resetButton;
    private MoreFilterFragment moreFilterFragment;
    /**
     * Starts empty, so Done tapped before any setFilter call hands the listener this empty Filter.
     */
    private Filter filter = new Filter();
    private AppCompatImageButton closeButton;
    private AppCompatImageButton doneButton;

    private View view;

    /**
     * Pages report to this fragment rather than to mListener, so their events update filter here;
     * the outer listener only hears about reset, close and done.
     */
    public void setListener(FilterFragmentListener listener) {
        this.mListener = listener;
        themesFragment.setListener(this);
        placesFragment.setListener(this);
        moreFilterFragment.setListener(this);
    }

    /**
     * Hands the same instance to every page that already exists, without copying; pages not yet
     * built are skipped.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
        if (themesFragment != null) {
            themesFragment.setFilter(filter);
        }
        if (placesFragment != null) {
            placesFragment.setFilter(filter);
        }
        if (moreFilterFragment != null) {
            moreFilterFragment.setFilter(filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_filter, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        viewPager = view.findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // New child instances are built on each view creation, so listeners and the filter set
        // before this point are not carried over. Pages the child fragment manager kept from an
        // earlier view or activity are the ones the pager shows again, so those are used instead.
        themesFragment = new ThemesFragment();
        placesFragment = new PlacesFragment();
        moreFilterFragment = new MoreFilterFragment();
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof ThemesFragment) {
                themesFragment = (ThemesFragment) page;
            } else if (page instanceof PlacesFragment) {
                placesFragment = (PlacesFragment) page;
            } else if (page instanceof MoreFilterFragment) {
                moreFilterFragment = (MoreFilterFragment) page;
            }
        }

        // The order of these calls sets the tab order: themes at 0, places at 1, more filters at
        // 2.
        adapter.addFragment(themesFragment, getResources().getString(R.string.title_themes));
        adapter.addFragment(placesFragment, getResources().getString(R.string.title_places));
        adapter.addFragment(moreFilterFragment, getResources().getString(R.string.title_more_filter));

        viewPager.setAdapter(adapter);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        resetButton = view.findViewById(R.id.reset_filter_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears first and notifies second, so onResetFilters is called after filter has
                // already been emptied.
                resetFilters();
                if (mListener != null) {
                    mListener.onResetFilters();
                }
            }
        });

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gson serializes the whole filter only for this log line; Close passes nothing to
                // the listener, so the caller gets no filter from this path.
                Log.i(TAG, "Close Filter " + new Gson().toJson(filter));
                if (mListener != null) {
                    mListener.onCloseButtonTapped();
                }
            }
        });
        doneButton = view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Filter " + new Gson().toJson(filter));
                if (mListener != null) {
                    // Passes the live Filter, not a copy, so later selection callbacks keep
                    // changing the object the listener received.
                    mListener.onDoneButtonTapped(filter);
                }
            }
        });

        Analytics.onScreen(FilterFragment.class.getSimpleName());
        return view;
    }

    /**
     * Empties the filter in place rather than replacing it, so every holder of this instance,
     * including whoever passed it to setFilter, sees the reset. Each page then gets the instance
     * again and redraws its rows to match.
     */
    private void resetFilters() {
        if (filter != null) {
            filter.clear();
        }
        if (themesFragment != null) {
            themesFragment.setFilter(filter);
            themesFragment.refreshAdapter();
        }

        if (placesFragment != null) {
            placesFragment.setFilter(filter);
            placesFragment.refreshAdapters();
        }

        if (moreFilterFragment != null) {
            moreFilterFragment.setFilter(filter);
            moreFilterFragment.refreshAdapters();
        }
    }

    /**
     * Only redraws the pages from their current state; nothing in filter changes.
     */
    public void refresh() {

        if (themesFragment != null) {
            themesFragment.refreshAdapter();
        }

        if (placesFragment != null) {
            placesFragment.refreshAdapters();
        }

        if (moreFilterFragment != null) {
            moreFilterFragment.refreshAdapters();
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

    /**
     * Two parallel lists kept the same length by addFragment, so one position indexes both a page
     * and its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * FragmentPagerAdapter calls this only for positions whose page the fragment manager does
         * not already hold.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public interface FilterFragmentListener {
        void onFilterChanged(Filter filter);

        void onCloseButtonTapped();

        void onDoneButtonTapped(Filter filter);

        void onResetFilters();
    }

    @Override
    public void onThemeItemSelected(Theme theme) {
        Log.i(TAG, "onThemeItemSelected");
        // Adds the item as given. Removal matches the id or name, as the adapters mark a row
        // selected, because a reloaded page hands over new objects.
        filter.themes.add(theme);
        // Records the theme's name in analytics; unselecting a theme sends no event.
        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.FILTER_THEMES, theme.name);
    }

    @Override
    public void onThemeItemUnSelected(Theme theme) {
        Log.i(TAG, "onThemeItemUnSelected");
        // Iterates a copy so removing from filter.themes inside the loop doesn't throw
        // ConcurrentModificationException; every entry with an equal id is removed, so duplicate
        // adds are all cleared.
        for (Theme t : new ArrayList<>(filter.themes)) {
            if (t.id.equals(theme.id)) {
                filter.themes.remove(t);
            }
        }
    }

    @Override
    public void onDistrictItemSelected(District district) {
        Log.i(TAG, "onDistrictItemSelected");
        filter.districts.add(district);
    }

    @Override
    public void onDistrictItemUnSelected(District district) {
        Log.i(TAG, "onDistrictItemUnSelected");
        // Collection.remove matches with District.equals rather than a field compare, and drops at
        // most one equal element even if the same district was added twice.
        filter.districts.remove(district);
    }

    @Override
    public void onVenueItemSelected(Venue venue) {
        Log.i(TAG, "onVenueItemSelected");
        filter.venues.add(venue);
    }

    @Override
    public void onVenueItemUnSelected(Venue venue) {
        Log.i(TAG, "onVenueItemUnSelected");
        // Same as districts: matched through Venue.equals, and only one equal element is removed
        // per call.
        filter.venues.remove(venue);
    }

    @Override
    public void onTypeItemSelected(EventType eventType) {
        Log.i(TAG, "onTypeItemSelected");
        filter.eventTypes.add(eventType);
    }

    @Override
    public void onTypeItemUnSelected(EventType eventType) {
        Log.i(TAG, "onTypeItemUnSelected");
        // Matches on name instead of id, and removes every entry with that name while looping over
        // a copy.
        for (EventType t : new ArrayList<>(filter.eventTypes)) {
            if (t.name.equals(eventType.name)) {
                filter.eventTypes.remove(t);
            }
        }
    }

    @Override
    public void onLanguageItemSelected(Language language) {
        Log.i(TAG, "onLanguageItemSelected");
        filter.languages.add(language);
    }

    @Override
    public void onLanguageItemUnSelected(Language language) {
        Log.i(TAG, "onLanguageItemUnSelected");
        // Same copy-and-match-by-name pattern as event types, so two languages that share a name
        // are removed together.
        for (Language t : new ArrayList<>(filter.languages)) {
            if (t.name.equals(language.name)) {
                filter.languages.remove(t);
            }
        }
    }

    @Override
    public void onServiceItemSelected(Service service) {
        Log.i(TAG, "onServiceItemSelected");
        filter.services.add(service);
    }

    @Override
    public void onServiceItemUnSelected(Service service) {
        Log.i(TAG, "onServiceItemSelected");
        // Same copy-and-match-by-name pattern; distinct services with an equal name are all
        // removed by one unselect.
        for (Service t : new ArrayList<>(filter.services)) {
            if (t.name.equals(service.name)) {
                filter.services.remove(t);
            }
        }
    }
}
