/*
 * Shows the upcoming schedule as a grouped event list and lets the user narrow it with attribute
 * filters, a calendar date or date range, or search, each opened as a panel over a dimming
 * overlay. onCreateView wires the child filter, search and date-spinner fragments, and
 * onViewCreated adds the events list fragment; once MLDatabase is ready, it loads future events
 * into scheduleEvents. Filter and calendar results replace what the list shows with a derived
 * list, while scheduleEvents keeps the full set, so clearing either choice restores it.
 * currentFilter and currentDateFilter hold the active choices and are sent together to Fidem. The
 * date spinner and the list keep each other in step: a spinner change scrolls the list, and a date
 * change reported by the list moves the spinner.
 */
package com.prirerix.mtl375.fragments.schedule;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.activities.MainActivity;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.Fidem;
import com.prirerix.mtl375.fragments.schedule.datespinner.DateSpinnerFragment;
import com.prirerix.mtl375.fragments.schedule.filter.FilterFragment;
import com.prirerix.mtl375.models.DateFilter;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.District;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.EventType;
import com.prirerix.mtl375.models.dto.FiltersDTO;
import com.prirerix.mtl375.models.dto.Language;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.utils.MLDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


public class ScheduleFragment extends Fragment implements DateSpinnerFragment.OnDateChangedListener
{

    private static final String TAG = ScheduleFragment.class.getSimpleName();
    private static final int SELECT_REQUEST_CODE = 10;

    private FragmentActivity activity;
    private View view;
    private Toolbar toolbar;
    private TextView titleTextView;
    /**
     * Full list of future event groups read from MLDatabase; each database callback replaces it,
     * and every filter, reset and date lookup starts from it.
     */
    private List<EventGroupBy> scheduleEvents = new ArrayList<>();
    /**
     * Result of the most recent attribute filter or calendar filter, handed to the events list
     * while that filter is shown.
     */
    private List<EventGroupBy> eventsGroupByFiltered = new ArrayList<>();
    private EventsFragment eventsFragment;
    private CalendarFragment calendarFragment;
    private AppCompatTextView filterButtonTextview;
    private AppCompatButton filterButton;
    private AppCompatButton typesButton;
    private AppCompatImageButton clearFilterButton;
    private AppCompatImageButton clearRangeButton;
    private View calendarContainer;
    private View filterContainer;
    private DateSpinnerFragment dateSpinnerFragment;
    private View dateSpinnerContainer;
    private View filterButtonContainer;
    private FilterFragment filterFragment;
    private SearchFragment searchFragment;
    /**
     * Attribute filter last applied with Done; a fresh Filter means no attribute filtering, and it
     * is handed back to the filter panel each time the panel opens.
     */
    private Filter currentFilter = new Filter();
    private View dateRangeContainer;
    private AppCompatTextView dateRangeTextView;
    private List<Theme> themes = new ArrayList<>();
    private View overlayView;
    private View searchContainer;
    private Menu menu;
    private ProgressBar progressBar;
    private Dialog progressDialog;
    /**
     * Set to true when the calendar is closed with its close button, so the next showCalendar
     * builds a new CalendarFragment instead of reusing the old one.
     */
    private boolean calendarClose = false;
    /**
     * Read by onCreateOptionsMenu; showMenuItems and hideMenuItems flip it and ask the activity to
     * rebuild the menu.
     */
    private boolean menuVisible;

    // Date filter
    private DateFilter currentDateFilter = new DateFilter();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked, so the calendar and search items would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_schedule, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        titleTextView = view.findViewById(R.id.toolbar_title_textview);

        titleTextView.setText(R.string.schedule_title);

        filterButtonTextview = view.findViewById(R.id.filter_button_textview);

        filterButton = view.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open filters");
                showFilters();
            }
        });

        calendarContainer = view.findViewById(R.id.calendar_fragment_container);
        filterContainer = view.findViewById(R.id.filter_fragment_container);
        dateSpinnerContainer = view.findViewById(R.id.date_spinner_container);
        filterButtonContainer = view.findViewById(R.id.filter_button_container);
        // The filter and search fragments are declared in the layout, so they already exist and
        // are looked up by id before their listeners are attached.
        filterFragment = (FilterFragment) getChildFragmentManager().findFragmentById(R.id.filter_fragment);
        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentById(R.id.search_fragment);
        searchFragment.setListener(new SearchFragment.SearchFragmentListener()
        {
            @Override
            public void searchFragmentOnClose()
            {
                hideSearch();
            }
        });

        filterFragment.setListener(new FilterFragment.FilterFragmentListener()
        {
            // Left empty: intermediate changes in the panel are ignored, and only
            // onDoneButtonTapped applies a filter.
            @Override
            public void onFilterChanged(Filter filter)
            {
            }

            @Override
            public void onResetFilters()
            {
                filterButtonTextview.setText(R.string.all_events);
                // eventsFragment is assigned in onViewCreated, which runs after this method
                // returns, so these callbacks rely on the user acting only after the view has been
                // created.
                eventsFragment.setEventsGroupBy(scheduleEvents);
                eventsFragment.setParentFragment(ScheduleFragment.this);
                eventsFragment.refresh();
            }

            // DONE FILTER
            @Override
            public void onDoneButtonTapped(Filter filter)
            {

                Log.i(TAG, "Filter " + new Gson().toJson(filter));
                currentFilter = filter;
                Log.i(TAG, "currentFilter " + new Gson().toJson(currentFilter));

                // The progress dialog is shown and dismissed within this same synchronous
                // callback, around the filtering and list refresh.
                showProgressPanel();
                // The attribute filter is applied to the full scheduleEvents list, and the result
                // is kept in eventsGroupByFiltered.
                eventsGroupByFiltered = filter.filterEventsGroupBy(scheduleEvents);

                eventsFragment.setEventsGroupBy(eventsGroupByFiltered);
                // The list's parent fragment is set to whichever fragment produced the current
                // list: filterFragment here, calendarFragment after a calendar choice, and this
                // fragment after any reset.
                eventsFragment.setParentFragment(filterFragment);
                eventsFragment.refresh();

                // Change the filter result in strings
                if (filter.isEmpty())
                {
                    // An empty filter restores the "all events" label and hides the clear button;
                    // clearFilterButton's visibility is later read by refresh as the sign that a
                    // filter is active.
                    filterButtonTextview.setText(R.string.all_events);
                    clearFilterButton.setVisibility(View.GONE);

                }
                else
                {

                    filterButtonTextview.setText(filter.getDescription());
                    clearFilterButton.setVisibility(View.VISIBLE);
                }

                hideProgressPanel();
                hideFilters();
                hideBlackOverlay();
                // Reports the combined choice, meaning the attribute filter plus the bounds of the
                // current date filter, which may be an empty DateFilter.
                Fidem.filterEvents(new FiltersDTO(currentFilter, currentDateFilter.getMinDate(), currentDateFilter.getMaxDate()));

                // Sends one analytics event per selected theme, district, event type and language;
                // for example, two themes and one district give three events.
                if (!filter.isEmpty()){
                    for (Theme theme : filter.themes) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.FILTER_THEMES, theme.name);
                    }

                    for (District district : filter.districts) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.FILTER_DISTRICTS, district.name);
                    }

                    for (EventType eventType : filter.eventTypes) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.FILTER_EVENT_TYPES, eventType.name);
                    }

                    for (Language language : filter.languages) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.FILTER_LANGUAGES, language.name);
                    }
                }
            }

            @Override
            public void onCloseButtonTapped()
            {
                Log.i(TAG, "close currentFilter " + new Gson().toJson(currentFilter));
                // Closing discards the panel's edits: currentFilter is unchanged, so showFilters
                // hands the last applied filter back to the panel next time.
                hideFilters();
            }
        });


        dateSpinnerContainer.setVisibility(View.VISIBLE);
        dateSpinnerFragment = (DateSpinnerFragment) getChildFragmentManager().findFragmentById(R.id.date_spinner_fragment);

        // These two parsed dates are the bounds handed to the spinner's init; if parsing throws,
        // neither init nor setListener runs, and spinner changes will not reach onDateChanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        try
        {
            Date minDate = dateFormat.parse("01-01-2016");
            Date maxDate = dateFormat.parse("01-01-2018");
            dateSpinnerFragment.init(minDate, maxDate);
            dateSpinnerFragment.setListener(this);

        }
        catch (ParseException ex)
        {
            Log.e(TAG, "Parse exception : " + ex.toString());
        }

        overlayView = view.findViewById(R.id.black_overlay);
        // The overlay closes only the search panel when tapped; while it sits behind the filter or
        // calendar panel, a tap on it does nothing.
        overlayView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(searchContainer.getVisibility() == View.VISIBLE)
                {
                    hideSearch();
                }
            }
        });

        searchContainer = view.findViewById(R.id.search_container);

        clearFilterButton = view.findViewById(R.id.clear_filter_button);
        clearFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shows a copy of the full list rather than scheduleEvents itself, then resets
                // currentFilter to an empty Filter so the next filter panel opens blank.
                eventsGroupByFiltered = new ArrayList<>(scheduleEvents);
                eventsFragment.setEventsGroupBy(eventsGroupByFiltered);
                eventsFragment.setParentFragment(ScheduleFragment.this);
                eventsFragment.refresh();
                currentFilter = new Filter();
                // The label's colour and text are put back to their default grey "all events"
                // state, and the clear button is hidden again.
                filterButtonTextview.setTextColor(getActivity().getResources().getColor(R.color.grey_text));
                filterButtonTextview.setText(R.string.all_events);
                clearFilterButton.setVisibility(View.GONE);
            }
        });


        dateRangeContainer =  view.findViewById(R.id.date_range_container);
        dateRangeContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Let date range container catch the touch event
            }
        });


        dateRangeTextView = view.findViewById(R.id.date_range_textview);


        clearRangeButton = view.findViewById(R.id.clear_range_button);
        // Removes the calendar range and returns the schedule to its unfiltered state via
        // clearDateRangeFilter.
        clearRangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clearDateRangeFilter();
            }
        });

        // Records the screen view once per view creation.
        Analytics.onScreen(ScheduleFragment.class.getSimpleName());

        return view;
    }

    /**
     * Collects one start date per event group, in list order and with duplicates kept, for the
     * date spinner; it returns an empty list when no events have loaded.
     */
    private List<Date> getAvailableDates()
    {
        List<Date> ret = new ArrayList<Date>();
        for(EventGroupBy e:scheduleEvents)
        {
            ret.add(e.start);
        }
        return ret;
    }

    private void clearDateRangeFilter()
    {
        // Clearing the range brings the day spinner back and shows the whole schedule again.
        currentDateFilter = new DateFilter();
        // Also resets the attribute-filter label, and shows scheduleEvents directly, so neither
        // date filtering nor attribute filtering is reflected in the list afterwards.
        dateSpinnerContainer.setVisibility(View.VISIBLE);
        dateRangeContainer.setVisibility(View.GONE);
        titleTextView.setText(R.string.schedule_title);
        filterButtonTextview.setTextColor(getActivity().getResources().getColor(R.color.grey_text));
        filterButtonTextview.setText(R.string.all_events);
        eventsFragment.setEventsGroupBy(scheduleEvents);
        eventsFragment.setParentFragment(ScheduleFragment.this);
        eventsFragment.refresh();
    }

    private void showProgressPanel()
    {
        // Builds a new horizontal progress bar tinted with the accent colour, plus a
        // non-cancelable dialog, on every call; progressDialog holds only the latest one.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        progressDialog = new Dialog(getContext(), R.style.ProgressBarStyle);
        progressDialog.setCancelable(false);
        progressDialog.addContentView(progressBar, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.show();
    }

    private void hideProgressPanel()
    {
        // The null check covers a hide that comes before any show; otherwise the most recently
        // created dialog is dismissed.
        if(progressDialog != null)
        {
            progressDialog.setCancelable(false);
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Both items open a panel and log analytics; the result of the superclass call is returned
        // for every item, including these two.
        if(item.getItemId() == R.id.calendar_menu_item)
        {
            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open calendar");
            showCalendar();
        }
        else if(item.getItemId() == R.id.search_menu_item)
        {
            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.ACTIONS, "Open search");
            showSearch();
        }
        return super.onOptionsItemSelected(item);
    }


    private void showCalendar()
    {
        Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_up);

        // A new CalendarFragment is created the first time and after a close-button close;
        // otherwise the existing one is reused, keeping its state.
        if (calendarFragment == null || calendarClose)
        {
            calendarClose = false;
            calendarFragment = new CalendarFragment();
            // The calendar is placed through the activity's fragment manager, not the child
            // manager. Commit is asynchronous, so setting the listener right after it still
            // reaches the same instance.
            FragmentTransaction ftr = getActivity().getSupportFragmentManager().beginTransaction();
            ftr.replace(R.id.calendar_fragment_container, calendarFragment, "CalendarFragment");
            ftr.commit();
            calendarFragment.setListener(calendarListener);
        }

        // The container becomes VISIBLE only when the slide-up animation ends; the overlay starts
        // fading in at the same moment the slide begins.
        bottomUp.setAnimationListener(new Animation.AnimationListener()
                                      {
                                          @Override
                                          public void onAnimationStart(Animation animation)
                                          {

                                          }

                                          @Override
                                          public void onAnimationEnd(Animation animation)
                                          {
                                              calendarContainer.setVisibility(View.VISIBLE);
                                          }

                                          @Override
                                          public void onAnimationRepeat(Animation animation)
                                          {

                                          }
                                      }
        );

        calendarContainer.startAnimation(bottomUp);
        showBlackOverlay();
    }

    private void hideCalendar()
    {
        // Mirrors showCalendar: the panel slides down and is set to GONE when the animation ends,
        // while the overlay fades out in parallel.
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_down);

        bottomDown.setAnimationListener(new Animation.AnimationListener()
                                      {
                                          @Override
                                          public void onAnimationStart(Animation animation)
                                          {

                                          }

                                          @Override
                                          public void onAnimationEnd(Animation animation)
                                          {
                                              calendarContainer.setVisibility(View.GONE);
                                          }

                                          @Override
                                          public void onAnimationRepeat(Animation animation)
                                          {

                                          }
                                      }
        );
        calendarContainer.startAnimation(bottomDown);
        hideBlackOverlay();
    }

    private void showFilters()
    {
        Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_up);

        // Before sliding up, the panel is loaded with the last applied filter, so any edits
        // abandoned earlier are not shown.
        if (filterFragment != null)
        {
            Log.i(TAG, "show currentFilter " + new Gson().toJson(currentFilter));
            filterFragment.setFilter(currentFilter);
            filterFragment.refresh();
        }

        bottomUp.setAnimationListener(new Animation.AnimationListener()
                                      {
                                          @Override
                                          public void onAnimationStart(Animation animation)
                                          {

                                          }

                                          @Override
                                          public void onAnimationEnd(Animation animation)
                                          {
                                              // As with the calendar, the container is made
                                              // VISIBLE only when the slide-up animation finishes.
                                              filterContainer.setVisibility(View.VISIBLE);
                                          }

                                          @Override
                                          public void onAnimationRepeat(Animation animation)
                                          {

                                          }
                                      }
        );

        filterContainer.startAnimation(bottomUp);
        showBlackOverlay();
    }

    private void hideFilters()
    {
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
                R.anim.bottom_down);

        bottomDown.setAnimationListener(new Animation.AnimationListener()
                                      {
                                          @Override
                                          public void onAnimationStart(Animation animation)
                                          {

                                          }

                                          @Override
                                          public void onAnimationEnd(Animation animation)
                                          {
                                              filterContainer.setVisibility(View.GONE);
                                          }

                                          @Override
                                          public void onAnimationRepeat(Animation animation)
                                          {

                                          }
                                      }
        );
        // The slide-down animation sets the container to GONE when it ends; the overlay fade-out
        // runs at the same time.
        filterContainer.startAnimation(bottomDown);
        hideBlackOverlay();
    }

    private void showSearch()
    {
        // Search appears without animation: the overlay is made fully opaque at once and the
        // search fragment takes focus.
        searchContainer.setVisibility(View.VISIBLE);
        searchFragment.focus();
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setAlpha(1.0F);
    }

    private void hideSearch()
    {
        // INVISIBLE keeps the search container's layout space, while the overlay's alpha is set to
        // 0 so it no longer dims the screen.
        searchContainer.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.INVISIBLE);
        overlayView.setAlpha(0.0F);
        searchFragment.hideKeyboard();
    }

    private void showBlackOverlay()
    {
        // Fades the overlay from transparent to opaque over 300 ms. fillAfter holds the final
        // frame, and the alpha is also set to 1 at the end so later code sees an opaque view.
        overlayView.setVisibility(View.VISIBLE);
        AlphaAnimation animation1 = new AlphaAnimation(0.0F, 1.0F);
        animation1.setDuration(300);
        animation1.setFillAfter(true);

        animation1.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                overlayView.setAlpha(1.0F);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        overlayView.startAnimation(animation1);
    }

    private void hideBlackOverlay()
    {
        // The overlay is made visible first so the fade-out can be seen. It becomes GONE only when
        // the 300 ms animation ends, and no fillAfter is needed because the view is hidden then.
        overlayView.setVisibility(View.VISIBLE);
        AlphaAnimation animation1 = new AlphaAnimation(1.0F, 0.0F);
        animation1.setDuration(300);

        animation1.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                overlayView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        overlayView.startAnimation(animation1);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The schedule menu is inflated only while menuVisible is true; otherwise the fragment
        // adds no items.
        if(menuVisible)
        {
            inflater.inflate(R.menu.schedule, menu);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The events list is created here, after onCreateView, and placed in events_container
        // through the activity's fragment manager; its parent starts as this fragment.
        eventsFragment = new EventsFragment();
        eventsFragment.setParentFragment(this);
        FragmentTransaction ftr = getActivity().getSupportFragmentManager().beginTransaction();
        ftr.replace(R.id.events_container, eventsFragment, "EventsFragment");
        ftr.commit();

        // The callback fires once the database is ready. It fills scheduleEvents, gives the
        // spinner the start dates, and hands the full list to the events fragment.
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback()
        {
            @Override
            public void onReadyCallback(MLDatabase database)
            {
                scheduleEvents = database.getFutureEvents();

                // Pass the events to date spinner
                dateSpinnerFragment.setAvailableDates(getAvailableDates());
                eventsFragment.setEventsGroupBy(scheduleEvents);

                // Posting to the view's queue delays this work until after the pending transaction
                // above has run, so getRecyclerView can reach the new list fragment's view.
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        eventsFragment.getRecyclerView().addOnScrollListener(scrollListener);
                        eventsFragment.setListener(new EventsFragment.EventsFragmentOnDateChangeListener()
                        {

                            @Override
                            public void onDateChange(Date date)
                            {
                                // A date change reported by the list moves the spinner;
                                // onDateChanged does the reverse, giving two-way synchronisation.
                                dateSpinnerFragment.goTo(date);
                            }
                        });
                    }
                });
            }
        });

        ((MainActivity)getActivity()).configureToolbar(toolbar);
        // Enables the schedule menu items as soon as the view is ready and asks the activity to
        // rebuild its options menu.
        showMenuItems();
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    public void refresh()
    {
        // Does nothing while the fragment is detached. It queues a database reload of
        // scheduleEvents, and the list update below uses scheduleEvents as it stands at that
        // moment.
        if (getActivity() != null)
        {
            MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback()
            {
                @Override
                public void onReadyCallback(MLDatabase database)
                {
                    scheduleEvents = database.getFutureEvents();

                }
            });

            // While a filter or a date range is shown, the list keeps its filtered events.
            if (eventsFragment != null && clearFilterButton.getVisibility() != View.VISIBLE && dateRangeContainer.getVisibility() != View.VISIBLE)
            {
                eventsFragment.setEventsGroupBy(scheduleEvents);
            }
        }
    }

    public void showMenuItems()
    {
        // The flag is set before invalidating so that the rebuilt menu sees the new value; when
        // detached, only the flag changes, and it is applied on the next menu build.
        menuVisible = true;
        if (getActivity() != null)
        {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void hideMenuItems()
    {
        menuVisible = false;
        if (getActivity() != null)
        {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDateChanged(Date date)
    {
        // Called by the date spinner through OnDateChangedListener; it scrolls the events list to
        // the chosen date.
        eventsFragment.scrollTo(date);
    }

    // Attached to the events list; scrolling currently triggers nothing
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
        }
    };

    // LISTENERS

    // CalendarFragmentListener
    private CalendarFragment.CalendarFragmentListener calendarListener = new CalendarFragment.CalendarFragmentListener()
    {
        @Override public void onResetCalendar()
        {
            // Clears the range, then replaces the calendar with a fresh instance so that no
            // selection remains, re-registering this same listener on it.
            clearDateRangeFilter();
            calendarFragment = new CalendarFragment();
            FragmentTransaction ftr = getActivity().getSupportFragmentManager().beginTransaction();
            ftr.replace(R.id.calendar_fragment_container, calendarFragment, "CalendarFragment");
            ftr.commit();
            calendarFragment.setListener(calendarListener);
            eventsFragment.setParentFragment(ScheduleFragment.this);
            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.CALENDAR, "Reset filter");
        }

        @Override public void onCalendarRangeChanged(DateFilter dateFilter)
        {

            Log.i(TAG, "DateFilter " + new Gson().toJson(dateFilter));

            // A null selection simply closes the calendar and overlay, leaving the current list
            // and date filter unchanged.
            if (dateFilter == null)
            {
                hideCalendar();
                hideBlackOverlay();
                calendarClose = false;
                return;
            }

            List<EventGroupBy> filteringEventsGroupBy = new ArrayList<>();

            if (dateFilter.firstDate != null && dateFilter.lastDate != null)
            {
                //Filter by date range
                filteringEventsGroupBy = new ArrayList<>();
                for (EventGroupBy eventGroupBy : scheduleEvents)
                {
                    // The range check is inclusive of both ends: with firstDate Jan 5 and lastDate
                    // Jan 7, groups whose start falls on or between those two instants are kept.
                    if (dateFilter.firstDate.date.compareTo(eventGroupBy.start) <= 0 && eventGroupBy.start.compareTo(dateFilter.lastDate.date) <= 0)
                    {
                        filteringEventsGroupBy.add(eventGroupBy);
                    }
                }
            }
            else
            {
                if (dateFilter.singleDate != null)
                {
                    // A single day is copied into firstDate and lastDate so the range text and
                    // currentDateFilter bounds below work the same way as for a range; matching is
                    // by calendar day.
                    dateFilter.firstDate = dateFilter.singleDate;
                    dateFilter.lastDate = dateFilter.singleDate;
                    filteringEventsGroupBy = new ArrayList<>();
                    for (EventGroupBy eventGroupBy : scheduleEvents)
                    {
                        if (AGUtils.isSameDay(eventGroupBy.start, dateFilter.singleDate.date))
                        {
                            filteringEventsGroupBy.add(eventGroupBy);
                        }
                    }
                }
                // This event is logged on every call that lacks a full range, whether or not a
                // single date was chosen.
                Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.CALENDAR, "Filter single day");
            }

            dateSpinnerContainer.setVisibility(View.GONE);
            // The range bar replaces the day spinner; its visibility is also what refresh checks
            // to decide whether a date filter is active.
            dateRangeContainer.setVisibility(View.VISIBLE);
            currentDateFilter = dateFilter;
            // The range_to format string receives the short forms of the first and last dates,
            // both in Event.timeZone(). For a single day, both arguments are the same date.
            String rangeString = String.format(getActivity().getResources().getString(R.string.range_to), AGUtils.toShortRangeDateString(dateFilter.firstDate.date, Event.timeZone()), AGUtils.toShortRangeDateString(dateFilter.lastDate.date, Event.timeZone()));
            dateRangeTextView.setText(rangeString);

            // The day-filtered list is passed through the DateFilter's own filterEventsGroupBy,
            // and the result becomes what the list shows.
            eventsGroupByFiltered = dateFilter.filterEventsGroupBy(filteringEventsGroupBy);
            eventsFragment.setEventsGroupBy(eventsGroupByFiltered);
            eventsFragment.setParentFragment(calendarFragment);
            eventsFragment.refresh();
            hideCalendar();
            hideBlackOverlay();
            calendarClose = false;

            // Reports the combined filter state after currentDateFilter has been replaced with the
            // new selection.
            Fidem.filterEvents(new FiltersDTO(currentFilter, currentDateFilter.getMinDate(), currentDateFilter.getMaxDate()));

        }

        @Override public void onCloseButtonTapped()
        {
            // Closing with the button sets calendarClose, so the next showCalendar creates a new
            // CalendarFragment; the list and date filter are left as they are.
            calendarClose = true;
            hideCalendar();
        }
    };

}
