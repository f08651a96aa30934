/*
 * Pair of French and English name strings.
 */
package com.prirerix.mtl375.models.dto;

public class Name
{
    public String fr;
    public String en;

    public Name()
    {
    }

    public Name(String fr, String en)
    {
        this.fr = fr;
        this.en = en;
    }
}
