package com.prirerix.mtl375.models.dto;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON geometry as deserialized.
 */
public class GeoJSON
{
    public enum LocationType
    {
        @SerializedName("Point")Point,
        @SerializedName("Polygon")Polygon;
    }

    public LocationType type;
    public List<List<List<Double>>> coordinates = new ArrayList<>();

    /**
     * Flattens every ring into one list and swaps GeoJSON longitude, latitude order into LatLng
     * latitude, longitude.
     */
    public List<LatLng> getUnBonMachouillageDeGEOJson()
    {
        List<LatLng> ret = new ArrayList<>();
        for (List<List<Double>> doublesListList : coordinates)
            for (List<Double> doubles : doublesListList)
                ret.add(new LatLng(doubles.get(1), doubles.get(0)));

        return ret;
    }
}
