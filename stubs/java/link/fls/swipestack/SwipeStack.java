// Stand-in for the SwipeStack library's (0.3.0 API) view link.fls.swipestack.SwipeStack: a stack of
// the adapter's views, top card on top, at most STACK_SIZE cards attached at once. The top card is
// dragged sideways by touch (onSwipeStart, onSwipeProgress in [-1, 1], onSwipeEnd while it is still
// attached); a release beyond a third of the stack's width swipes it off to that side, otherwise
// it snaps back. swipeTopViewToLeft/Right swipe it off the same way without a drag. A swiped card
// leaves the stack at once (it flies off in the overlay), the next card comes up, and the listener
// gets onViewSwipedToLeft/Right with the card's adapter position, then onStackEmpty after the last.
// No custom XML attributes.
package link.fls.swipestack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

public class SwipeStack extends ViewGroup {

    private static final int STACK_SIZE = 3;
    private static final float MAX_ROTATION = 10f;
    private static final float SCALE_STEP = 0.05f;
    private static final int ANIMATION_DURATION = 300;

    private Adapter adapter;
    private int currentIndex;
    private SwipeStackListener listener;
    private SwipeProgressListener progressListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean dragging;

    public SwipeStack(Context context) {
        this(context, null);
    }

    public SwipeStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeStack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        currentIndex = 0;
        removeAllViews();
        fillStack();
    }

    public void setListener(SwipeStackListener listener) {
        this.listener = listener;
    }

    public void setSwipeProgressListener(SwipeProgressListener listener) {
        this.progressListener = listener;
    }

    /** The top card, or null when the stack is empty. */
    public View getTopView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void swipeTopViewToLeft() {
        if (getTopView() != null) {
            swipeTopView(false);
        }
    }

    public void swipeTopViewToRight() {
        if (getTopView() != null) {
            swipeTopView(true);
        }
    }

    /** Starts again from the adapter's first item. */
    public void resetStack() {
        currentIndex = 0;
        removeAllViews();
        fillStack();
    }

    /** Adds cards under the current ones until STACK_SIZE are attached or the adapter runs out. */
    private void fillStack() {
        while (adapter != null && getChildCount() < STACK_SIZE
                && currentIndex + getChildCount() < adapter.getCount()) {
            View card = adapter.getView(currentIndex + getChildCount(), null, this);
            addView(card, 0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            float scale = 1f - SCALE_STEP * (getChildCount() - 1 - i);
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }

    private void swipeTopView(boolean toRight) {
        final View top = getTopView();
        int position = currentIndex;
        tracking = false;
        dragging = false;
        removeView(top);
        // The card flies off in the overlay; the stack itself moves on at once.
        getOverlay().add(top);
        float distance = getWidth() + top.getWidth();
        top.animate()
                .translationX(toRight ? distance : -distance)
                .rotation(toRight ? MAX_ROTATION : -MAX_ROTATION)
                .alpha(0f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        getOverlay().remove(top);
                    }
                });
        currentIndex++;
        fillStack();
        if (listener != null) {
            if (toRight) {
                listener.onViewSwipedToRight(position);
            } else {
                listener.onViewSwipedToLeft(position);
            }
            if (adapter == null || currentIndex >= adapter.getCount()) {
                listener.onStackEmpty();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            measureChild(card, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, card.getMeasuredWidth());
            height = Math.max(height, card.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            int left = getPaddingLeft() + (innerWidth - card.getMeasuredWidth()) / 2;
            int top = getPaddingTop() + (innerHeight - card.getMeasuredHeight()) / 2;
            card.layout(left, top, left + card.getMeasuredWidth(), top + card.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event) && dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /** Tracks a gesture on the top card; returns whether this stack wants the gesture. */
    private boolean handleTouch(MotionEvent event) {
        View top = getTopView();
        if (top == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (progressListener != null) {
                        progressListener.onSwipeStart(currentIndex);
                    }
                }
                if (dragging) {
                    float progress = Math.max(-1f, Math.min(1f, dx / swipeThreshold()));
                    top.setTranslationX(dx);
                    top.setRotation(progress * MAX_ROTATION);
                    if (progressListener != null) {
                        progressListener.onSwipeProgress(currentIndex, progress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                if (!dragging) {
                    return false;
                }
                dragging = false;
                float offset = event.getX() - downX;
                if (progressListener != null) {
                    progressListener.onSwipeEnd(currentIndex);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(offset) > swipeThreshold()) {
                    swipeTopView(offset > 0);
                } else {
                    top.animate().translationX(0f).rotation(0f).setDuration(ANIMATION_DURATION);
                }
                return true;
            default:
                return tracking;
        }
    }

    private float swipeThreshold() {
        return Math.max(1, getWidth()) / 3f;
    }

    public interface SwipeStackListener {
        void onViewSwipedToLeft(int position);

        void onViewSwipedToRight(int position);

        void onStackEmpty();
    }

    public interface SwipeProgressListener {
        void onSwipeStart(int position);

        void onSwipeProgress(int position, float progress);

        void onSwipeEnd(int position);
    }
}
