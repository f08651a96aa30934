/*
 * A venue's id, name, address and optional coordinates.
 */
package com.prirerix.mtl375.models.dto;

public class Venue
{
    public Integer id;
    public String name;
    public String address;
    public Double latitude;
    public Double longitude;
}
