/*
 * Stand-in for TwoWayView (org.lucasr.twowayview, not served on the registries reached here): a
 * horizontal strip that shows every item of a ListAdapter side by side and scrolls sideways;
 * it scrolls to a selected item, tells the first and last visible positions, and can be held
 * still (no scrolling, no taps on its items) with setPagingEnabled(false).
 */
package org.lucasr.twowayview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Puts a view for each adapter item into one horizontal LinearLayout inside a
 * HorizontalScrollView, and rebuilds those views each time the adapter reports a change. A
 * selection asked for before layout is stored, then applied in onLayout.
 */
public class TwoWayView extends HorizontalScrollView {
    private final LinearLayout strip;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };
    private ListAdapter adapter;
    private boolean pagingEnabled = true;
    private int pendingSelection = -1;

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    // Gets each item's view from the adapter, handing it the view that stood at that place before.
    private void fill() {
        // Builds a view for every item at once, unlike the library's TwoWayView, an AdapterView
        // that creates and recycles only the views on screen.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < strip.getChildCount() ? strip.getChildAt(i) : null;
            View view = adapter.getView(i, old, strip);
            if (view != old) {
                if (old != null) {
                    strip.removeViewAt(i);
                }
                strip.addView(view, i);
            }
        }
        while (strip.getChildCount() > count) {
            strip.removeViewAt(count);
        }
    }

    public void setSelection(int position) {
        if (position < 0 || position >= strip.getChildCount()) {
            return;
        }
        if (isLaidOut() && !isLayoutRequested()) {
            scrollTo(strip.getChildAt(position).getLeft(), 0);
        } else {
            pendingSelection = position;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingSelection >= 0) {
            int position = pendingSelection;
            pendingSelection = -1;
            setSelection(position);
        }
    }

    public int getFirstVisiblePosition() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i).getRight() > getScrollX()) {
                return i;
            }
        }
        return -1;
    }

    public int getLastVisiblePosition() {
        for (int i = strip.getChildCount() - 1; i >= 0; i--) {
            if (strip.getChildAt(i).getLeft() < getScrollX() + getWidth()) {
                return i;
            }
        }
        return -1;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !pagingEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !pagingEnabled || super.onTouchEvent(ev);
    }
}
