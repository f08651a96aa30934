// Stand-in for the Google Play services maps class
// com.google.android.gms.maps.model.BitmapDescriptorFactory (fromResource only).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
