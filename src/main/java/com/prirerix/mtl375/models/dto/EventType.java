/*
 * A type filter option with its wire name and label; EventTypeName lists the known type tags, with
 * Gson names and toString both giving the lowercase tag that Event's type strings use.
 */
package com.prirerix.mtl375.models.dto;

import com.google.gson.annotations.SerializedName;

public class EventType
{
    public String name;
    public String displayName;

    public enum EventTypeName
    {
        @SerializedName("free")Free("free"),
        @SerializedName("inside")Inside("inside"),
        @SerializedName("outside")Outside("outside"),
        @SerializedName("paid")Paid("paid");

        private final String text;

        EventTypeName(String s)
        {
            this.text = s;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
