/*
 * Holds one media entry's credit, identifiers, name, URI and size variants.
 */
package com.prirerix.mtl375.models.dto;

public class Media
{
    public String credit;
    public String id;
    public String mineType;
    public String name;
    public String uri;
    public Size size;
}
