package com.prirerix.mtl375.models.dto;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place to visit with a point position and an optional GeoJSON shape in location.
 */
public class Visit
{

    public String code;
    public String imageUrl;
    public String title;
    public String district;
    public Double longitude;
    public Double latitude;
    public GeoJSON location;

    /**
     * Uses only the latitude and longitude fields, not location, and returns null unless both are
     * set.
     */
    public LatLng getLatLng()
    {
        if (this.latitude != null && this.longitude != null)
            return new LatLng(this.latitude, this.longitude);

        return null;
    }
}
