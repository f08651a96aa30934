/*
 * Holds one scheduled entry with its venue, dates, tag lists and child entries, and derives
 * display text, search matching, classification and distance from those fields. Date formatting,
 * grouping and the today comparison all go through timeZone(), so getGroupKey produces the same
 * keys as EventGroupBy.getGroupByKey. Search text is built once from the title and venue name and
 * cached in searchString, so later edits to either are not seen by matchesSearch. Related programs
 * and other dates come from the MLDatabase singleton, and getDistance uses the last known
 * coordinate from LocationHelper.
 */
package com.prirerix.mtl375.models.dto;

import android.content.Context;

import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.utils.AGUtils;
import ca.belnonia.aglib.utils.LocationHelper;

import com.google.android.gms.maps.model.LatLng;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.utils.MLDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Event
{
    /**
     * Inside Event this nested enum shadows the package's EventType class, so EventType here
     * always means this enum, the result of getEventType.
     */
    public enum EventType
    {
        Program, Parent, Event
    }

    private static final String TAG = Event.class.getSimpleName();

    /**
     * Tag values checked with List.contains against types and services, so the incoming strings
     * must match these exactly, including case.
     */
    private static final String FREE = "free";
    private static final String PAID = "paid";
    private static final String INSIDE = "inside";
    private static final String OUTSIDE = "outside";
    private static final String ENGLISH = "english";
    private static final String FRENCH = "french";
    private static final String PARKING = "parking";
    private static final String DISABLED = "accessible";

    /**
     * Identity used by isInList and getNext; a null id never matches in isInList.
     */
    public Integer id;
    public String locale;
    public String title;
    public String startLocaleStr;
    public String endLocaleStr;
    public Integer duration;
    public String target;
    public Date start;
    public Date end;
    public String imageUrl;
    public String excerpt;
    public String eventDescription;
    public Integer ticketStartAt;
    public String shareUrl;
    public String website;
    public String ticketUrl;
    /**
     * Non-null marks a child entry; getEventType tests it before programId.
     */
    public Integer parentId;
    public String dateStr;
    public String location;

    public String logoUrl;
    public String districtName;
    public String categoryName;
    public Venue venue;
    public String language;

    public Integer programId;
    public boolean isParent;
    /**
     * Child entries; when non-empty and parentId is null, getEventType returns Parent.
     */
    public List<Event> events = new ArrayList<>();

    /**
     * Id lists and tag strings; types feeds isFree, isPaid, isIndoors and isOutdoors, and services
     * feeds hasParking and isForDisabled.
     */
    public List<Integer> themes = new ArrayList<>();
    public List<Integer> districts = new ArrayList<>();
    public List<Integer> venues = new ArrayList<>();
    public List<String> types = new ArrayList<>();
    public List<String> languages = new ArrayList<>();
    public List<String> services = new ArrayList<>();
    public List<Friend> friends = new ArrayList<>();

    /**
     * Asks MLDatabase for each child's next program and skips children that have none, so the
     * result keeps child order but can be shorter than events.
     */
    public List<Event> getEventsPrograms()
    {
        List<Event> programs = new ArrayList<>();
        for (Event e : events)
        {
            Event program = MLDatabase.getInstance().getNextProgram(e);
            if (program != null)
                programs.add(program);
        }
        return programs;
    }

    /**
     * Null unless a venue with both coordinates exists; getDistance depends on this check before
     * it reads venue coordinates directly.
     */
    public LatLng getLatLng()
    {
        if (this.venue != null && this.venue.latitude != null && this.venue.longitude != null)
            return new LatLng(this.venue.latitude, this.venue.longitude);
        return null;
    }

    /**
     * Unlike getVenueName, this can return null when a venue exists without a name.
     */
    public String getLocationName()
    {
        return this.venue == null ? "" : this.venue.name;
    }

    /**
     * Same value as getLatLng, typed as Object.
     */
    public Object getCoordinates()
    {
        if (this.venue != null && this.venue.longitude != null && this.venue.latitude != null)
            return new LatLng(this.venue.latitude, this.venue.longitude);
        return null;
    }

    /**
     * True only when MLDatabase reports at least two dates, so a single match counts as no other
     * programs.
     */
    public boolean hasMultiplePrograms()
    {
        List<Event> events = MLDatabase.getInstance().getOtherDates(this);
        return  events.size() > 1;
    }

    /**
     * With no context the same-day check is skipped and a plain "start - end" string is built
     * without resources; otherwise a same-day entry shows one date and a longer one uses the
     * range_to resource with start and end as its two arguments.
     */
    public String getParentDateString(Context context)
    {
        if (context == null)
            return String.format("%s - %s", AGUtils.toLongRangeDateString(start, timeZone()), AGUtils.toLongRangeDateString(end, timeZone()));
        else if (AGUtils.isSameDay(start, end))
            return AGUtils.toDayMonthYearString(start, timeZone());
        else
            return String.format(context.getResources().getString(R.string.range_to), AGUtils.toLongRangeDateString(start, timeZone()), AGUtils.toLongRangeDateString(end, timeZone()));
    }

    /**
     * Returns only the host part of website; if parsing throws MalformedURLException the raw
     * website string is returned unchanged.
     */
    public String getWebsiteDomain()
    {
        String ret = website;
        try
        {
            URL u = new URL(website);
            ret = u.getHost();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A missing start falls back to the current time, so undated entries behave as if they start
     * now.
     */
    public Date getDate()
    {
        return this.start == null ? new Date() : this.start;
    }

    /**
     * Every pattern must find a match; a null or empty list returns false, so an empty search
     * matches nothing. With patterns A and B where B fails, the loop returns false at B.
     */
    public boolean matchesAll(List<Pattern> search)
    {
        boolean ret = false;
        if (search != null && search.size() != 0)
        {
            for (Pattern s : search)
                if (!this.matchesSearch(s))
                    return false;
            ret = true;
        }
        return ret;
    }

    /**
     * Needs both a null parentId and the isParent flag, whereas getEventType infers Parent from a
     * non-empty events list.
     */
    public boolean isParent()
    {
        return this.parentId == null && this.isParent;
    }

    public boolean isChild()
    {
        return this.parentId != null;
    }

    /**
     * Lazily built cache for matchesSearch; null until the first match or an explicit
     * createSearchString call.
     */
    private String searchString;

    /**
     * Uses find, so a pattern can match anywhere; patterns should target upper-case text without
     * accents, since that is how the text is normalized.
     */
    public boolean matchesSearch(Pattern p)
    {
        if (this.searchString == null)
            createSearchString();

        return p.matcher(this.searchString).find();
    }

    /**
     * Title and venue name are joined with no separator before stripping accents and uppercasing,
     * so title "Fête" with venue "Parc" becomes "FETEPARC" and a pattern can match across the
     * join.
     */
    public void createSearchString()
    {
        if (this.searchString == null)
        {
            StringBuffer buffer = new StringBuffer();
            if (this.title != null)
                buffer.append(this.title);
            buffer.append(this.getVenueName());
            this.searchString = org.apache.commons.lang3.StringUtils.stripAccents(buffer.toString()).toUpperCase();
        }
    }

    /**
     * Case-insensitive substring test; a null searchIn gives false.
     */
    private boolean matches(String w, String searchIn)
    {
        return searchIn != null && searchIn.toUpperCase().contains(w.toUpperCase());
    }

    /**
     * Parent entries never report tickets, even when ticketUrl is set.
     */
    public boolean hasTickets()
    {
        return this.getEventType() != EventType.Parent && this.ticketUrl != null;
    }

    public Double getTicketPrice()
    {
        return this.ticketStartAt.doubleValue();
    }

    /**
     * Returns an empty string instead of null so createSearchString can append it directly.
     */
    public String getVenueName()
    {
        return this.venue != null && this.venue.name != null ? this.venue.name : "";
    }

    public String getAddress()
    {
        return this.venue != null && this.venue.address != null ? this.venue.address : "";
    }

    /**
     * The Parent test comes first, so a top-level entry with children is Parent even when
     * programId is set. For example, parentId 5 with a null programId gives Event, and a null
     * parentId with no children and programId 3 gives Program.
     */
    public EventType getEventType()
    {
        EventType ret = EventType.Program;
        if (this.parentId == null && this.events.size() > 0)
            ret = EventType.Parent;
        else if (this.programId == null)
            ret = EventType.Event;

        return ret;
    }

    /**
     * Returns null when either position is unknown; otherwise it measures the straight-line
     * distance in meters with Location.distanceTo and formats it through AGUtils using the
     * context.
     */
    public String getDistance(Context c)
    {
        String distance = null;
        LatLng current = LocationHelper.getInstance().getLastKnownCoordinate();
        LatLng event = this.getLatLng();
        if (current != null && event != null)
        {
            android.location.Location loc1 = new android.location.Location("");
            loc1.setLatitude(this.venue.latitude);
            loc1.setLongitude(this.venue.longitude);

            android.location.Location loc2 = new android.location.Location("");
            loc2.setLatitude(current.latitude);
            loc2.setLongitude(current.longitude);

            float distanceInMeters = loc1.distanceTo(loc2);
            distance = AGUtils.toDistanceString((double) distanceInMeters, true, c);
        }
        return distance;
    }

    public boolean isOutdoors()
    {
        return this.types.contains(OUTSIDE);
    }

    public boolean isIndoors()
    {
        return this.types.contains(INSIDE);
    }

    public boolean isFree()
    {
        return this.types.contains(FREE);
    }

    public boolean isPaid()
    {
        return this.types.contains(PAID);
    }

    public boolean hasParking()
    {
        return this.services.contains(PARKING);
    }

    public boolean isForDisabled()
    {
        return this.services.contains(DISABLED);
    }

    /**
     * Day key in dd-MM-yyyy form in the Montreal zone, so an entry at 23:30 local time keys to
     * that local day even though it is past midnight UTC; it must keep the same format and zone as
     * EventGroupBy.getGroupByKey.
     */
    public String getGroupKey()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        formatter.setTimeZone(timeZone());
        return formatter.format(this.start);
    }

    /**
     * True when start is at or after d once both are converted through AGUtils.toDateTimeZone; if
     * either conversion yields null, the result is false.
     */
    public boolean compareToday(Date d)
    {
        Date toDay = AGUtils.toDateTimeZone(d, timeZone());
        Date eventDate = AGUtils.toDateTimeZone(this.start, timeZone());
        return  toDay != null && eventDate != null && eventDate.compareTo(toDay) >= 0;
    }

    public boolean isInList(List<Event> events)
    {
        for (Event e : events)
        {
            if (this.id != null && this.id.equals(e.id))
                return true;
        }
        return false;
    }

    /**
     * Returns the first entry in list order with an equal id (two null ids count as equal) that
     * starts now or later; otherwise it logs an error and returns null.
     */
    public Event getNext(List<Event> events)
    {
        for(Event e : events)
        {
            boolean sameId = this.id == null ? e.id == null : this.id.equals(e.id);
            if (sameId && e.compareToday(Calendar.getInstance().getTime()))
                return e;
        }

        AGLog.e(TAG, "Could not find next event: " + this.title + " " + this.id);
        return null;
    }

    /**
     * Checks only the last element, returning it when it starts now or later; a null or empty
     * list, or a past last entry, logs and returns null.
     */
    public Event getLast(List<Event> events)
    {
        if (events != null && events.size() > 0)
        {
            Event e = events.get(events.size() - 1);
            if (e.compareToday(Calendar.getInstance().getTime()))
                return e;
        }

        AGLog.e(TAG, "Could not find next event: " + this.title + " " + this.id);
        return null;
    }

    /**
     * When the device language is French the day comes before the month with no commas; any other
     * language gets the weekday, month day, year form, with names in the device locale.
     */
    public String getGroupLocaleDateString()
    {
        SimpleDateFormat formatter;
        if (Locale.getDefault().getLanguage().equals("fr"))
            formatter = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
        else
            formatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault());

        formatter.setTimeZone(timeZone());
        return formatter.format(this.start);
    }

    /**
     * Prefers the short excerpt and falls back to the full description when there is no excerpt.
     */
    public String getDescription()
    {
        return this.excerpt == null ? this.eventDescription : this.excerpt;
    }

    /**
     * Builds a new TimeZone on each call; every formatter in Event uses it.
     */
    public static TimeZone timeZone() {
        return TimeZone.getTimeZone("America/Montreal");
    }
}
