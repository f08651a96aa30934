// Part of the Google Play services maps stand-in (not a class of the real library): holds the map of
// a MapFragment or SupportMapFragment and hands it to the getMapAsync callbacks on the main looper,
// once the fragment is added and only while it still is.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class MapReadyQueue {

    interface Host {
        boolean isAdded();
    }

    private final Host host;
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    MapReadyQueue(Host host) {
        this.host = host;
    }

    void add(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverWhenAdded();
    }

    /** Posts the pending callbacks if the fragment is added; called again when it is created. */
    void deliverWhenAdded() {
        if (pending.isEmpty() || !host.isAdded()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!host.isAdded()) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
