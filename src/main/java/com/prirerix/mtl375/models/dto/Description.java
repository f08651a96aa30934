/*
 * Pairs two strings, fr and en; the no-argument constructor leaves both null.
 */
package com.prirerix.mtl375.models.dto;

public class Description {

    public String fr;
    public String en;

    public Description() {}
    public Description(String fr, String en) {
        this.fr = fr;
        this.en = en;
    }
}
