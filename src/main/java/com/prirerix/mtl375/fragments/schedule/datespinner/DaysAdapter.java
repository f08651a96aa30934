/*
 * Binds a list of dates to day cells that show a weekday and a day number. It dims cells whose
 * date has no match in a separate available-dates list and ignores clicks on them, and forwards
 * clicks on enabled cells to a DaysAdapterListener. The listener also decides which date is
 * selected. On each bind the adapter asks the listener, draws the selected cell with a white
 * circle and red day number, and hands that holder back through onWhiteCircleShown. Both lists
 * start empty, so no cells appear until setDays is called.
 */
package com.prirerix.mtl375.fragments.schedule.datespinner;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.ViewHolder> {
    /**
     * Stored by reference from setDays, so later edits to the caller's list show up on the next
     * bind; getItemCount reads its size.
     */
    private List<Date> days = new ArrayList<>();
    private List<Date> availableDates = new ArrayList<>();
    /**
     * Default-locale formats: "E" gives the short weekday name and "d" the day of month without
     * padding, so the 5th shows as 5.
     */
    private SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("d");
    private Context mContext;

    private final DaysAdapterListener listener;

    public DaysAdapter(Context context, DaysAdapterListener listener) {
        mContext = context;
        this.listener = listener;
    }

    /**
     * Replaces both lists together and rebinds every cell; an empty availableDates leaves every
     * day dimmed and unclickable.
     */
    public void setDays(List<Date> days, List<Date> availableDates) {
        this.days = days;
        this.availableDates = availableDates;
        notifyDataSetChanged();
    }

    private void onDateClicked(Date date) {
        listener.onDateClicked(date);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.day_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Date date = days.get(position);
        // Both branches are needed because holders are recycled: a holder last drawn as selected
        // would keep its circle and red text unless hideWhiteCircle resets it. Both calls pass
        // false, so rebinding never plays the scale animation.
        if(listener.isDateSelected(date)){
            holder.showWhiteCircle(false);
            listener.onWhiteCircleShown(holder);
        }else{
            holder.hideWhiteCircle(false);
        }
        holder.bind(date);
        // Linear search on every bind, so bind cost grows with the size of availableDates.
        boolean available = isAvailable(date);
        holder.setEnabled(available);
    }

    /**
     * Compares each entry with AGUtils.isSameDay rather than Date.equals, and returns false when
     * the list is empty.
     */
    private boolean isAvailable(Date date) {
        for (Date d : availableDates) {
            if (AGUtils.isSameDay(d, date)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView dayOfWeekTextview;
        private final AppCompatTextView dayTextView;
        /**
         * Captured from the freshly inflated layout before any recolor, so hideWhiteCircle can
         * restore the original text color after showWhiteCircle turned it red.
         */
        private final int baseColor;

        private Date day;
        private final View whiteCircle;

        private boolean enabled = true;

        public ViewHolder(View itemView) {
            super(itemView);
            dayOfWeekTextview = itemView.findViewById(R.id.day_of_week_textview);
            dayTextView = itemView.findViewById(R.id.day_textview);
            baseColor = dayTextView.getCurrentTextColor();
            whiteCircle = itemView.findViewById(R.id.white_circle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled cells swallow the click; day is whatever bind last set on this
                    // holder.
                    if (enabled) {
                        onDateClicked(day);
                    }
                }
            });
        }

        public void bind(Date day) {
            this.day = day;
            dayTextView.setText(dayFormat.format(day));
            dayOfWeekTextview.setText(weekdayFormat.format(day));
        }

        public void showWhiteCircle(boolean animated) {
            dayTextView.setTextColor(mContext.getResources().getColor(R.color.red));
            whiteCircle.setVisibility(View.VISIBLE);
            if (animated) {
                // Grows the circle from 10% to full size about its own center (pivot 0.5, 0.5
                // relative to itself) over 300 ms.
                Animation anim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                anim.setDuration(300);
                whiteCircle.startAnimation(anim);
            }
        }

        public void hideWhiteCircle(boolean animated) {
            dayTextView.setTextColor(baseColor);
            whiteCircle.setVisibility(View.GONE);
            if (animated) {
                Animation anim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                anim.setDuration(300);
                whiteCircle.startAnimation(anim);
            }
        }

        public void setEnabled(boolean available) {
            enabled = available;
            // Unavailable dates are drawn at 40% opacity; only the two text views fade, not the
            // circle.
            float alpha = available ? 1.0f : 0.4f;
            dayTextView.setAlpha(alpha);
            dayOfWeekTextview.setAlpha(alpha);
        }
    }


    public void setAvailableDates(List<Date> availableDates) {
        // Copied, unlike in setDays, so later changes to the caller's list don't affect
        // availability until this is called again.
        this.availableDates = new ArrayList<>(availableDates);
        notifyDataSetChanged();
    }

    public interface DaysAdapterListener {
        void onDateClicked(Date date);

        boolean isDateSelected(Date date);

        void onWhiteCircleShown(ViewHolder viewHolder);
    }
}
