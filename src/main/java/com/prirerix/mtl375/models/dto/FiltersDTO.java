/*
 * Flattens a Filter's selected themes, districts, venues, types, languages and services into plain
 * id or name lists alongside a start and end date. Each list keeps the order of the matching
 * Filter list. Every Filter list is iterated, so each one must be non-null when the constructor
 * runs.
 */
package com.prirerix.mtl375.models.dto;

import com.prirerix.mtl375.models.Filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FiltersDTO
{
    List<Integer> themes = new ArrayList<Integer>();
    List<Integer> districts = new ArrayList<Integer>();
    List<Integer> venues = new ArrayList<Integer>();
    List<String> eventTypes = new ArrayList<String>();
    List<String> languages = new ArrayList<String>();
    List<String> services = new ArrayList<String>();
    Date startDate;
    Date endDate;

    public FiltersDTO(Filter filter, Date startDate, Date endDate)
    {
        this.startDate = startDate;
        this.endDate = endDate;

        // Only ids are kept for themes, districts and venues, and only names for types, languages
        // and services.
        for (Theme t : filter.themes)
            this.themes.add(t.id);

        for (District d : filter.districts)
            this.districts.add(d.id);

        for (Venue v : filter.venues)
            this.venues.add(v.id);

        for (EventType t : filter.eventTypes)
            this.eventTypes.add(t.name);

        for (Language l : filter.languages)
            this.languages.add(l.name);

        for (Service s : filter.services)
            this.services.add(s.name);
    }


}
