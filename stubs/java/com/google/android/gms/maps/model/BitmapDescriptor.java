// Stand-in for the Google Play services maps class com.google.android.gms.maps.model.BitmapDescriptor:
// names the drawable resource of a marker icon (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
