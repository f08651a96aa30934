/*
 * Pair of French and English strings, set either field by field or through the constructor.
 */
package com.prirerix.mtl375.models.dto;

public class Location
{
    public String fr;
    public String en;

    public Location()
    {
    }

    public Location(String fr, String en)
    {
        this.fr = fr;
        this.en = en;
    }
}
