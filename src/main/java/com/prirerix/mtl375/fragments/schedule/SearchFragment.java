/*
 * Shows a search box over the schedule's events and lists the ones that match the typed words.
 * Once the shared database reports ready, the events grouped by date are flattened into one list.
 * A background task then builds each event's search string, and a first filter task runs. Every
 * text change starts a new filter task and cancels any unfinished one. Each task filters its own
 * copy of the list and, back on the UI thread, replaces the adapter's list and switches between
 * the results list and the no-result view. The close button first clears non-empty text; a tap
 * with empty text tells the listener and hides the keyboard.
 */
package com.prirerix.mtl375.fragments.schedule;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.EventsAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.utils.MLDatabase;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends Fragment
{
    private static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Optional; while it is null, a close tap with empty text does nothing at all, not even
     * clearing focus or hiding the keyboard.
     */
    private SearchFragmentListener mListener;
    private View view;
    private AppCompatImageButton closeSearchButton;
    private AppCompatEditText searchEditText;
    private RecyclerView searchRecyclerView;
    /**
     * The list last handed to the adapter; it is replaced with a fresh copy each time rather than
     * edited in place.
     */
    private ArrayList<Event> filteredEvents;
    private EventsAdapter eventsAdapter;
    private View noResultContainer;
    private List<EventGroupBy> groupedEvents = new ArrayList<EventGroupBy>();
    /**
     * Empty until the database is ready; flattenEvents swaps in a new list instead of changing
     * this one.
     */
    private List<Event> events = new ArrayList<Event>();
    /**
     * Only the newest filter task is kept, so startFilterTask can cancel it if a newer query
     * arrives.
     */
    private AsyncTask<Void, Integer, List<Event>> currentFilterTask;

    public void setListener(SearchFragmentListener listener)
    {
        this.mListener = listener;
    }

    public interface SearchFragmentListener
    {
        void searchFragmentOnClose();
    }

    public SearchFragment()
    {
        // Required empty public constructor
    }

    /**
     * Needs onCreateView to have run, since searchEditText is null before that; SHOW_IMPLICIT asks
     * for the keyboard without forcing it.
     */
    public void focus()
    {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            view = inflater.inflate(R.layout.fragment_search, container, false);

            searchEditText = view.findViewById(R.id.search_edittext);
            searchRecyclerView = view.findViewById(R.id.search_recyclerview);
            searchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            closeSearchButton = view.findViewById(R.id.close_search_button);
            noResultContainer = view.findViewById(R.id.no_result_container);
            noResultContainer.setVisibility(View.GONE);

            closeSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captured before the text may be cleared below
                    boolean hadSearchText = searchEditText.getText() != null && searchEditText.getText().length() > 0;

                    // Empty text means there is nothing left to clear, so this tap closes the
                    // search.
                    if (searchEditText.getText().toString().isEmpty()) {
                        if (mListener != null) {
                            mListener.searchFragmentOnClose();
                            searchEditText.clearFocus();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        }
                    } else {
                        // Setting the text fires the text watcher below, which starts a new filter
                        // task.
                        searchEditText.setText("");
                        // A copy, so the adapter never holds the same list object as events.
                        filteredEvents = new ArrayList<Event>(events);
                        if (filteredEvents.size() == 0) {
                            searchRecyclerView.setVisibility(View.GONE);
                            noResultContainer.setVisibility(View.VISIBLE);
                        } else {
                            searchRecyclerView.setVisibility(View.VISIBLE);
                            noResultContainer.setVisibility(View.GONE);
                        }

                        eventsAdapter.setEvents(filteredEvents);
                    }

                    // The label depends on whether text was present at the moment of the tap, not
                    // after clearing.
                    if (hadSearchText) {
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.SEARCH, "Search and cancel");
                    } else {
                        Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.SEARCH, "Cancel search");
                    }

                }
            });

            // The hosting activity must be an AppCompatActivity; otherwise the cast throws, and
            // the failure is wrapped and rethrown below.
            eventsAdapter = new EventsAdapter((AppCompatActivity) getActivity());
            eventsAdapter.setFragment(this);
            searchRecyclerView.setAdapter(eventsAdapter);



            searchEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Runs on every change, including the programmatic clear done by the close
                    // button.
                    startFilterTask();
                }
            });
        }
        catch (Exception e1)
        {
            AGLog.d(TAG, "DDD");
            // A half-built view would fail later on its first edit or tap.
            throw new IllegalStateException(e1);
        }

        // Logged each time the view is created.
        Analytics.onScreen(SearchFragment.class.getSimpleName());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        MLDatabase.getInstance().addOnReadyCallback(new MLDatabase.OnReadyCallback()
        {
            @Override
            public void onReadyCallback(MLDatabase database)
            {
                // Copied into a new list, so later changes to the database's own list do not reach
                // groupedEvents.
                groupedEvents = new ArrayList<>(database.getEventsByDate());
                // The list is flattened before the search strings are built and the filter runs,
                // so both tasks see the loaded events, not the empty initial list.
                flattenEvents();
                startSearchStringTask();
                startFilterTask();
            }
        });
    }



    private void startSearchStringTask()
    {
        // The task copies the list, but the Event objects are shared, so their search strings are
        // filled in on the same events that filter tasks read.
        new SearchStringsTask(events).execute();
    }

    /*
     * Runs a new filterTask if another isn't currently running. Otherwise, cancels the running
     * and executes a new one.
     */
    private void startFilterTask()
    {
        // cancel(true) also requests an interrupt of the worker thread if the task is already
        // running.
        if (currentFilterTask != null && currentFilterTask.getStatus() != AsyncTask.Status.FINISHED) {
            AGLog.d(TAG, "Cancelling search task.");
            currentFilterTask.cancel(true);
        }

        AGLog.d(TAG, "Starting search task : " + searchEditText.getText().toString());
        // The query is read once, here; a later edit starts another task rather than changing this
        // one.
        currentFilterTask = new FilterTask(events, searchEditText.getText().toString()).execute();
    }


    /*
     * Task to populate the searchString field for all the events in background
     */
    private class SearchStringsTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * A snapshot taken in the constructor on the UI thread, so reassigning the fragment's list
         * does not affect this task.
         */
        private final List<Event> events;

        public SearchStringsTask(List<Event> events)
        {
            this.events = new ArrayList<>(events);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            createSearchStrings(events);
            return null;
        }

        private void createSearchStrings(List<Event> events) {
            for (Event e : events) {
                e.createSearchString();
            }
        }
    }

    /*
     * Filters this.events and return the list of event that matches the searchString
     */
    private class FilterTask extends AsyncTask<Void, Integer, List<Event>>
    {
        private final List<Event> events;
        private final String searchString;

        public FilterTask(List<Event> events, String s)
        {
            this.events = new ArrayList<>(events);
            // The query is uppercased and its accents are stripped, e.g. "Café " becomes "CAFE ".
            this.searchString = StringUtils.stripAccents(s.toUpperCase());
        }

        @Override
        protected List<Event> doInBackground(Void... voids)
        {
            return filterEvents(events);
        }

        private List<Event> filterEvents(final List<Event> events)
        {
            ArrayList<Event> filtered = new ArrayList<>();
            // An empty or whitespace-only query yields an empty result, not every event.
            if (!this.searchString.trim().isEmpty()) {
                List<String> words = new ArrayList<>();
                // The query is not trimmed first, so leading spaces give an empty first word: "
                // jazz  night" splits into "", "JAZZ" and "NIGHT".
                words.addAll(Arrays.asList(searchString.split("\\s+")));

                List<Pattern> patterns = new ArrayList<>();
                for (String w : words) {
                    // Quoting makes regex characters literal, e.g. "C++" becomes a substring test
                    // for the text C++ anywhere.
                    Pattern p = Pattern.compile(".*" + Pattern.quote(w) + ".*");
                    patterns.add(p);
                }

                AGLog.d(TAG, "Testing " + words.size() + " words in " + events.size() + " events");
                for (final Event e : events)
                {
                    // matchesAll decides, from all the word patterns at once, whether the event is
                    // kept.
                    if (e.matchesAll(patterns)) {
                        filtered.add(e);
                    }
                }
            }
            AGLog.d(TAG, "Yielded " + filtered.size() + " results");
            return filtered;
        }

        @Override
        protected void onPostExecute(List<Event> events)
        {
            super.onPostExecute(events);
            // Runs on the UI thread, so views and the adapter can be touched here.
            filteredEvents = new ArrayList<Event>(events);
            if (filteredEvents.size() == 0) {
                searchRecyclerView.setVisibility(View.GONE);
                // With no results, an empty query shows neither the list nor the message; only a
                // non-empty query shows the no-result message.
                if (searchEditText.getText().toString().isEmpty()) {
                    noResultContainer.setVisibility(View.GONE);
                } else {
                    noResultContainer.setVisibility(View.VISIBLE);
                }
            } else {
                searchRecyclerView.setVisibility(View.VISIBLE);
                noResultContainer.setVisibility(View.GONE);
            }
            eventsAdapter.setEvents(filteredEvents);
        }
    }

    public void hideKeyboard()
    {
        AGUtils.hideKeyboard(getContext(), searchEditText);
    }

    private void flattenEvents()
    {
        // A new list is built, so copies that running tasks took earlier stay as they were; the
        // order follows the groups, then each group's own order.
        this.events = new ArrayList<>();
        for (EventGroupBy group: this.groupedEvents) {
            this.events.addAll(group.events);
        }
    }
}
