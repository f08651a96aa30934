/*
 * Shows a list of month numbers as month names in the default locale and reports taps, with the
 * cell's adapter position, to a MonthAdapterListener that can be swapped after construction.
 * setMonths supplies the data. Each bind subtracts one from the stored number to index
 * DateFormatSymbols, and that zero-based value is what the listener receives.
 */
package com.prirerix.mtl375.fragments.schedule.datespinner;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class MonthsAdapter extends RecyclerView.Adapter<MonthsAdapter.ViewHolder> {
    private List<Integer> months = new ArrayList<Integer>();
    private MonthAdapterListener listener;
    private Context mContext;

    public MonthsAdapter(Context context, MonthAdapterListener listener) {
        mContext = context;
        this.listener = listener;
    }

    public void setListener(MonthAdapterListener listener) {
        this.listener = listener;
    }

    public void setMonths(List<Integer> months) {
        // Kept by reference; values are expected as 1 to 12, since onBindViewHolder subtracts one
        // before the name lookup.
        this.months = months;
        notifyDataSetChanged();
    }

    private void onMonthClicked(Integer month, int position) {
        listener.onMonthClick(month, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.month_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Converts to zero-based: a stored 3 becomes 2, and the holder keeps 2, so onMonthClick
        // later receives 2 rather than 3.
        holder.bind(months.get(position) - 1, position);
    }

    @Override
    public int getItemCount() {
        return months.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView monthTextView;
        private Integer month;
        private int position;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the month and position saved by the last bind, so a click describes
                    // what the cell currently shows.
                    onMonthClicked(month, position);
                }
            });
            monthTextView = itemView.findViewById(R.id.month_textview);
        }

        public void bind(Integer month, int position) {
            // getMonths is zero-based in the default locale, so index 2 yields March in English; a
            // stored 0 would become index -1 and throw ArrayIndexOutOfBoundsException.
            String[] monthNames = new DateFormatSymbols().getMonths();
            monthTextView.setText(monthNames[month]);
            this.month = month;
            this.position = position;
        }
    }

    public interface MonthAdapterListener {
        void onMonthClick(Integer month, int position);
    }
}
