/*
 * Pair of French and English target strings.
 */
package com.prirerix.mtl375.models.dto;

public class Target
{
    public String fr;
    public String en;

    public Target()
    {
    }

    public Target(String fr, String en)
    {
        this.fr = fr;
        this.en = en;
    }
}
