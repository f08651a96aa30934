/*
 * Keeps the user's favorite events, grouped into EventGroupBy lists, and a queue of add or delete
 * requests waiting for the server. Both are mirrored as JSON strings in one SharedPreferences
 * file. getInstance builds the single manager and reads both lists back before anyone can use it.
 * Every favorites change replaces the list and rewrites its JSON, and every queue change rewrites
 * the queue JSON. sendQueue posts or deletes each queued event through MLProxy and drops a request
 * only once its server call succeeds, so failed requests stay queued for a later call.
 */
package com.prirerix.mtl375.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.GsonRequest;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.prirerix.mtl375.MLApplication;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MLFavoritesManager {

    private static final String TAG = MLFavoritesManager.class.getSimpleName();

    /**
     * Assigned only after both lists are loaded; volatile makes that fully built manager visible
     * to threads that skip the lock.
     */
    static private volatile MLFavoritesManager instance = null;
    static private final Object lock = new Object();
    /**
     * Reassigned by each store and load method, and each of them fetches the same file every time.
     */
    private SharedPreferences localStorage;

    /**
     * The preferences file name, then the keys under which the favorites JSON and the queue JSON
     * are stored.
     */
    private final static String LOCAL_STORAGE_FILE = "com.prirerix.mtl375";
    private final static String LOCAL_STORAGE_FAVORITES = "com.prirerix.mtl375.FAVORITES";
    private final static String LOCAL_STORAGE_FAVORITES_QUEUE = "com.prirerix.mtl375.FAVORITES_QUEUE";

    /**
     * Replaced rather than edited as a list by each favorites change, so a reader holding the old
     * list keeps a stable set of groups; the group objects inside are shared between old and new
     * lists.
     */
    private volatile List<EventGroupBy> favorites = new ArrayList<>();
    /**
     * Unlike favorites, this list is changed in place, by addQueue and by the sendQueue callbacks.
     */
    private volatile List<FavoriteRequest> favoritesQueue = new ArrayList<>();

    private MLFavoritesManager() {}

    /**
     * Double-checked locking: the outer test skips the lock once the manager exists, and the inner
     * test stops two threads that both saw null from building two managers.
     */
    public static MLFavoritesManager getInstance() {
        if (instance == null) {
            synchronized (lock){
                if (instance == null) {
                    MLFavoritesManager manager = new MLFavoritesManager();
                    // Both lists are loaded before the manager is published, so no caller sees
                    // empty lists while saved data exists.
                    manager.loadFavorites();
                    manager.loadQueue();
                    instance = manager;
                }
            }
        }

        return instance;
    }

    /**
     * True only when a group holds an event with the same id and that group also accepts the given
     * event; a matching id in a group the event does not belong to does not count.
     */
    public boolean containEvent(Event event){
        for(EventGroupBy eventGroupBy : favorites){
            for (Event ev : eventGroupBy.events) {
                if (ev.id.equals(event.id) && eventGroupBy.belongsToGroup(event)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes a shallow copy of the caller's list, so later changes to that list do not reach the
     * manager, but the group objects are shared.
     */
    public void replaceFavorites(List<EventGroupBy> favorites){
        //use new to detach reference
        this.favorites = new ArrayList<>(favorites);
        storeFavorites();
    }

    public void addFavorite(Event favorite) {
        List<EventGroupBy> eventGroupBies = new ArrayList<>();
        boolean found = false;
        // The event is added to every group that accepts it, not just the first, and every group,
        // matching or not, is carried into the new list.
        for (EventGroupBy eventGroupBy : favorites) {
            if (eventGroupBy.belongsToGroup(favorite)) {
                eventGroupBy.events.add(favorite);
                found = true;
            }
            eventGroupBies.add(eventGroupBy);
        }
        // When no group accepts the event, a new group built from its start and its locale date
        // string is appended at the end; the list is not re-sorted.
        if (!found) {
            List<Event> events = new ArrayList<>();
            events.add(favorite);
            eventGroupBies.add(new EventGroupBy(favorite.start, favorite.getGroupLocaleDateString(), events));
        }
        //use new to detach reference
        this.favorites = new ArrayList<>(eventGroupBies);
        storeFavorites();
    }

    /**
     * Removes the events matching as in containEvent (same id, in the event's group), then drops
     * groups left empty. The group objects themselves are changed in place.
     */
    public void deleteFavorite(Event favorite) {
        List<EventGroupBy> eventGroupBies = new ArrayList<>();
        for (EventGroupBy eventGroupBy : favorites) {
            Iterator<Event> eventIterator = eventGroupBy.events.iterator();
            while (eventIterator.hasNext()){
                Event event = eventIterator.next();
                // An event with the same id in a group that does not accept the given event is
                // kept.
                if(event.id.equals(favorite.id) && eventGroupBy.belongsToGroup(favorite)){
                    eventIterator.remove();
                }
            }

            // Groups left empty, including ones that were already empty, are left out of the new
            // list.
            if(eventGroupBy.events.size() > 0) {
                eventGroupBies.add(eventGroupBy);
            }
        }

        //use new to detach reference
        this.favorites = new ArrayList<>(eventGroupBies);
        storeFavorites();
    }

    /**
     * Returns the live list, not a copy; it stays the same object until the next favorites change
     * replaces it.
     */
    public List<EventGroupBy> getFavorites(){
        return favorites;
    }

    /**
     * A request counts as a duplicate when a queued one has the same action and event id, so an
     * ADD and a DEL for one event can both be queued; the queue is saved even when nothing was
     * added.
     */
    public void addQueue(final FavoriteRequest request) {
        boolean found = false;
        for (FavoriteRequest favoriteRequest : favoritesQueue) {
            if(request.action.equals(favoriteRequest.action)
                && request.event.id.equals(favoriteRequest.event.id)) {
                found = true;
            }
        };
        if(!found) {
            favoritesQueue.add(request);
        }
        storeQueue(); //Synch local storage to save last queue changes
    }

    /**
     * The same list object the manager edits, so a caller also sees removals made by the sendQueue
     * callbacks.
     */
    public List<FavoriteRequest> getFavoritesQueue() {
        return favoritesQueue;
    }

    //Upload queue to server and delete successful request from queue
    public void sendQueue(){
        // Each request starts its own server call; a request whose action is neither ADD nor DEL
        // stays in the queue.
        for (final FavoriteRequest request : favoritesQueue) {
            if(request.action == FavoriteRequest.FavoriteAction.ADD) {
                MLProxy.getInstance().postFavorite(request.event, new AGProxy.AGProxyCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        AGLog.i(TAG, "onSuccess Post Favorite " + response);
                        // Removes this very request object and saves the queue at once, so a
                        // restart does not send it again.
                        favoritesQueue.remove(request);
                        storeQueue();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // The request stays queued, so the next sendQueue tries it again.
                        AGLog.cr(TAG,"Error on post favorite on server " + error.toString());
                    }
                });
            }
            else if(request.action == FavoriteRequest.FavoriteAction.DEL) {
                MLProxy.getInstance().deleteFavorite(request.event,new AGProxy.AGProxyCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        AGLog.i(TAG, "onSuccess Delete Favorite " + response);
                        favoritesQueue.remove(request);
                        storeQueue();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AGLog.cr(TAG,"Error on delete favorite from server " + error.toString());
                    }
                });
            }
        }

        storeQueue(); //Synch local storage to save last queue changes
    }

    /**
     * Serializes the whole favorites list with the shared Gson setup; apply updates the in-memory
     * preferences at once and writes the file in the background.
     */
    private void storeFavorites(){
        localStorage = MLApplication.getInstance().getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<EventGroupBy>>() {}.getType();
        Gson gson = GsonRequest.createGSONInstance();
        String objectJSON = gson.toJson(favorites, type);

        SharedPreferences.Editor localStorageEditor = localStorage.edit();
        localStorageEditor.putString(LOCAL_STORAGE_FAVORITES, objectJSON);
        localStorageEditor.apply();
    }

    /**
     * Same steps as storeFavorites, for the queue under its own key.
     */
    private void storeQueue(){
        localStorage = MLApplication.getInstance().getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<FavoriteRequest>>() {}.getType();
        Gson gson = GsonRequest.createGSONInstance();
        String objectJSON = gson.toJson(favoritesQueue, type);

        SharedPreferences.Editor localStorageEditor = localStorage.edit();
        localStorageEditor.putString(LOCAL_STORAGE_FAVORITES_QUEUE, objectJSON);
        localStorageEditor.apply();
    }

    private void loadQueue(){
        localStorage = MLApplication.getInstance().getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<FavoriteRequest>>() {}.getType();
        // A missing key yields the empty default, which is treated as no saved queue.
        String objectJSON = localStorage.getString(LOCAL_STORAGE_FAVORITES_QUEUE, "");
        if (objectJSON == null || objectJSON.isEmpty()) {
            Log.d(TAG, "No local favorites queue available");
        } else {
            Log.i(TAG, "Local favorites queue was found");
            try {
                Gson gson = GsonRequest.createGSONInstance();
                // On a parse error this assignment never happens, so the queue stays the empty
                // list from its initializer.
                favoritesQueue = gson.fromJson(objectJSON, type);
                Log.i(TAG, "Local favorites queue" + new Gson().toJson(favoritesQueue));
            } catch (JsonSyntaxException jsex) {
                Log.e(TAG, "Local favorites queue parsing error:" + jsex.getMessage());
            }
        }
    }

    private void loadFavorites(){
        localStorage = MLApplication.getInstance().getSharedPreferences(LOCAL_STORAGE_FILE, Context.MODE_PRIVATE);

        // The TypeToken keeps the element type that erasure would drop, so Gson builds
        // EventGroupBy objects instead of generic maps.
        Type type = new TypeToken<ArrayList<EventGroupBy>>() {}.getType();
        String objectJSON = localStorage.getString(LOCAL_STORAGE_FAVORITES, "");
        if (objectJSON == null || objectJSON.isEmpty()) {
            Log.d(TAG, "No local favorites available");
        } else {
            Log.i(TAG, "Local favorites was found");
            try {
                Gson gson = GsonRequest.createGSONInstance();
                // On a parse error the favorites stay the empty list from their initializer.
                favorites = gson.fromJson(objectJSON, type);
                Log.i(TAG, "Local favorites " + new Gson().toJson(favorites));
            } catch (JsonSyntaxException jsex) {
                Log.e(TAG, "Local favorites parsing error:" + jsex.getMessage());
            }
        }
    }
}
