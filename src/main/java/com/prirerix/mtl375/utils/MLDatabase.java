/*
 * Keeps the app's event data in one process-wide instance and reports when it has loaded.
 * fetchData starts up to four independent asynchronous loads: grouped events, parent events,
 * friend events and the points config. Each load sets its own flag on success and on error, so
 * whichever finishes last sees isReady() true and drains the queued OnReadyCallbacks. Grouped
 * events first go through a refresh check. That check either gives a URL to download from, and the
 * download is saved to SharedPreferences with its refresh date, or it lets the saved JSON be
 * reused. Lookup lists such as venues and themes are stored copies set from outside.
 */
package com.prirerix.mtl375.utils;

import android.content.Context;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.GsonRequest;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;
import ca.belnonia.aglib.utils.GSONSerializationTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.District;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.EventRefreshResponse;
import com.prirerix.mtl375.models.dto.EventType;
import com.prirerix.mtl375.models.dto.Language;
import com.prirerix.mtl375.models.dto.PointsConfig;
import com.prirerix.mtl375.models.dto.Service;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.models.dto.Venue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MLDatabase {

    private static final String TAG = MLDatabase.class.getSimpleName();
    private static final String ML_DATABASE_PREFERENCES = "ML_DATABASE";
    private static final String CACHED_EVENTS = "CACHED_EVENTS";
    private static final String LAST_REFRESH_DATE = "LAST_REFRESH_DATE";
    private static MLDatabase instance = null;
    /**
     * Callbacks registered before every load has finished; notifyAllCallbacks empties it, so each
     * queued callback runs once.
     */
    private List<OnReadyCallback> callbacks = new ArrayList<>();

    private List<Event> allEvents = new ArrayList<>();
    private List<Event> parentEvents = new ArrayList<>();
    private List<Event> friendEvents = new ArrayList<>();
    /**
     * These four flags turn true on success and on failure alike, so isReady means every load has
     * finished, not that each one succeeded.
     */
    private boolean eventsLoaded = false;
    private boolean parentsLoaded = false;

    private boolean friendLoaded = false;
    private boolean pointsConfigLoaded = false;

    /**
     * Stays null when the first getPointsConfig fails, since the error path only sets the flag.
     */
    private PointsConfig pointsConfig;

    /**
     * Events grouped per date, as downloaded or read from the cache; allEvents is the flattened
     * form of these groups.
     */
    private List<EventGroupBy> eventsByDate = new ArrayList<>();

    private List<EventType> eventTypes = new ArrayList<>();
    private List<District> districts = new ArrayList<>();
    private List<Venue> venues = new ArrayList<>();
    private ArrayList<Theme> themes = new ArrayList<>();
    private List<Language> languages = new ArrayList<>();
    private List<Service> services = new ArrayList<>();

    private Context getContext() {
        return MLApplication.getInstance().getApplicationContext();
    }

    public static MLDatabase getInstance() {
        if (instance == null) {
            instance = new MLDatabase();
        }
        return instance;
    }

    public interface OnReadyCallback {
        void onReadyCallback(MLDatabase database);
    }

    /**
     * Runs the callback at once when everything is loaded; otherwise it waits until fetchData or
     * refreshEvents brings all four flags to true.
     */
    public void addOnReadyCallback(OnReadyCallback callback) {
        if (isReady()) {
            callback.onReadyCallback(this);
        } else {
            callbacks.add(callback);
        }
    }

    public boolean isReady() {
        return eventsLoaded && parentsLoaded && friendLoaded && pointsConfigLoaded;
    }

    public List<Event> getParentEvents() {
        // The list is a copy, so callers can't change the stored list, but the Event objects in it
        // are shared.
        return new ArrayList<>(parentEvents);
    }

    /**
     * Only loads whose flag is still false start, so a call after every load has finished does
     * nothing; refreshEvents clears just eventsLoaded to refetch only the grouped events.
     */
    public void fetchData() {
        if (!eventsLoaded) {
            fetchEvents();
        }
        if (!parentsLoaded) {
            fetchParentEvents();
        }
        if (!friendLoaded) {
            fetchFriendsEvents();
        }
        if (!pointsConfigLoaded) {
            fetchPointsConfig();
        }
    }

    private void fetchPointsConfig() {
        MLProxy.getInstance().getPointsConfig(new AGProxy.AGProxyCallback<PointsConfig>() {
            @Override
            public void onSuccess(PointsConfig response) {
                pointsConfig = response;
                pointsConfigLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.cr(TAG, "Error on getPointsConfig in MLDatabase : " + error.toString());
                // Marking the load finished on error keeps one failed request from blocking every
                // waiting callback, and pointsConfig keeps its previous value.
                pointsConfigLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }
        });
    }

    private void fetchFriendsEvents() {
        MLProxy.getInstance().getFriendsEvents(new AGProxy.AGProxyCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> response) {
                friendEvents = new ArrayList<>(response);
                friendLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.cr(TAG, "Error on getFriendsEvents in MLDatabase : " + error.toString());
                friendLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }
        });
    }

    /**
     * Same pattern as the friend load: the list is replaced only on success, and the flag is set
     * either way.
     */
    private void fetchParentEvents() {
        MLProxy.getInstance().getParentEvents(new AGProxy.AGProxyCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> response) {
                parentEvents = new ArrayList<>(response);
                parentsLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.cr(TAG, "Error on getParentEvents in MLDatabase : " + error.toString());
                parentsLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }
        });
    }

    private void fetchEvents() {
        // A null date, meaning no refresh has been stored yet, is passed as is to the refresh
        // request.
        Date lastRefreshDate = getLastRefreshDate();
        MLProxy.getInstance().getRefreshEvents(lastRefreshDate, new AGProxy.AGProxyCallback<EventRefreshResponse>() {
            @Override
            public void onSuccess(EventRefreshResponse response) {
                // When isNew is set the groups are downloaded from response.getURL() and
                // response.date is stored as the refresh date; otherwise the cached groups are
                // used.
                if (response.isNew) {
                    AGLog.d(TAG, "ISNEW = TRUE");
                    fetchEventsFromAPI(response.getURL(), response.date);
                } else {
                    fetchEventsFromCache(response);
                }
            }

            // Without an answer the cached events are used, or none when nothing is cached.
            @Override
            public void onError(ServiceError error) {
                AGLog.e(TAG, "Error getRefreshEvents : " + error.toString());
                eventsByDate = getEventsInCache();
                if (eventsByDate == null) {
                    eventsByDate = new ArrayList<>();
                }
                allEvents = getAllEventsFromGroupedEvents(eventsByDate);
                eventsLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }
        });
    }

    private void fetchEventsFromCache(EventRefreshResponse response) {
        AGLog.d(TAG, "Fetching events from cache.");
        // An empty cache falls back to downloading, with the current time stored as the refresh
        // date instead of the server's date.
        eventsByDate = getEventsInCache();
        if (eventsByDate == null) {
            AGLog.d(TAG, "Events in cache are null..... fetching from api");
            fetchEventsFromAPI(response.getURL(), new Date());
        } else {
            AGLog.d(TAG, "Fetched from cache");
            allEvents = getAllEventsFromGroupedEvents(eventsByDate);
            eventsLoaded = true;
            if (isReady()) {
                notifyAllCallbacks();
            }
        }
    }


    /**
     * Parses the JSON written by saveEvents as a list of EventGroupBy; returns null when nothing
     * has been stored under CACHED_EVENTS.
     */
    public List<EventGroupBy> getEventsInCache() {
        String cachedJson = getContext().getSharedPreferences(ML_DATABASE_PREFERENCES, Context.MODE_PRIVATE).getString(CACHED_EVENTS, null);
        List<EventGroupBy> cachedGrouped = null;
        if (cachedJson != null) {
            Type type = new TypeToken<ArrayList<EventGroupBy>>() {
            }.getType();
            cachedGrouped = GsonRequest.createGSONInstance().fromJson(cachedJson, type);
        }
        return cachedGrouped;
    }

    private void saveEvents(List<EventGroupBy> events) {
        Gson gson = GsonRequest.createGSONInstance();
        // The preference is written with apply() in the completion handler, once the task has
        // produced the JSON.
        GSONSerializationTask task = new GSONSerializationTask(gson, events, new GSONSerializationTask.CompletionHandler() {
            @Override
            public void onSerializationComplete(String json) {
                getContext().getSharedPreferences(ML_DATABASE_PREFERENCES, Context.MODE_PRIVATE).edit().putString(CACHED_EVENTS, json).apply();
            }
        });
        task.execute();
    }

    private void fetchEventsFromAPI(String url, final Date refreshDate) {
        AGLog.d(TAG, "Fetching events from api " + url);
        MLProxy.getInstance().getEventsByDate(url, new AGProxy.AGProxyCallback<List<EventGroupBy>>() {
            @Override
            public void onSuccess(List<EventGroupBy> response) {
                // A null response stores neither cache nor refresh date and leaves allEvents as it
                // was, while eventsByDate becomes empty.
                if (response != null) {
                    AGLog.d(TAG, "Fetched events from API : " + response.size());
                    eventsByDate = new ArrayList<>(response);
                    allEvents = getAllEventsFromGroupedEvents(response);
                    saveEvents(response);
                    // When the date is null this is skipped, so the next refresh check sends the
                    // previously stored date again.
                    if (refreshDate != null) {
                        setLastRefreshDate(refreshDate);
                    }
                } else {
                    eventsByDate = new ArrayList<>();
                    AGLog.d(TAG, "Fetched events from API : 0. NULL response");
                }

                eventsLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.cr(TAG, "Error on get events in MLDatabase : " + error.toString());
                // eventsByDate is null here only when fetchEventsFromCache found an empty cache;
                // otherwise the groups already held are kept.
                if (eventsByDate == null) {
                    eventsByDate = new ArrayList<>();
                }
                eventsLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }
        });
    }

    /**
     * Flattens groups in their order, so an event listed under three dates appears three times;
     * this is what lets getOtherDates find each occurrence.
     */
    private List<Event> getAllEventsFromGroupedEvents(List<EventGroupBy> groups) {
        List<Event> ret = new ArrayList<>();
        for (EventGroupBy grouped : groups) {
            for (Event e : grouped.events) {
                ret.add(e);
            }
        }
        return ret;
    }

    /**
     * Like fetchFriendsEvents, callbacks fire only once every load has finished.
     */
    public void reloadFriend() {
        // Unlike fetchData, this runs whatever friendLoaded holds, replacing friendEvents only
        // when the request succeeds.
        MLProxy.getInstance().getFriendsEvents(new AGProxy.AGProxyCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> response) {
                friendEvents = new ArrayList<>(response);
                friendLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.cr(TAG, "Error on getFriendsEvents in MLDatabase : " + error.toString());
                friendLoaded = true;
                if (isReady()) {
                    notifyAllCallbacks();
                }
            }
        });
    }

    /**
     * Calls callbacks in the order they were registered, then replaces the list so a later
     * finishing load cannot call them again.
     */
    private void notifyAllCallbacks() {
        for (OnReadyCallback c : callbacks) {
            c.onReadyCallback(this);
        }
        callbacks = new ArrayList<>();
    }

    /**
     * Returns the first Program-type entry in allEvents whose id equals the given event's id,
     * where two null ids also match, or null when there is none.
     */
    public Event getNextProgram(Event event) {
        for (Event e : allEvents) {
            if (e.getEventType() == Event.EventType.Program) {
                if (event.id == null ? e.id == null : event.id.equals(e.id)) {
                    return e;
                }
            }
        }
        AGLog.d(TAG, "Could not find next program : " + event.title + " " + event.id);
        return null;
    }

    /**
     * Returns the first parent whose id equals parentId, or null when none matches.
     */
    public Event getParentEvent(Integer parentId) {
        for (Event p : parentEvents) {
            if (p.id.equals(parentId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Finds the parent named by event.parentId, then the event by id among that parent's children,
     * and returns a copy of that child's own events; the result is empty when either lookup fails.
     */
    public List<Event> getEventEvents(Event event) {
        for (Event p : parentEvents) {
            if (p.id.equals(event.parentId)) {
                for (Event ev : p.events) {
                    if (ev.id.equals(event.id)) {
                        return new ArrayList<>(ev.events);
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    public PointsConfig getPointsConfig() {
        return pointsConfig;
    }

    /**
     * True only when the event is found by id among the children of the parent its parentId names;
     * false at once when parentId is null.
     */
    public boolean eventIsChild(Event event) {
        if (event.parentId != null) {
            for (Event p : parentEvents) {
                if (p.id.equals(event.parentId)) {
                    for (Event ev : p.events) {
                        if (ev.id.equals(event.id)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects every entry in allEvents with the event's id, including the event itself when
     * present; for example, one event in two date groups yields two entries.
     */
    public List<Event> getOtherDates(Event event) {
        List<Event> otherEvents = new ArrayList<>();
        for (Event e : allEvents) {
            if (e.id.equals(event.id)) {
                otherEvents.add(e);
            }
        }
        return otherEvents;
    }

    public List<Event> getEvents() {
        return new ArrayList<>(allEvents);
    }

    public List<Event> getFriendEvents() {
        return new ArrayList<>(friendEvents);
    }

    /**
     * Compares int values, so equal ids held in distinct Integer objects still match; eventId must
     * not be null.
     */
    public Event getEvent(Integer eventId) {
        for (Event e : allEvents) {
            if (e.id.intValue() == eventId.intValue()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Keeps only Visit challenges, in their original order, in a new list; the input is not
     * changed.
     */
    public List<Challenge> filterVisitChallenges(List<Challenge> challenges) {
        List<Challenge> filtered = new ArrayList<>();
        for (Challenge c : challenges) {
            if (c.type == Challenge.ChallengeType.Visit) {
                filtered.add(c);
            }
        }
        return filtered;
    }

    /**
     * Unlike getEvents, this returns the stored list itself, not a copy.
     */
    public List<EventGroupBy> getEventsByDate() {
        return eventsByDate;
    }

    /**
     * These setters store a copy of the given list, while their getters hand out the stored list
     * itself.
     */
    public void setEventTypes(List<EventType> eventTypes) {
        this.eventTypes = new ArrayList<>(eventTypes);
    }

    public List<EventType> getEventTypes() {
        return eventTypes;
    }

    public void setDistricts(List<District> districts) {
        this.districts = new ArrayList<>(districts);
    }

    public List<District> getDistricts() {
        return districts;
    }

    public void setVenues(List<Venue> venues) {
        this.venues = new ArrayList<>(venues);
    }

    public List<Venue> getVenues() {
        return venues;
    }

    public void setThemes(List<Theme> themes) {
        this.themes = new ArrayList<>(themes);
    }

    public ArrayList<Theme> getThemes() {
        return themes;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = new ArrayList<>(languages);
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setServices(List<Service> services) {
        this.services = new ArrayList<>(services);
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Clearing only the events flag makes isReady false until the grouped events reload; the other
     * loads start again only if still pending.
     */
    public void refreshEvents() {
        eventsLoaded = false;
        fetchData();
    }

    public List<EventGroupBy> getFutureEvents() {
        if (eventsByDate == null) {
            AGLog.e(TAG, "no events");
            return new ArrayList<>();
        }

        List<EventGroupBy> ret = new ArrayList<>();
        for (EventGroupBy group : eventsByDate) {

            // Both sides are cut to the start of the day, so a group starting today at 08:00 is
            // still kept when this runs today at 20:00, while a group from yesterday is dropped.
            if (!AGUtils.startOfDay(group.start).before(AGUtils.startOfDay(new Date()))) {
                ret.add(group);
            }
        }
        return ret;
    }

    public Date getLastRefreshDate() {
        // The value -1 stands for never refreshed and maps to null; any other value is the
        // millisecond time written by setLastRefreshDate.
        long lDate = getContext().getSharedPreferences(ML_DATABASE_PREFERENCES, Context.MODE_PRIVATE).getLong(LAST_REFRESH_DATE, -1);
        Date lastRefreshDate = null;
        if (lDate == -1) {
            lastRefreshDate = null;
        } else {
            lastRefreshDate = new Date(lDate);
        }
        return lastRefreshDate;
    }

    private void setLastRefreshDate(Date date) {
        getContext().getSharedPreferences(ML_DATABASE_PREFERENCES, Context.MODE_PRIVATE).edit().putLong(LAST_REFRESH_DATE, date.getTime()).apply();
    }

    /**
     * Starts the six lookup requests with no callback, so nothing here waits for or receives their
     * results.
     */
    public void preloadCache() {
        MLProxy.getInstance().getServices(null);
        MLProxy.getInstance().getLanguages(null);
        MLProxy.getInstance().getThemes(null);
        MLProxy.getInstance().getVenues(null);
        MLProxy.getInstance().getDistricts(null);
        MLProxy.getInstance().getEventTypes(null);
    }

    /**
     * Empties the six lookup lists through their setters, which each store a new empty list.
     */
    public void resetCache() {
        setServices(new ArrayList<Service>());
        setLanguages(new ArrayList<Language>());
        setThemes(new ArrayList<Theme>());
        setVenues(new ArrayList<Venue>());
        setDistricts(new ArrayList<District>());
        setEventTypes(new ArrayList<EventType>());
    }
}
