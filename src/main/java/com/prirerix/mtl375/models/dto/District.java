/*
 * A district's id and name; Filter matches events by the id.
 */
package com.prirerix.mtl375.models.dto;

public class District {

    public Integer id;
    public String name;
}
