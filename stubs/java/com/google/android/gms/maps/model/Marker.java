// Stand-in for the Google Play services maps class com.google.android.gms.maps.model.Marker: a marker
// added to a GoogleMap, holding the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }
}
