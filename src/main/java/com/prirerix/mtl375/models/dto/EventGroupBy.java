/*
 * A bucket of events for one day, holding the day's start date, a display string and the events in
 * it. Membership is decided by comparing day keys built from the same format and zone that
 * Event.getGroupKey uses.
 */
package com.prirerix.mtl375.models.dto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventGroupBy
{
    public Date start;
    public String eventDateLocale;
    public List<Event> events = new ArrayList<>();

    public EventGroupBy()
    {
    }

    public EventGroupBy(Date start, String locale, List<Event> groupedBy)
    {
        this.start = start;
        this.eventDateLocale = locale;
        // Copies the list, so later changes to the caller's list do not alter the group.
        this.events = new ArrayList<>(groupedBy);
    }

    /**
     * Must match Event.getGroupKey exactly in pattern and zone, or belongsToGroup will never
     * match.
     */
    public String getGroupByKey()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        TimeZone timezone = TimeZone.getTimeZone("America/Montreal");
        formatter.setTimeZone(timezone);
        return formatter.format(this.start);
    }

    public boolean belongsToGroup(Event e)
    {
        return e.getGroupKey().equals(this.getGroupByKey());
    }
}
