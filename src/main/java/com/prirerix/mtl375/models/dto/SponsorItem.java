/*
 * A sponsor entry's type and image address.
 */
package com.prirerix.mtl375.models.dto;

public class SponsorItem
{
    public String type;
    public String imageUrl;
}
