// Stand-in for the Google Play services maps class com.google.android.gms.maps.model.PolygonOptions
// (addAll, strokeColor, fillColor and their getters).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * addAll appends points in order; stroke defaults to opaque black and fill to 0, transparent.
 */
public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = 0xff000000;
    private int fillColor = 0;

    public PolygonOptions() {
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
