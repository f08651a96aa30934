/*
 * Declares what a date picker's host must supply: handlers for one selected day and for a selected
 * range of days, plus a getter for the maximum year.
 */
package com.prirerix.mtl375.fragments.schedule.calendarhelper;

public interface DatePickerController {
    public void onDayOfMonthSelected(int year, int month, int day);

    public void onDateRangeSelected(
            SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);

    public int getMaxYear();
}
