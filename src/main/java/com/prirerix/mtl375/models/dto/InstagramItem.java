/*
 * Plain holder for a feed item's id, link and image address.
 */
package com.prirerix.mtl375.models.dto;

public class InstagramItem
{
    public String id;
    public String link;
    public String imageUrl;
}
