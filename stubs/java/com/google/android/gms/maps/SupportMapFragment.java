// Stand-in for the Google Play services maps class com.google.android.gms.maps.SupportMapFragment: a
// support-library android.support.v4.app.Fragment showing an empty frame instead of a map;
// getMapAsync hands its GoogleMap to the callback later on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment implements MapReadyQueue.Host {

    private final MapReadyQueue queue = new MapReadyQueue(this);

    public SupportMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queue.deliverWhenAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        queue.add(callback);
    }
}
