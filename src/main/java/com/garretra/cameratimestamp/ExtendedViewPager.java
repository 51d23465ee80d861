/*
 * A ViewPager whose swiping can be switched off, and which lets Scrollable children decide whether
 * a horizontal drag belongs to them.
 */
package com.garretra.cameratimestamp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import widget.Scrollable;

public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean pagingEnabled = true;

    @Override
    protected boolean canScroll(View view, boolean supportedOrientation, int deltaX, int x, int y) {
        // Passes the negated deltaX to the child; a true result tells the pager the child scrolls,
        // so the pager does not page.
        if (view instanceof Scrollable) {
            return ((Scrollable) view).canScroll(-deltaX);
        }
        return super.canScroll(view, supportedOrientation, deltaX, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging disabled, both handlers return false without calling super, so the pager
        // neither steals nor handles drags.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
