/*
 * Grid layout manager that, on tablets, replaces the configured column count with the one whose
 * column width on the current RecyclerView comes closest to the screen width divided by that
 * count. The count is computed when the manager attaches to a RecyclerView; if the view has no
 * width yet, a one-shot global layout listener recomputes it after layout. Other devices, and a
 * manager with no attached view, keep the configured count.
 */
package com.dorvarel.alan_walker.best_song;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * 根据RecyclerView的宽度自动调整SpanCount
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount. Recalculation uses it as the default and sets
     * only the grid's own count, so a computed count never becomes the default.
     */
    protected int spanCount;

    /**
     * Weak so the manager does not keep a RecyclerView alive; it is emptied again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Runs on each attach, so attaching to a view of another width recomputes from the
        // configured default.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * defaultValue must be above zero since it divides the screen width. Example: screen 1200 px
     * and default 3 give an expected width of 400; a 1600 px container gives 533 (diff 133) at 3,
     * 400 (diff 0) at 4 and 320 (diff 80) at 5, where the rising diff stops the loop, so 4 is
     * returned.
     */
    protected final int calculateSpanCount(int defaultValue) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultValue;

        // A zero width means layout has not happened yet; the default is used now and the listener
        // recomputes later.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return defaultValue;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int containerWidth = recyclerView.getWidth();

            int screenWidth = ScreenUtils.getScreenWidth(context);
            int expectedWidth = screenWidth / defaultValue;

            int bestSpanCount = defaultValue;
            int minWidthDiff = Integer.MAX_VALUE;

            int lastWidthDiff = Integer.MAX_VALUE;
            int count = defaultValue;
            // Tries at most nine counts, from the default up to the default plus eight, stopping
            // as soon as the difference starts growing.
            for (int i = 0; i < 9; i++, count++) {
                int currentWidth = containerWidth / count;
                int widthDiff = Math.abs(currentWidth - expectedWidth);
                if (widthDiff < minWidthDiff) {
                    minWidthDiff = widthDiff;
                    bestSpanCount = count;
                } else if (widthDiff > lastWidthDiff) {
                    break;
                }
                lastWidthDiff = widthDiff;
            }

            return bestSpanCount;
        } else {
            recyclerView.getWidth();
        }

        return defaultValue;
    }

    /**
     * Recalculates the span count once the RecyclerView has been laid out
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so its recompute runs once per registration; below
            // Jelly Bean only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }


            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
