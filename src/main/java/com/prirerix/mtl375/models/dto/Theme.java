/*
 * A theme's id and name; FiltersDTO uses only the id.
 */
package com.prirerix.mtl375.models.dto;

public class Theme
{
    public Integer id;
    public String name;
}
