/*
 * Makes a view pager whose swipe paging can be switched off while non-drag touches still reach it.
 * Both touch overrides check one flag. While it is false, they pass every event except moves to
 * the base pager, so drags never turn the page. The flag starts false, so setPagingEnabled(true)
 * must be called before swiping works.
 */
package com.fennozo.smartdongwatch;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeViewPager extends ViewPager {

    private boolean enabled;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean res = false;
        if (this.enabled) {
            res = super.onInterceptTouchEvent(event);
        } else {
            // With paging off, move events are dropped. Other events still go through base
            // interception, and any event it claims is fed to base touch handling so the pager
            // sees downs and ups; res stays false.
            int action = MotionEventCompat.getActionMasked(event);
            if (action != MotionEvent.ACTION_MOVE) {
                if (super.onInterceptTouchEvent(event)) {
                    super.onTouchEvent(event);
                }
            }
        }
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res;
        if (this.enabled) {
            res = super.onTouchEvent(event);
        } else{
            int action = MotionEventCompat.getActionMasked(event);
            // Move events return false without reaching the base class, so no drag can begin.
            res = action != MotionEvent.ACTION_MOVE && super.onTouchEvent(event);
        }
        return res;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
