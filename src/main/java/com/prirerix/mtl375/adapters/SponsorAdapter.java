package com.prirerix.mtl375.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.SponsorItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of sponsor logos; cells are not clickable.
 */
public class SponsorAdapter extends BaseAdapter {
    private Context mContext;
    private List<SponsorItem> sponsorsList = new ArrayList<>();

    /**
     * The list is copied, so later changes to the caller's list are not shown.
     */
    public SponsorAdapter(Context c, List<SponsorItem> sponsors) {
        mContext = c;
        sponsorsList = new ArrayList<SponsorItem>(sponsors);
    }

    public int getCount() {
        return sponsorsList.size();
    }

    public Object getItem(int position) {
        return sponsorsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SponsorItem sponsor = sponsorsList.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_sponsor_item, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.sponsor_image);
        // Cleared first so a recycled cell never shows the previous sponsor while loading.
        imageView.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(sponsor.imageUrl, imageView);

        return convertView;
    }
}
