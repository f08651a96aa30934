/*
 * A date-picker panel. A DayPickerView reports taps through calendarController, which turns a
 * single day or a range into a DateFilter held in the fragment. Nothing is sent out until Done,
 * which passes the current filter to the listener given to setListener; Reset and Close only
 * forward their taps. Every button handler checks the listener for null, so the panel works
 * without one.
 */
package com.prirerix.mtl375.fragments.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.utils.AGUtils;

import com.google.gson.Gson;
import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.fragments.schedule.calendarhelper.DatePickerController;
import com.prirerix.mtl375.fragments.schedule.calendarhelper.DayPickerView;
import com.prirerix.mtl375.fragments.schedule.calendarhelper.SimpleMonthAdapter;
import com.prirerix.mtl375.models.DateFilter;
import com.prirerix.mtl375.models.SelectedDate;

import java.util.Date;

public class CalendarFragment extends Fragment {

    private View view;

    private static final String TAG = CalendarFragment.class.getSimpleName();

    private CalendarFragmentListener mListener;

    private AppCompatButton resetButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton doneButton;


    private DayPickerView calendarView;


    private DayPickerView resetedCalendarView;

    /**
     * Result of the latest selection. It is replaced on every selection and stays null until the
     * first one.
     */
    private DateFilter dateFilter;

    /**
     * Callbacks for the three buttons; only the Done callback carries data.
     */
    public interface CalendarFragmentListener {
        void onResetCalendar();

        void onCloseButtonTapped();

        void onCalendarRangeChanged(DateFilter dateFilter);
    }

    public void setListener(CalendarFragmentListener listener) {
        // the fragment listener
        this.mListener = listener;
    }

    /**
     * Returned by getMaxYear as the upper year bound given to the calendar view.
     */
    public final static int MAX_YEAR = 2018;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater
                .inflate(R.layout.fragment_calendar, container, false);

        resetButton = view.findViewById(R.id.reset_calendar_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onResetCalendar();
                }
            }
        });
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onCloseButtonTapped();
                }
            }
        });
        doneButton = view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Sends whatever the last selection built, which is null if the user tapped
                    // Done before picking any day.
                    mListener.onCalendarRangeChanged(dateFilter);

                }
            }
        });

        resetedCalendarView = null;

        calendarView = view.findViewById(R.id.calendar_view);
        calendarView.setVisibility(View.VISIBLE);
        // The controller must be set here, because its callbacks are the only place dateFilter
        // gets filled.
        calendarView.setController(calendarController);

        Analytics.onScreen(CalendarFragment.class.getSimpleName());
        return view;

    }

    public void onResume(){
        super.onResume();
    }
    public void onPause(){
        super.onPause();

    }



    /**
     * Called back by the DayPickerView; its two selection methods each build a new DateFilter
     * instead of editing the old one.
     */
    DatePickerController calendarController = new DatePickerController() {
        @Override
        public int getMaxYear() {
            return MAX_YEAR;
        }

        @Override
        public void onDayOfMonthSelected(int year, int month, int day) {
            Log.i("Day Selected", day + " / " + month + " / " + year);
            // A fresh filter drops any earlier range, so only singleDate is set after a single
            // tap.
            dateFilter = new DateFilter();
            dateFilter.singleDate = new SelectedDate(day,month,year);
        }

        @Override
        public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
            Log.i(TAG, "Date range selected " + new Gson().toJson(selectedDays));
            // An incomplete range returns early, leaving the previous dateFilter in place and
            // logging no analytics event.
            if(selectedDays == null || selectedDays.getFirst() == null || selectedDays.getLast() == null)
                return;

            dateFilter = new DateFilter();
            Date firstDate = selectedDays.getFirst().getDate();
            Date lastDate = selectedDays.getLast().getDate();
            // When AGUtils.isSameDate treats both ends as the same day, the range collapses to
            // singleDate and firstDate and lastDate stay unset.
            if(AGUtils.isSameDate(firstDate, lastDate)){
                dateFilter.singleDate = new SelectedDate(firstDate);
            }else {
                // Orders the ends so firstDate is never after lastDate. For example, picking the
                // 20th and then the 12th stores the 12th as firstDate and the 20th as lastDate.
                if(firstDate.compareTo(lastDate) <= 0){
                    dateFilter.firstDate = new SelectedDate(firstDate);
                    dateFilter.lastDate = new SelectedDate(lastDate);
                }else if(firstDate.compareTo(lastDate) > 0){
                    dateFilter.firstDate = new SelectedDate(lastDate);
                    dateFilter.lastDate = new SelectedDate(firstDate);
                }
            }
            Analytics.onEvent(Analytics.Event.ACTIONS_SCHEDULE, Analytics.PieChart.CALENDAR, "Filter date range");

        }
    };


}
