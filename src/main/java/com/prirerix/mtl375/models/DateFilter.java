/*
 * Narrows grouped events to those whose start falls between an optional first and last selected
 * date. filterEventsGroupBy builds a RangeFilter from a FirstDateFilter and a LastDateFilter,
 * which are fed by getMinDate and getMaxDate. It then copies each group's passing events into a
 * new group and drops groups left with no events. The date fields are public state that callers
 * set before filtering.
 */
package com.prirerix.mtl375.models;

import android.util.Log;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateFilter {
    public SelectedDate firstDate;
    public SelectedDate lastDate;
    public SelectedDate singleDate;

    public List<EventGroupBy> filterEventsGroupBy(List<EventGroupBy> groupBys) {
        List<EventGroupBy> eventGroupBys = new ArrayList<>();
        // Null or empty input gives a new empty list. When firstDate and lastDate are both null,
        // no group is copied and the empty list is returned.
        if (groupBys == null || groupBys.size() == 0) {
            eventGroupBys = new ArrayList<>();
        } else {
            // Only one bound may be set; a null bound leaves that side open. Equal bounds keep
            // only that day.
            if (!(firstDate == null && lastDate == null)) {
                FilterPredicate p;
                RangeFilter f = new RangeFilter();
                p = new FirstDateFilter(getMinDate());
                f.append(p);
                p = new LastDateFilter(getMaxDate());
                f.append(p);
                for (EventGroupBy eventGroupBy : groupBys) {
                    // A new group is filled instead of trimming the original, so this method does
                    // not modify the input groups or their event lists.
                    EventGroupBy filteredGroup = new EventGroupBy();

                    for (Event event : eventGroupBy.events) {
                        if (f.filter(event)) {
                            filteredGroup.events.add(event);
                        }
                    }
                    if (filteredGroup.events.size() > 0) {
                        // Only the date label and start are carried over; any other field keeps
                        // the value a new EventGroupBy starts with.
                        filteredGroup.eventDateLocale = eventGroupBy.eventDateLocale;
                        filteredGroup.start = eventGroupBy.start;

                        eventGroupBys.add(filteredGroup);
                    }
                }
                Log.i("filter ", "results " + new Gson().toJson(eventGroupBys));
            }
        }
        return eventGroupBys;
    }

    public Date getMinDate() {
        if (firstDate != null) {
            return firstDate.date;
        }
        return null;
    }

    public Date getMaxDate() {
        if (lastDate != null) {
            return lastDate.date;
        }
        return null;
    }


    public interface FilterPredicate {
        boolean filter(Event event);
    }

    private class RangeFilter implements FilterPredicate {
        private ArrayList<FilterPredicate> filters;

        public RangeFilter() {
            filters = new ArrayList<FilterPredicate>();
        }

        public void append(FilterPredicate f) {
            filters.add(f);
        }

        @Override
        public boolean filter(Event event) {
            boolean result = true;
            // Stops at the first predicate that rejects the event; with no predicates every event
            // passes.
            for (FilterPredicate f : filters) {
                if (!f.filter(event)) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    }

    private class LastDateFilter implements FilterPredicate {
        private Date date;

        public LastDateFilter(Date date) {
            this.date = date;
        }

        @Override
        public boolean filter(Event event) {
            // Inclusive upper bound on the truncated dates: a start equal to the bound compares as
            // 0 and passes. A null bound accepts every event.
            return date == null || AGUtils.truncate(event.start).compareTo(AGUtils.truncate(date)) <= 0;
        }
    }

    private class FirstDateFilter implements FilterPredicate {
        private Date date;

        public FirstDateFilter(Date date) {
            this.date = date;
        }

        @Override
        public boolean filter(Event event) {
            // Inclusive lower bound, with the bound on the left: a truncated start equal to the
            // bound compares as 0 and passes, and a later start gives a negative result and also
            // passes.
            return date == null || AGUtils.truncate(date).compareTo(AGUtils.truncate(event.start)) <= 0;
        }
    }
}
