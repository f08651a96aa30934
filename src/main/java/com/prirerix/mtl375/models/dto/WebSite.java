/*
 * A website entry's id and name.
 */
package com.prirerix.mtl375.models.dto;

public class WebSite
{
    public String id;
    public String name;
}
