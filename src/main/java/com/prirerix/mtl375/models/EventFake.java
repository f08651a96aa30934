/*
 * Holds an event's id, date and name as strings; the constructor leaves id null.
 */
package com.prirerix.mtl375.models;

public class EventFake {
    public String id;
    public String date;
    public String name;

    public EventFake(String date, String name) {
        this.date = date;
        this.name = name;
    }
}
