/*
 * Pager that ignores swipes until setPagingEnabled(true) is called; the flag starts false in the
 * constructor, and both touch methods check it on every event.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * When inflated, prevents touch event propagation, making it "fixed"
 * Paging can be enabled through "setPagingEnabled(boolean)"
 */

public class ScrollViewPager extends ViewPager {

    private boolean pagingEnabled;

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPagingState();
    }

    private void initPagingState() {
        pagingEnabled = false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled, returning false from both methods neither consumes nor
        // intercepts the event, so pages change only from code and child views still receive
        // touches.
        return pagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }
}
