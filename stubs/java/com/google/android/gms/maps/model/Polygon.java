// Stand-in for the Google Play services maps class com.google.android.gms.maps.model.Polygon: a
// polygon added to a GoogleMap, holding the options it was added with.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {

    private final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }
}
