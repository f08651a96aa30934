/*
 * Keeps a list of recently viewed events, at most MAX_EVENTS long, stored as JSON in
 * SharedPreferences. The instance reads the stored list when first created. Each addEvent removes
 * entries with the same id, appends the event and writes the whole list back. Two helpers work
 * only on lists passed in: one removes parent events from a list, the other picks one next
 * occurrence per event.
 */
package com.prirerix.mtl375.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.belnonia.aglib.api.GsonRequest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.models.dto.Event;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MLEventsManager {

	private static final String LOCAL_STORAGE_FILE = "com.prirerix.mtl375";
    private static final String LOCAL_STORAGE_EVENTS = LOCAL_STORAGE_FILE + ".EVENTS";

    private static final String TAG = MLEventsManager.class.getSimpleName();
    /**
     * One cap used both for the recently viewed list and for the result of getUniqEvents.
     */
    private static final Integer MAX_EVENTS = 15;

    private static MLEventsManager instance;
	
	private SharedPreferences localStorage;
    /**
     * addEvent replaces this reference with a new list instead of editing it, except when the list
     * is empty.
     */
    private volatile List<Event> events = new ArrayList<>();
	
	private MLEventsManager() {
		
	}
	
	/**
	 * The first call creates the instance and loads the stored list, so the preferences are read
	 * once per process.
	 */
	public static MLEventsManager getInstance(){
		if (instance == null){
			if(instance == null){
				instance = new MLEventsManager();
                instance.loadEvents();
			}
		}
		return instance;
	}

    public void addEvent(Event event) {
        // The first event goes straight into the current list, which has no entry with the same id
        // and no size limit to check.
        if (events.size() == 0) {
            events.add(event);
            storeEvents();
        } else {

            boolean found = false;
            List<Event> newEvents = new ArrayList<>(events);
            for (Event ev : events) {
                // Each stored entry with the same id is removed and the new event appended, so a
                // viewed event moves to the end: [A,B,C] plus B gives [A,C,B].
                if (ev.id.equals(event.id)) {
                    newEvents.remove(ev);
                    newEvents.add(event);
                    found = true;
                }
            }
            if (!found) {
                newEvents.add(event);
            }
            // Past MAX_EVENTS the oldest view is dropped.
            if (newEvents.size() > MAX_EVENTS) {
                newEvents.remove(0);
            }
            events = new ArrayList<>(newEvents);
            storeEvents();
        }
    }

    /**
     * Removes in place from fromList every event whose id equals any parent's id, and returns that
     * same list; parents is only read.
     */
    public List<Event> filterParents(List<Event> parents, List<Event> fromList) {
        Iterator<Event> parentIt = parents.iterator();
        while (parentIt.hasNext()) {
            Event parent = parentIt.next();
            Iterator<Event> eventIt = fromList.iterator();
            while (eventIt.hasNext()) {
                Event event = eventIt.next();
                if (event.id.equals(parent.id)) {
                    eventIt.remove();
                }
            }
        }
        return fromList;
    }

    /**
     * Walks allEvents in order and adds event.getNext(allEvents) when that result is non-null and
     * isInList reports the event missing from the results, stopping at MAX_EVENTS; the results are
     * next occurrences, not the walked events.
     */
    public List<Event> getUniqEvents(List<Event> allEvents) {
        List<Event> events = new ArrayList<>();
        int nb = 0;
        for (int i = 0; i < allEvents.size() && nb < MAX_EVENTS; i++) {
            Event event = allEvents.get(i);
            Event nextEvent = event.getNext(allEvents);
            if (nextEvent != null && !event.isInList(events)) {
                nb++;
                events.add(nextEvent);
            }
        }
        return events;
    }

    public List<Event> getRecentlyViewedEvents() {
        // Returns the stored list itself, not a copy.
        return events;
    }

	private void storeEvents(){
		// Serializes the whole list and overwrites the one stored key; apply() writes to disk
		// asynchronously.
		localStorage = MLApplication.getInstance().getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE);
        Type type = new TypeToken<ArrayList<Event>>() {
        }.getType();
		Gson gson = GsonRequest.createGSONInstance();

		String objectJSON = gson.toJson(events, type);

		SharedPreferences.Editor localStorageEditor = localStorage.edit();

		localStorageEditor.putString(LOCAL_STORAGE_EVENTS, objectJSON);

		localStorageEditor.apply();
	}

	private void loadEvents(){
		localStorage = MLApplication.getInstance().getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<Event>>() {
        }.getType();

		// The empty default means nothing has been stored, and the list then stays as first
		// created, empty.
		String objectJSON = localStorage.getString(LOCAL_STORAGE_EVENTS, "");

		if(objectJSON == null || objectJSON.isEmpty()){
			Log.d(TAG, "No local events available");
			return;
		}
		
		Log.i(TAG, "Local events was found");

		try{
			Gson gson = GsonRequest.createGSONInstance();
			this.events = gson.fromJson(objectJSON, type);
		}catch(JsonSyntaxException jsex){
			Log.e(TAG, "Local events parsing error:"+ jsex.getMessage());
		}
	}
	
	
}
