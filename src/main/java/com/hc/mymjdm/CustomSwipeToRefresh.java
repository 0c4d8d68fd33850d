package com.hc.mymjdm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** SwipeRefreshLayout updated to ignore horizontal scrolling */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private float mPrevX;
    private final int mTouchSlop;
    private boolean mDeclined;

    /**
     * Touch slop is scaled to screen density, so the horizontal threshold matches the platform's
     * own drag threshold.
     */
    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mPrevX = MotionEvent.obtain(ev).getX();
                // Reset on each new gesture. Once a gesture goes past the slop horizontally, every
                // later move in it is passed through, even if it drifts back.
                mDeclined = false; // New action
                break;

            case MotionEvent.ACTION_MOVE:

                float eventX = ev.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // Once the user slides even slightly horizontally, the SwipeRefresh would get the action
                // So immediately decline the event to allow it to be handled elsewhere
                if (mDeclined || xDiff > mTouchSlop) {
                    mDeclined = true;
                    return false;
                }
                break;
        }

        // DOWN events still reach the parent, so it can record where a vertical pull starts.
        return super.onInterceptTouchEvent(ev);
    }

}
