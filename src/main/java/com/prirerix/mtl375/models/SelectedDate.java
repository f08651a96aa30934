package com.prirerix.mtl375.models;

import ca.belnonia.aglib.utils.AGUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * One day picked in the calendar. The date is always the start of that day in the default time
 * zone, so inclusive range checks against it keep events of the first day.
 */
public class SelectedDate {
    public Date date;

    /**
     * The month is 0-based (Calendar.MONTH), as DatePickerController hands it over.
     */
    public SelectedDate(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        this.date = AGUtils.startOfDay(cal.getTime());
    }

    public SelectedDate(Date date) {
        this.date = AGUtils.startOfDay(date);
    }
}
