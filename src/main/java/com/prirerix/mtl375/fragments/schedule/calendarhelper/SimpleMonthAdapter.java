package com.prirerix.mtl375.fragments.schedule.calendarhelper;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirerix.mtl375.R;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One row per month, from the current month to December of the controller's getMaxYear(); each
 * row lays out its days in weeks. The first tap on a day starts a selection, the second one ends
 * it and reports the range, and a third tap starts over.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.ViewHolder> {
    private static final int DAYS_IN_WEEK = 7;
    private static final int MAX_WEEKS = 6;

    private final Context mContext;
    private final DatePickerController mController;
    private final int firstYear;
    private final int firstMonth;
    private final SelectedDays<CalendarDay> selectedDays = new SelectedDays<>();
    /**
     * Month name and year in the device's default locale, e.g. "March 2018".
     */
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        mContext = context;
        mController = controller;
        Calendar now = Calendar.getInstance();
        firstYear = now.get(Calendar.YEAR);
        firstMonth = now.get(Calendar.MONTH);
    }

    /**
     * Zero when getMaxYear() is before the current year: the calendar then shows no month.
     */
    @Override
    public int getItemCount() {
        return Math.max(0, (mController.getMaxYear() - firstYear) * 12 + Calendar.DECEMBER - firstMonth + 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int year = firstYear + (firstMonth + position) / 12;
        int month = (firstMonth + position) % 12;
        holder.bind(year, month);
    }

    private void onDayClicked(CalendarDay day) {
        // Every tap reports its day first, so on the second tap the range comes last and wins.
        mController.onDayOfMonthSelected(day.year, day.month, day.day);
        if (selectedDays.getFirst() != null && selectedDays.getLast() == null) {
            selectedDays.setLast(day);
            mController.onDateRangeSelected(selectedDays);
        } else {
            selectedDays.setFirst(day);
            selectedDays.setLast(null);
        }
        notifyDataSetChanged();
    }

    /**
     * Days compare as yyyymmdd numbers, so a range tapped backwards is drawn the same way.
     */
    private static int toKey(CalendarDay day) {
        return day.year * 10000 + day.month * 100 + day.day;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final LinearLayout[] weeks = new LinearLayout[MAX_WEEKS];
        private final TextView[] cells = new TextView[MAX_WEEKS * DAYS_IN_WEEK];

        public ViewHolder(Context context) {
            super(new LinearLayout(context));
            Resources res = context.getResources();
            int padding = res.getDimensionPixelSize(R.dimen.calendar_month_padding);
            int dayHeight = res.getDimensionPixelSize(R.dimen.calendar_day_height);

            LinearLayout monthLayout = (LinearLayout) itemView;
            monthLayout.setOrientation(LinearLayout.VERTICAL);
            monthLayout.setPadding(padding, padding, padding, padding);
            monthLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            titleTextView = new TextView(context);
            titleTextView.setTextColor(res.getColor(R.color.calendar_text));
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.calendar_month_title_size));
            titleTextView.setGravity(Gravity.CENTER);
            monthLayout.addView(titleTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dayHeight));

            // Weekday initials in the locale's order, starting on its first day of the week.
            String[] weekdays = new DateFormatSymbols().getShortWeekdays();
            int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
            LinearLayout header = newWeek(context);
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                TextView name = newCell(context, res, dayHeight, header);
                name.setTextColor(res.getColor(R.color.calendar_header_text));
                name.setText(weekdays[(firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1]);
            }
            monthLayout.addView(header);

            for (int w = 0; w < MAX_WEEKS; w++) {
                weeks[w] = newWeek(context);
                for (int d = 0; d < DAYS_IN_WEEK; d++) {
                    TextView cell = newCell(context, res, dayHeight, weeks[w]);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onDayClicked((CalendarDay) view.getTag());
                        }
                    });
                    cells[w * DAYS_IN_WEEK + d] = cell;
                }
                monthLayout.addView(weeks[w]);
            }
        }

        private LinearLayout newWeek(Context context) {
            LinearLayout week = new LinearLayout(context);
            week.setOrientation(LinearLayout.HORIZONTAL);
            return week;
        }

        private TextView newCell(Context context, Resources res, int height, LinearLayout week) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.calendar_day_text_size));
            week.addView(cell, new LinearLayout.LayoutParams(0, height, 1));
            return cell;
        }

        public void bind(int year, int month) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month, 1);
            titleTextView.setText(monthFormat.format(cal.getTime()));

            // Empty cells before the 1st, e.g. 3 when the month starts on a Wednesday and weeks
            // start on Sunday.
            int offset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
            int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            int firstKey = selectedDays.getFirst() != null ? toKey(selectedDays.getFirst()) : -1;
            int lastKey = selectedDays.getLast() != null ? toKey(selectedDays.getLast()) : firstKey;
            int lowKey = Math.min(firstKey, lastKey);
            int highKey = Math.max(firstKey, lastKey);

            Resources res = mContext.getResources();
            for (int i = 0; i < cells.length; i++) {
                TextView cell = cells[i];
                int day = i - offset + 1;
                if (day < 1 || day > daysInMonth) {
                    cell.setText("");
                    cell.setTag(null);
                    cell.setClickable(false);
                    cell.setBackgroundColor(0);
                    continue;
                }
                CalendarDay calendarDay = new CalendarDay(year, month, day);
                int key = toKey(calendarDay);
                cell.setText(Integer.toString(day));
                cell.setTag(calendarDay);
                cell.setClickable(true);
                if (key == firstKey || key == lastKey) {
                    cell.setTextColor(res.getColor(R.color.calendar_selected_text));
                    cell.setBackgroundColor(res.getColor(R.color.calendar_selected_background));
                } else if (key > lowKey && key < highKey) {
                    cell.setTextColor(res.getColor(R.color.calendar_text));
                    cell.setBackgroundColor(res.getColor(R.color.calendar_range_background));
                } else {
                    cell.setTextColor(res.getColor(R.color.calendar_text));
                    cell.setBackgroundColor(0);
                }
            }
            // A month that fits in five weeks (or four) hides the rows it does not use.
            for (int w = 0; w < MAX_WEEKS; w++) {
                weeks[w].setVisibility(w * DAYS_IN_WEEK - offset < daysInMonth ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * One calendar day; month is 0-based (Calendar.MONTH).
     */
    public static class CalendarDay implements Serializable {
        private static final long serialVersionUID = 1L;

        public int year;
        public int month;
        public int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Midnight at the start of the day, in the default time zone.
         */
        public Date getDate() {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month, day);
            return cal.getTime();
        }
    }

    /**
     * The two ends of a selection in the order they were tapped; last is null until the second
     * tap.
     */
    public static class SelectedDays<K> implements Serializable {
        private static final long serialVersionUID = 1L;

        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public void setFirst(K first) {
            this.first = first;
        }

        public K getLast() {
            return last;
        }

        public void setLast(K last) {
            this.last = last;
        }
    }
}
