/*
 * Grid adapter for InstagramItem pictures, built on a copy of the given list. Each cell loads its
 * image through ImageLoader. Tapping a picture logs an analytics event and reports that item to
 * the optional listener. Only the last cell shows an overlay, and tapping it reports a request to
 * see more. Recycled cells get fresh click listeners and overlay visibility every time getView
 * runs.
 */
package com.prirerix.mtl375.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.models.dto.InstagramItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class InstagramAdapter extends BaseAdapter {
    private Context mContext;
    private List<InstagramItem> imagesList = new ArrayList<>();
    private InstagramAdapterListener listener;

    public void setListener(InstagramAdapterListener listener) {
        this.listener = listener;
    }

    public InstagramAdapter(Context c, List<InstagramItem> images) {
        mContext = c;
        // The list is copied, so changes to the caller's list are not seen by the grid.
        imagesList = new ArrayList<InstagramItem>(images);
    }

    public int getCount() {
        return imagesList.size();
    }

    public Object getItem(int position) {
        return imagesList.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are tied to order, not to the item.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final InstagramItem image = imagesList.get(position);

        if (convertView == null) {
            // A recycled cell is reused as is; its listeners, overlay visibility and image are all
            // reset below for the new position.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_grid_item, null);
        }

        ImageView imageView = convertView.findViewById(R.id.item_image);

        // Setting a new listener replaces the one a recycled cell had. The captured final position
        // ties the tap to this cell's current item.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.INSTAGRAM, "Open picture");
                // The analytics event is logged even when no listener is set.
                if (listener != null) listener.onInstagramItemClicked(imagesList.get(position));
            }
        });

        View overlay = convertView.findViewById(R.id.overlay_view);

        // Only the final position shows the overlay; with 9 items that is position 8. Every other
        // cell hides it, which also clears it from a recycled former last cell.
        if (position == imagesList.size() - 1) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }

        // Every cell gets this listener, but a GONE view receives no taps, so only the last cell's
        // overlay can trigger it.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.INSTAGRAM, "See more");
                if (listener != null) listener.onSeeMoreButtonClicked();
            }
        });

        // The image load is started for every cell on every getView call, including reused cells.
        ImageLoader.getInstance().displayImage(image.imageUrl, imageView);

        return convertView;
    }

    /**
     * Both callbacks come from cell taps. The analytics call in each listener runs first, before
     * the callback.
     */
    public interface InstagramAdapterListener {
        public void onInstagramItemClicked(InstagramItem item);

        public void onSeeMoreButtonClicked();
    }
}
