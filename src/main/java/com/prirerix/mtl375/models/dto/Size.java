/*
 * Image addresses for large, medium and small sizes.
 */
package com.prirerix.mtl375.models.dto;

public class Size
{
    public String large;
    public String medium;
    public String small;
}
