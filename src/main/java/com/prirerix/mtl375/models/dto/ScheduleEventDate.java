/*
 * Pairs a display string with a Date; the two are stored exactly as given and are never checked
 * against each other.
 */
package com.prirerix.mtl375.models.dto;

import java.util.Date;

public class ScheduleEventDate
{
    public String dateString;
    public Date date;

    public ScheduleEventDate()
    {
    }

    public ScheduleEventDate(String dateString, Date date)
    {
        this.dateString = dateString;
        this.date = date;
    }
}
