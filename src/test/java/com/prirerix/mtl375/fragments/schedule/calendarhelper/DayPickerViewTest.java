/*
 * Checks the day taps of the real DayPickerView under Robolectric with a plain Application. A
 * controller records each callback as text, and the view is measured and laid out so its first
 * month's day cells exist. Three taps on the current month must report a day, a day plus the
 * range, then a new single day.
 */
package com.prirerix.mtl375.fragments.schedule.calendarhelper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DayPickerViewTest {

    @Test
    public void secondTapReportsTheRangeAfterItsDayAndThirdTapStartsOver() {
        // Read from the default Calendar. The month is zero-based, matching what the callbacks
        // pass.
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final int month = Calendar.getInstance().get(Calendar.MONTH);
        final List<String> calls = new ArrayList<>();
        DayPickerView view = new DayPickerView(RuntimeEnvironment.getApplication(), null);
        view.setController(new DatePickerController() {
            @Override
            public void onDayOfMonthSelected(int y, int m, int d) {
                calls.add("day " + y + "/" + m + "/" + d);
            }

            @Override
            public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
                calls.add("range " + selectedDays.getFirst().getDate() + " - " + selectedDays.getLast().getDate());
            }

            @Override
            public int getMaxYear() {
                // Ends the calendar with this year, so only this year's remaining months are
                // listed.
                return year;
            }
        });
        // Months run from the current one to December of getMaxYear().
        assertEquals(12 - month, view.getAdapter().getItemCount());

        // A 1080 by 4000 px layout makes the current month child 0 with its day cells in place.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        ViewGroup currentMonth = (ViewGroup) view.getChildAt(0);
        tap(currentMonth, "20");
        // 20 then 5: the range is reported with 20 first, even though 5 is earlier. The tap on 7
        // starts a new selection.
        tap(currentMonth, "5");
        tap(currentMonth, "7");

        assertEquals(Arrays.asList(
                "day " + year + "/" + month + "/20",
                "day " + year + "/" + month + "/5",
                "range " + new SimpleMonthAdapter.CalendarDay(year, month, 20).getDate()
                        + " - " + new SimpleMonthAdapter.CalendarDay(year, month, 5).getDate(),
                "day " + year + "/" + month + "/7"), calls);
    }

    private static void tap(ViewGroup group, String day) {
        // Searches depth-first and clicks each TextView whose text is exactly the day, not only
        // the first one found.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                tap((ViewGroup) child, day);
            } else if (child instanceof TextView && day.equals(((TextView) child).getText().toString())) {
                child.performClick();
            }
        }
    }
}
