package com.prirerix.mtl375.models.dto;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A geometry with a type and nested coordinate rings, read through a custom deserializer so that
 * Points and Polygons share one shape. getUnBonMachouillageDeGEOJson then flattens every position
 * into a single LatLng list.
 */
public class GeoJSON
{
    public enum LocationType
    {
        @SerializedName("Point")Point,
        @SerializedName("Polygon")Polygon;
    }

    public LocationType type;
    /** A Point's flat [longitude, latitude] pair is read as one ring holding that position. */
    @JsonAdapter(CoordinatesDeserializer.class)
    public List<List<List<Double>>> coordinates = new ArrayList<>();

    static class CoordinatesDeserializer implements JsonDeserializer<List<List<List<Double>>>>
    {
        @Override
        public List<List<List<Double>>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
            // A Point is recognized as an array whose first element is a number; for example
            // [-73.5, 45.5] is wrapped twice to become [[[-73.5, 45.5]]]. An empty array is passed
            // through unchanged.
            if (json.isJsonArray() && json.getAsJsonArray().size() > 0 && json.getAsJsonArray().get(0).isJsonPrimitive())
            {
                JsonArray ring = new JsonArray();
                ring.add(json);
                JsonArray rings = new JsonArray();
                rings.add(ring);
                json = rings;
            }
            // Once the shape is normalized, Gson's context reads it as the declared nested list
            // type.
            return context.deserialize(json, typeOfT);
        }
    }

    /**
     * Positions are stored longitude first, so index 1 is the latitude and index 0 is the
     * longitude; the positions of all rings are concatenated in order.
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
