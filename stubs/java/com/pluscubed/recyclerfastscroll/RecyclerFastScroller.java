/*
 * Stand-in for RecyclerFastScroller of the recycler-fast-scroll library, which no registry serves.
 * A strip placed beside a list in the layout, holding a small handle: dragging on the strip
 * scrolls the attached RecyclerView to the same fraction of its items, and scrolling the list
 * moves the handle. It has no custom XML attributes. Only the members the app calls are here.
 */
package com.pluscubed.recyclerfastscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Dragging on the strip jumps the bound list to the same fraction of its items, while the list's
 * own scrolling moves the handle unless the strip is being pressed. In this stub the strip and its
 * fixed-size handle stay on screen at all times, unlike the library's scroller, which hides itself
 * after a delay once the list stops scrolling.
 */
public class RecyclerFastScroller extends FrameLayout {

    private final View handle;
    private RecyclerView recyclerView;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (!isPressed()) {
                moveHandleToList();
            }
        }
    };

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (24 * density));

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();

        handle = new View(context);
        handle.setBackgroundColor(color);
        addView(handle, new LayoutParams((int) (6 * density), (int) (48 * density), Gravity.END | Gravity.TOP));
    }

    /**
     * Binds the scroller to list; a list bound before is let go.
     */
    public void attachRecyclerView(RecyclerView list) {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = list;
        list.addOnScrollListener(scrollListener);
        moveHandleToList();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (recyclerView != null) {
            moveHandleToList();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                float range = getHeight() - handle.getHeight();
                float fraction = range > 0 ? (event.getY() - handle.getHeight() / 2f) / range : 0;
                fraction = Math.max(0, Math.min(1, fraction));
                handle.setTranslationY(fraction * range);
                scrollListTo(fraction);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                moveHandleToList();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float fraction) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int position = Math.round(fraction * (adapter.getItemCount() - 1));
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Puts the handle at the list's scroll fraction.
     */
    private void moveHandleToList() {
        int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = scrollable > 0 ? (float) recyclerView.computeVerticalScrollOffset() / scrollable : 0;
        handle.setTranslationY(Math.max(0, Math.min(1, fraction)) * (getHeight() - handle.getHeight()));
    }
}
