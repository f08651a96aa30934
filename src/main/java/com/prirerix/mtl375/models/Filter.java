/*
 * Keeps the user's chosen themes, districts, venues, event types, languages and services and
 * applies them to grouped events. filterEventsGroupBy turns each non-empty selection into a
 * predicate keyed by ids or names and joins them in an AndFilter. An event must therefore match
 * every active category, but only one value within each category. Groups are rebuilt with only
 * their passing events, and empty groups are dropped. isEmpty and getDescription read the same six
 * lists, and clear replaces them.
 */
package com.prirerix.mtl375.models;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.prirerix.mtl375.models.dto.District;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.EventType;
import com.prirerix.mtl375.models.dto.Language;
import com.prirerix.mtl375.models.dto.Service;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.models.dto.Venue;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    /**
     * The six public lists are read afresh on each filterEventsGroupBy call, so a caller's changes
     * take effect on the next call.
     */
    public List<Theme> themes = new ArrayList<>();
    public List<District> districts = new ArrayList<>();
    public List<Venue> venues = new ArrayList<>();
    public List<EventType> eventTypes = new ArrayList<>();
    public List<Language> languages = new ArrayList<>();
    public List<Service> services = new ArrayList<>();

    public List<Event> filterEvents (List<Event> events) {
        return new ArrayList<>();
    }

    /**
     * New lists are assigned instead of emptying the old ones, so a list a caller still holds
     * keeps its items.
     */
    public void clear () {
        themes = new ArrayList<>();
        districts = new ArrayList<>();
        venues = new ArrayList<>();
        eventTypes = new ArrayList<>();
        languages = new ArrayList<>();
        services = new ArrayList<>();
    }

    public List<EventGroupBy> filterEventsGroupBy(List<EventGroupBy> groupBys) {
        List<EventGroupBy> eventGroupBys = new ArrayList<>();
        // Null or empty input gives a new empty list.
        if (groupBys == null || groupBys.size() == 0) {
            eventGroupBys = new ArrayList<>();
        } else {

            // With nothing selected, the AndFilter holds no predicates and passes every event, so
            // each non-empty group comes back as a copy.
            AndFilter f = new AndFilter();
            if (themes.size() > 0) {
                // Themes match by id: selected themes 3 and 7 give ids [3, 7], and an event whose
                // themes list contains 7 passes.
                List<Integer> themeIds = new ArrayList<>();
                for (Theme theme : themes) {
                    themeIds.add(theme.id);
                }
                FilterPredicate p = new ThemeFilter(themeIds);
                f.append(p);
            }

            if (districts.size() > 0) {
                List<Integer> districtIds = new ArrayList<>();
                for (District district : districts) {
                    districtIds.add(district.id);
                }
                FilterPredicate p = new DistrictFilter(districtIds);
                f.append(p);
            }

            if (venues.size() > 0) {
                List<Integer> venueIds = new ArrayList<>();
                for (Venue venue : venues) {
                    venueIds.add(venue.id);
                }
                FilterPredicate p = new VenueFilter(venueIds);
                f.append(p);
            }

            if (languages.size() > 0) {
                // Languages, event types and services match on name, not displayName, so the
                // selected names must equal the strings stored in the event's lists.
                List<String> languageNames = new ArrayList<>();
                for (Language language : languages) {
                    languageNames.add(language.name);
                }
                FilterPredicate p = new LanguageFilter(languageNames);
                f.append(p);
            }
            if (eventTypes.size() > 0) {
                List<String> typeNames = new ArrayList<>();
                for (EventType eventType : eventTypes) {
                    typeNames.add(eventType.name);
                }
                FilterPredicate p = new EventTypeFilter(typeNames);
                f.append(p);
            }
            if (services.size() > 0) {
                List<String> serviceNames = new ArrayList<>();
                for (Service service : services) {
                    serviceNames.add(service.name);
                }
                FilterPredicate p = new ServiceFilter(serviceNames);
                f.append(p);
            }

            for (EventGroupBy eventGroupBy : groupBys) {
                EventGroupBy filteredGroup = new EventGroupBy();

                // Each event is tested against all active predicates in the order they were
                // appended: themes, districts, venues, languages, types, services.
                for (Event event : eventGroupBy.events) {
                    if (f.filter(event)) {
                        filteredGroup.events.add(event);
                    }
                }
                // A group with no passing events is left out, so the result can hold fewer groups
                // than the input.
                if (filteredGroup.events.size() > 0) {
                    filteredGroup.eventDateLocale = eventGroupBy.eventDateLocale;
                    filteredGroup.start = eventGroupBy.start;

                    eventGroupBys.add(filteredGroup);
                }
            }
            // Logs the whole result as JSON on every call that gets non-empty input.
            Log.i("filter ", "results " + new Gson().toJson(eventGroupBys));
        }
        return eventGroupBys;
    }

    /**
     * True only when all six lists are empty; in that case filterEventsGroupBy keeps every event.
     */
    public boolean isEmpty() {
        return themes.isEmpty() && districts.isEmpty() && venues.isEmpty() && eventTypes.isEmpty() &&
                services.isEmpty() && languages.isEmpty();
    }

    /**
     * Joins labels with ", " in a fixed order: languages, event types, themes, districts, venues,
     * services. Themes, districts and venues use name, and the others use displayName. For
     * example, one language "A" and one venue "B" give "A, B".
     */
    public String getDescription() {
        List<String> filters = new ArrayList<>();
        for (Language l : languages) {
            filters.add(l.displayName);
        }
        for (EventType t : eventTypes) {
            filters.add(t.displayName);
        }
        for (Theme t : themes) {
            filters.add(t.name);
        }
        for (District d : districts) {
            filters.add(d.name);
        }
        for (Venue v : venues) {
            filters.add(v.name);
        }
        for (Service s : services) {
            filters.add(s.displayName);
        }
        return TextUtils.join(", ", filters.toArray());
    }


    public interface FilterPredicate {
        boolean filter(Event event);
    }

    private class AndFilter implements FilterPredicate {
        private ArrayList<FilterPredicate> filters;

        public AndFilter() {
            filters = new ArrayList<FilterPredicate>();
        }

        public void append(FilterPredicate f) {
            filters.add(f);
        }

        @Override
        public boolean filter(Event event) {
            // Short-circuits on the first rejecting predicate, so a later predicate is not
            // evaluated for that event.
            boolean result = true;
            for (FilterPredicate f : filters) {
                if (!f.filter(event)) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    }
    private class ThemeFilter implements FilterPredicate {
        private List<Integer> ids = new ArrayList<>();

        public ThemeFilter(List<Integer> ids) {
            // The list is copied, so later changes to the caller's list do not reach this
            // predicate.
            this.ids = new ArrayList<>(ids);
        }

        @Override
        public boolean filter(Event event) {
            // An empty id list accepts every event. filterEventsGroupBy only builds this predicate
            // for non-empty selections.
            if (ids.size() == 0) return true;
            // Any single matching id is enough, so values within one category are combined with
            // OR. List.contains uses Integer.equals, so boxed ids compare by value.
            for (Integer id : ids) {
                if (event.themes.contains(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class DistrictFilter implements FilterPredicate {
        private List<Integer> ids = new ArrayList<>();

        public DistrictFilter(List<Integer> ids) {
            this.ids = new ArrayList<>(ids);
        }

        @Override
        public boolean filter(Event event) {
            // Same rule as ThemeFilter, applied to the event's district ids.
            if (ids.size() == 0) return true;
            for (Integer id : ids) {
                if (event.districts.contains(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class VenueFilter implements FilterPredicate {
        private List<Integer> ids = new ArrayList<>();

        public VenueFilter(List<Integer> ids) {
            this.ids = new ArrayList<>(ids);
        }

        @Override
        public boolean filter(Event event) {
            // Same rule as ThemeFilter, applied to the event's venue ids.
            if (ids.size() == 0) return true;
            for (Integer id : ids) {
                if (event.venues.contains(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class EventTypeFilter implements FilterPredicate {
        private List<String> names = new ArrayList<>();

        public EventTypeFilter(List<String> names) {
            this.names = new ArrayList<>(names);
        }

        @Override
        public boolean filter(Event event) {
            // Names compare with String.equals, so case and spelling must match exactly.
            if (names.size() == 0) return true;
            for (String name : names) {
                if (event.types.contains(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class LanguageFilter implements FilterPredicate {
        private List<String> names = new ArrayList<>();

        public LanguageFilter(List<String> names) {
            this.names = new ArrayList<>(names);
        }

        @Override
        public boolean filter(Event event) {
            // Passes when the event's languages contain any selected language name.
            if (names.size() == 0) return true;
            for (String name : names) {
                if (event.languages.contains(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class ServiceFilter implements FilterPredicate {
        private List<String> names = new ArrayList<>();

        public ServiceFilter(List<String> names) {
            this.names = new ArrayList<>(names);
        }

        @Override
        public boolean filter(Event event) {
            // Passes when the event's services contain any selected service name.
            if (names.size() == 0) return true;
            for (String name : names) {
                if (event.services.contains(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
