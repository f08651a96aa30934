// Stand-in for the Google Play services maps class com.google.android.gms.maps.GoogleMap: nothing is
// drawn; markers, polygons, the last camera move and the my-location layer are recorded so they can
// be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        polygons.add(options);
        return new Polygon(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The options of every marker added, in order. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    /** The options of every polygon added, in order. */
    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    /** The last camera move, or null before the first. */
    public CameraUpdate getCameraUpdate() {
        return camera;
    }
}
