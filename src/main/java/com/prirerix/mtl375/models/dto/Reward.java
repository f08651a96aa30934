/*
 * Holds a reward's code, name, hint, image and description.
 */
package com.prirerix.mtl375.models.dto;

public class Reward
{
    public String code;
    public String name;
    public String hint;
    public String imageUrl;
    public String desc;
}
