// Stand-in for the unserved com.smarteist autoimageslider library: a FrameLayout that shows the adapter's current slide and pages on a horizontal swipe.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Shows one slide at a time, rebuilt on each page change, and pages only on a swipe, with no
 * auto-cycling or page indicator, unlike the library's SliderView, which offers both.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SliderView extends FrameLayout {
    private final int touchSlop;
    private SliderViewAdapter adapter;
    private int currentPagePosition;
    private float downX;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        this.adapter = adapter;
        setCurrentPagePosition(0);
    }

    public int getCurrentPagePosition() {
        return currentPagePosition;
    }

    public void setCurrentPagePosition(int position) {
        removeAllViews();
        if (adapter == null || adapter.getCount() == 0) {
            currentPagePosition = 0;
            return;
        }
        currentPagePosition = Math.max(0, Math.min(position, adapter.getCount() - 1));
        SliderViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(this);
        adapter.onBindViewHolder(holder, currentPagePosition);
        addView(holder.itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > touchSlop) {
            setCurrentPagePosition(currentPagePosition + (event.getX() < downX ? 1 : -1));
        }
        return true;
    }
}
