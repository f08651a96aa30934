/*
 * Shows two horizontal strips, months and days, covering minDate up to but not including maxDate,
 * and keeps them in step. init builds the day and month lists. After the first layout, each strip
 * gets padding and a CenterLockListener, which reports the item that settles in the center. A day
 * settling updates currentDate, notifies the listener and moves the month strip. A month settling
 * jumps the day strip to that month's first day and notifies. goTo and day taps move the strips
 * through the same onDateChanged path. Most position math reads days.get(0), so init must have
 * produced at least one day before any of it runs.
 */
package com.prirerix.mtl375.fragments.schedule.datespinner;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.views.CenterLockListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateSpinnerFragment extends Fragment implements DaysAdapter.DaysAdapterListener, MonthsAdapter.MonthAdapterListener
{
    private static final String TAG = DateSpinnerFragment.class.getSimpleName();

    /**
     * Milliseconds in one hour, used to turn time differences into whole days.
     */
    private static final long ONE_HOUR = 1000 * 60 * 60;
    private View view;
    /**
     * Exclusive upper bound; the constructor sets it to now, so before init the range is empty.
     */
    private Date maxDate;
    private Date minDate;
    private Date currentDate;
    /**
     * -1 means no day is selected yet; getViewHolderAtIndex finds nothing while it stays -1.
     */
    private int currentDayIndex;
    /**
     * A position in the months list, not a calendar month; starting at -1 makes the first
     * onDateChanged always center the month strip.
     */
    private int currentMonth;
    /**
     * One entry per listed day, starting at minDate; an entry's index is its position in the day
     * strip.
     */
    private List<Date> days;
    /**
     * One-based calendar month numbers, one for each month that has listed days; list position
     * matches the month offset computed in onDateChanged.
     */
    private List<Integer> months;
    private List<Date> availableDates;
    private RecyclerView monthRecyclerView;
    private MonthsAdapter monthAdapter;
    private RecyclerView dayRecyclerView;
    private DaysAdapter daysAdapter;
    private CenterLockListener daysCenterListener;
    private OnDateChangedListener mListener;
    private CenterLockListener monthCenterListener;
    /**
     * The one holder that currently shows the white circle; each new selection hides the previous
     * one first.
     */
    private DaysAdapter.ViewHolder currentSelectedViewHolder;

    public void setListener(OnDateChangedListener listener)
    {
        this.mListener = listener;
    }

    public interface OnDateChangedListener
    {
        void onDateChanged(Date date);
    }

    public DateSpinnerFragment()
    {
        minDate = new Date();
        maxDate = new Date();
        days = new ArrayList<>();
        months = new ArrayList<>();
        currentDate = new Date();
        currentMonth = -1;
        currentDayIndex = -1;
        availableDates = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_date_spinner, container, false);

        monthRecyclerView = view.findViewById(R.id.month_recyclerview);
        monthAdapter = new MonthsAdapter(getContext(), this);
        monthAdapter.setMonths(months);
        monthRecyclerView.setAdapter(monthAdapter);
        monthRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        dayRecyclerView = view.findViewById(R.id.day_recyclerview);
        daysAdapter = new DaysAdapter(getContext(), this);
        // Hands over whatever lists exist now; if init ran before the view was created, they are
        // already filled.
        daysAdapter.setDays(days, getAvailableDates());
        dayRecyclerView.setAdapter(daysAdapter);
        dayRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return view;
    }


    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Waits for layout so the strip widths are known; the listener removes itself at the end,
        // so this setup runs once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {

                monthRecyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Half the strip width is the x position items lock onto.
                        final int viewCenter = monthRecyclerView.getWidth() / 2;
                        monthCenterListener = new CenterLockListener(viewCenter);
                        monthCenterListener.setListener(new CenterLockListener.OnLockListener()
                        {
                            @Override
                            public void onLock(int position)
                            {
                                // months.get(position) turns the strip position back into the
                                // calendar month number.
                                onMonthChanged(position, months.get(position));
                            }
                        });


                        monthRecyclerView.addOnScrollListener(monthCenterListener);
                        // Padding of half the width minus half an item lets the first and last
                        // items reach the center; for a width of 1080 and an item width of 200
                        // this gives 540 - 100 = 440.
                        int padding = viewCenter - ((int) getResources().getDimension(R.dimen.month_item_width)) / 2;
                        monthRecyclerView.setPadding(padding, 0, padding, 0);
                    }
                });

                dayRecyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final int viewCenter = dayRecyclerView.getWidth() / 2;

                        daysCenterListener = new CenterLockListener(viewCenter);
                        daysCenterListener.setListener(new CenterLockListener.OnLockListener()
                        {
                            @Override
                            public void onLock(int position) {
                                currentDayIndex = position;
                                currentDate = days.get(position);
                                onDateChanged(days.get(position), true);
                                notifyCurrentDateChanged();
                                updateWhiteCircle(currentDayIndex);
                            }
                        });

                        dayRecyclerView.addOnScrollListener(daysCenterListener);
                        int padding = viewCenter - ((int) getResources().getDimension(R.dimen.day_item_width)) / 2;
                        dayRecyclerView.setPadding(padding, 0, padding, 0);

                        // Posted again so it runs after the padding is applied; it centers
                        // currentDate without animation.
                        dayRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                onDateChanged(currentDate, false);
                            }
                        });
                    }
                });

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void goTo(Date date)
    {
        // Selecting the day that is already current neither scrolls nor notifies.
        if (!AGUtils.isSameDay(date, currentDate)) {
            currentDate = date;
            // goTo itself does not notify the listener; onDateClicked does that separately.
            onDateChanged(date, true);
        } else {
            AGLog.d(TAG, "go to already selected date " + date);
        }
    }

    private void onDateChanged(Date date, boolean animated)
    {
        AGLog.d(TAG, "OnDateChanged : " + date.toString());

        // Calendar months are zero-based; if the first day is in November (10) and the date is in
        // February (1) of the next year, this gives -9, and the year step below brings it to
        // position 3.
        int month = monthFromDate(date) - monthFromDate(days.get(0));
        int dayIndex = dayIndexFromDate(date);
        // Positions count from the first listed month; each year after the first day's shifts the
        // month position by twelve.
        month += 12 * (yearFromDate(date) - minYear());
        // The month strip scrolls only when the position actually changes.
        if (currentMonth != month) {
            currentMonth = month;
            if (monthCenterListener != null) {
                monthCenterListener.centerOn(monthRecyclerView, month, animated);
                AGLog.d(TAG, "Scroll to : " + month);
            }
        }


        // Likewise, the day strip scrolls and the circle moves only when the day index changes.
        if (currentDayIndex != dayIndex)
        {
            updateWhiteCircle(dayIndex);

            currentDayIndex = dayIndex;
            if (daysCenterListener != null) {
                daysCenterListener.centerOn(dayRecyclerView, dayIndex, animated);
            }
        }
    }

    private void updateWhiteCircle(int dayIndex)
    {
        // Remove white circle from current viewHolder
        if (currentSelectedViewHolder != null) {
            currentSelectedViewHolder.hideWhiteCircle(true);
        }

        // Set the white circle to the new viewHolder
        DaysAdapter.ViewHolder newSelection = getViewHolderAtIndex(dayIndex);
        if (newSelection != null) {
            newSelection.showWhiteCircle(true);
        }

        currentSelectedViewHolder = newSelection;
    }

    private DaysAdapter.ViewHolder getViewHolderAtIndex(int index)
    {
        DaysAdapter.ViewHolder holder = null;
        // findViewByPosition returns null for an item that is not laid out on screen, in which
        // case no holder gets the circle.
        if (currentDayIndex >= 0) {
            View view = dayRecyclerView.getLayoutManager().findViewByPosition(index);
            if (view != null) {
                holder = (DaysAdapter.ViewHolder) dayRecyclerView.getChildViewHolder(view);
            }
        }
        return holder;
    }

    private int dayIndexFromDate(Date date)
    {
        Date first = days.get(0);
        Date start = AGUtils.startOfDay(date);
        Date startOfFirst = AGUtils.startOfDay(first);
        // Adding an hour before the division keeps a 23-hour daylight-saving day counting as one
        // full day, e.g. (23 h + 1 h) / 24 h = 1; abs keeps the result non-negative for dates
        // before the first day.
        long differenceDates = Math.abs((start.getTime() + ONE_HOUR) - startOfFirst.getTime()) / ONE_HOUR / 24;
        return (int) differenceDates;
    }

    private int monthFromDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Zero-based, January is 0.
        return cal.get(Calendar.MONTH);
    }

    private void onMonthChanged(int index, Integer month)
    {
        // index is the strip position, so currentMonth stays in the same units as in
        // onDateChanged.
        currentMonth = index;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        try
        {
            // Positions count on from the first day's month, e.g. index 2 of a list starting in
            // November maps to minYear() + 1.
            int year = minYear() + (int)((monthFromDate(days.get(0)) + index) / 12f);
            // The month here is the one-based value from months, giving the first day of that
            // month in dd-MM-yyyy form.
            String dateString = String.format("01-%2d-%4d", month, year);
            Log.d(TAG, "On month changed : " + dateString);

            Date date = dateFormat.parse(dateString);
            AGLog.d(TAG, "On month changed " + month + ". " + date);
            currentDate = date;
            // The listener hears about the month's first day right away, before the day strip
            // finishes scrolling.
            notifyCurrentDateChanged();

            int dayindex = dayIndexFromDate(date);
            if (currentDayIndex != dayindex) {
                currentDayIndex = dayindex;
                // The day listener is removed while centerOn runs, so any lock it reports then
                // does not run the day handler and notify a second time.
                CenterLockListener.OnLockListener temp = daysCenterListener.getListener();
                daysCenterListener.setListener(null);
                daysCenterListener.centerOn(dayRecyclerView, dayindex, true);
                daysCenterListener.setListener(temp);
            }
        }
        catch (ParseException e)
        {
            // On a parse failure the error is only printed; currentDate and the day strip stay as
            // they were.
            e.printStackTrace();
        }
    }

    private void notifyCurrentDateChanged()
    {
        if (mListener != null) {
            AGLog.i(TAG, "On date changed : " + currentDate.toString());
            mListener.onDateChanged(currentDate);
        }
    }

    private int minYear()
    {
        // The year of the first listed day; this needs days to be non-empty.
        return yearFromDate(days.get(0));
    }

    private int yearFromDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Public entry point that rebuilds both lists; the strip positions depend on it.
     */
    public void init(Date minDate, Date maxDate)
    {
        this.minDate = minDate;
        this.maxDate = maxDate;

        update();
    }

    private void update()
    {
        List<Date> days = new ArrayList<>();
        List<Integer> months = new ArrayList<>();

        // Starts at minDate with its time of day kept; each later entry keeps that same time on
        // the following day.
        Date nextDay = this.minDate;

        Calendar c = Calendar.getInstance();
        c.setTime(nextDay);

        // From Jan 30 up to Feb 2, days are Jan 30, Jan 31 and Feb 1, and months are [1, 2]; if
        // minDate is not before maxDate, days is empty but months still holds one entry.
        int month = c.get(Calendar.MONTH) + 1;
        months.add(month);

        // maxDate is exclusive. Months are 1-based, and a new one is appended each time the month
        // changes from one listed day to the next.
        while(nextDay.before(this.maxDate))
        {
            days.add(nextDay);
            c.add(Calendar.DATE, 1);
            nextDay = new Date(c.getTimeInMillis());

            int thatMonth = c.get(Calendar.MONTH) + 1;
            // The before check leaves out a month whose first day is maxDate or later, since that
            // day is not listed.
            if (thatMonth != months.get(months.size() - 1) && nextDay.before(this.maxDate)) {
                months.add(thatMonth);
            }
        }

        this.days = days;
        // The adapters are null until onCreateView, which then passes these lists itself.
        if (daysAdapter != null) {
            daysAdapter.setDays(days, this.availableDates);
        }

        this.months = months;
        if (monthAdapter != null) {
            monthAdapter.setMonths(months);
        }
    }

    public List<Date> getAvailableDates()
    {
        return availableDates;
    }

    public void setAvailableDates(List<Date> availableDates)
    {
        // Keeps a copy for itself but gives the adapter the caller's list; daysAdapter must exist,
        // so this works only after onCreateView.
        this.availableDates = new ArrayList<>(availableDates);
        daysAdapter.setAvailableDates(availableDates);
    }

    @Override
    public boolean isDateSelected(Date date)
    {
        // Used by the days adapter to tell which day shows as selected.
        return AGUtils.isSameDay(date, currentDate);
    }

    @Override
    public void onWhiteCircleShown(DaysAdapter.ViewHolder viewHolder)
    {
        // Keeps at most one white circle visible.
        if (currentSelectedViewHolder != null) {
            currentSelectedViewHolder.hideWhiteCircle(true);
        }

        currentSelectedViewHolder = viewHolder;
    }

    @Override
    public void onDateClicked(Date date)
    {
        this.goTo(date);
        // The listener is told about the clicked date even when goTo found it was already
        // selected.
        this.mListener.onDateChanged(date);
    }

    @Override
    public void onMonthClick(Integer month, int position)
    {
        // Only the scroll starts here; the month change itself is handled by the center-lock
        // listener.
        monthRecyclerView.smoothScrollToPosition(position);
    }
}
