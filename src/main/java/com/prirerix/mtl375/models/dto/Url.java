/*
 * Pair of French and English URL strings.
 */
package com.prirerix.mtl375.models.dto;

public class Url
{
    public String fr;
    public String en;

    public Url()
    {
    }

    public Url(String fr, String en)
    {
        this.fr = fr;
        this.en = en;
    }
}
