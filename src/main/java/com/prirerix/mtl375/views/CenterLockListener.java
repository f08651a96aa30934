package com.prirerix.mtl375.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Centre-snap for horizontal lists: when a scroll by the user comes to rest, the item nearest
 * viewCenter is scrolled to the centre and reported through onLock. The list needs side padding
 * of about viewCenter minus half an item so the first and last items can reach the centre.
 */
public class CenterLockListener extends RecyclerView.OnScrollListener {

    private final int viewCenter;
    private OnLockListener listener;
    /**
     * Set by an animated centerOn; the rest that follows that scroll reports nothing.
     */
    private boolean ownScroll;
    /**
     * Set while the snap scroll runs; the rest that follows it locks whatever item is nearest,
     * so an item that cannot reach the exact centre does not snap forever.
     */
    private boolean snapping;

    public interface OnLockListener {
        void onLock(int position);
    }

    public CenterLockListener(int viewCenter) {
        this.viewCenter = viewCenter;
    }

    public OnLockListener getListener() {
        return listener;
    }

    public void setListener(OnLockListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // The user took over: whatever scroll ran before no longer matters.
            ownScroll = false;
            snapping = false;
            return;
        }
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        if (ownScroll) {
            ownScroll = false;
            return;
        }

        View child = findCenterChild(recyclerView);
        if (child == null) {
            return;
        }
        int dx = childCenter(child) - viewCenter;
        if (dx != 0 && !snapping) {
            snapping = true;
            recyclerView.smoothScrollBy(dx, 0);
            return;
        }
        snapping = false;
        int position = recyclerView.getChildAdapterPosition(child);
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onLock(position);
        }
    }

    /**
     * Scrolls so the item at position sits at viewCenter, with no onLock for this scroll.
     */
    public void centerOn(RecyclerView recyclerView, int position, boolean animated) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View target = layoutManager.findViewByPosition(position);
        if (!animated) {
            // An immediate scroll gives no scroll-state change, so there is nothing to mark.
            int itemWidth = target != null ? target.getWidth()
                    : layoutManager.getChildCount() > 0 ? layoutManager.getChildAt(0).getWidth() : 0;
            int offset = itemWidth > 0 ? viewCenter - recyclerView.getPaddingLeft() - itemWidth / 2 : 0;
            layoutManager.scrollToPositionWithOffset(position, offset);
            return;
        }
        if (target != null && childCenter(target) == viewCenter) {
            // Already centred: no scroll would start, so no rest would clear the mark.
            return;
        }
        ownScroll = true;
        snapping = false;
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return viewCenter - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    private View findCenterChild(RecyclerView recyclerView) {
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int distance = Math.abs(childCenter(child) - viewCenter);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    private int childCenter(View child) {
        return child.getLeft() + child.getWidth() / 2;
    }
}
