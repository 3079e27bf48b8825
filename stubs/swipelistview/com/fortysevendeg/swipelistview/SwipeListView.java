package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Small stand-in written for this project in place of the unserved com.fortysevendeg.swipelistview
 * library, with only the members the app calls.
 * Each row holds a view with id "front" (the visible content) over a view with id "back" (the
 * buttons). Opening a row slides its front view left by (row width - offsetLeft), showing the back
 * view. With a listener set, a tap on a front view reports onClickFrontView and a tap on a back view
 * reports onClickBackView; without one, taps reach the list's OnItemClickListener. A sideways swipe
 * opens (leftwards) or closes (rightwards) a row unless the mode is SWIPE_MODE_NONE. Reaching the
 * last row reports onLastListItem.
 */
public class SwipeListView extends ListView {

    /**
     * Rows cannot be swiped; openAnimate and closeAnimate still work. Any other mode (the screens
     * use 3) lets a row be swiped open to the left.
     */
    public static final int SWIPE_MODE_NONE = 0;

    private int swipeMode = SWIPE_MODE_NONE;
    private float offsetLeft;
    private long animationTime = 200;
    private SwipeListViewListener swipeListViewListener;
    private OnScrollListener userScrollListener;

    /** Positions of the open rows, and of the rows whose slide is running. */
    private final Set<Integer> opened = new HashSet<Integer>();
    private final Set<Integer> animating = new HashSet<Integer>();
    private boolean atEnd;

    private int frontId;
    private int backId;
    private int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        frontId = getResources().getIdentifier("front", "id", getContext().getPackageName());
        backId = getResources().getIdentifier("back", "id", getContext().getPackageName());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        super.setOnScrollListener(scrollWatcher);
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * Width of the front view left showing when a row is open.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
        requestLayout();
    }

    /**
     * Accepted for the callers; a long press never opens a row here.
     */
    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
    }

    /**
     * The caller's listener still gets every scroll event; the list watches them for the last row.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
        super.setOnScrollListener(scrollWatcher);
    }

    public void openAnimate(int position) {
        slide(position, true);
    }

    public void closeAnimate(int position) {
        slide(position, false);
    }

    public void closeOpenedItems() {
        for (Integer position : new ArrayList<Integer>(opened)) {
            slide(position, false);
        }
    }

    /**
     * Slides the row's front view open or closed over animationTime, then reports onOpened or
     * onClosed. A slide cut short by another slide of the same row reports nothing. A row that is
     * not on screen only changes state.
     */
    private void slide(final int position, final boolean open) {
        if (open) {
            opened.add(position);
        } else {
            opened.remove(position);
        }
        Runnable done = new Runnable() {
            @Override
            public void run() {
                animating.remove(position);
                if (swipeListViewListener != null) {
                    if (open) {
                        swipeListViewListener.onOpened(position, false);
                    } else {
                        swipeListViewListener.onClosed(position, false);
                    }
                }
            }
        };
        View row = getChildAt(position - getFirstVisiblePosition());
        View front = row == null ? null : findPart(row, frontId);
        if (front == null) {
            done.run();
            return;
        }
        animating.add(position);
        front.animate().translationX(open ? openX(front) : 0).setDuration(animationTime).withEndAction(done);
    }

    private float openX(View front) {
        return Math.min(0f, offsetLeft - front.getWidth());
    }

    private View findPart(View row, int id) {
        return id == 0 ? null : row.findViewById(id);
    }

    /**
     * Rows are recycled, so each laid-out row gets its click listeners and the front view offset of
     * the position it now shows.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // An emptied list (a reload) starts again with every row closed.
        if (getCount() == 0) {
            opened.clear();
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View front = findPart(getChildAt(i), frontId);
            View back = findPart(getChildAt(i), backId);
            if (swipeListViewListener != null) {
                if (front != null) {
                    front.setOnClickListener(rowClick);
                }
                if (back != null) {
                    back.setOnClickListener(rowClick);
                }
            }
            if (front != null && !animating.contains(first + i)) {
                front.setTranslationX(opened.contains(first + i) ? openX(front) : 0);
            }
        }
    }

    private final OnClickListener rowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getPositionForView(v);
            if (position == INVALID_POSITION || swipeListViewListener == null) {
                return;
            }
            if (v.getId() == backId) {
                swipeListViewListener.onClickBackView(position);
            } else {
                swipeListViewListener.onClickFrontView(position);
            }
        }
    };

    private final OnScrollListener scrollWatcher = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Reported once each time the last row comes into view.
            boolean end = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            if (end && !atEnd && swipeListViewListener != null) {
                swipeListViewListener.onLastListItem();
            }
            atEnd = end;
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return checkSwipe(ev) || super.onTouchEvent(ev);
    }

    /**
     * Returns true while a sideways swipe owns the gesture. A move past the touch slop that is more
     * horizontal than vertical opens (leftwards) or closes (rightwards) the touched row.
     */
    private boolean checkSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (swiping) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (swipeMode == SWIPE_MODE_NONE || downPosition == INVALID_POSITION
                        || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
                    return false;
                }
                swiping = true;
                // The list stops tracking the gesture as a tap or a scroll.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                if (dx < 0) {
                    openAnimate(downPosition);
                } else {
                    closeAnimate(downPosition);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                swiping = false;
                return wasSwiping;
            default:
                return swiping;
        }
    }
}
