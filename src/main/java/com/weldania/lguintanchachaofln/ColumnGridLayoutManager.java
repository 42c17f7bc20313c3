package com.weldania.lguintanchachaofln;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count in landscape once the RecyclerView has a width. The WeakReference keeps
 * the manager from holding on to a detached view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
 
    public ColumnGridLayoutManager(Context context, int columnWidth) {
        // GridLayoutManager's constructor calls the overridden setSpanCount, which records the
        // value in this.spanCount. That field has no initializer, so the value survives the rest
        // of construction.
        super(context, columnWidth);
 
    }
 
    /**
     * Computes the ideal number of columns for the given RecyclerView.
     *
     * @param columnWidth The requested number of columns
     * @return The number of columns to use
     */
    protected final int computeSpanCount(int columnWidth) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnWidth;
        }
 
        // If the grid recyclerView isn't laid out yet, wait and try again later.
        if(recyclerView.getWidth() == 0) {
            final ColumnLayoutListener layoutListener = new ColumnLayoutListener(recyclerView);
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(layoutListener);
            return columnWidth;
        }
        final Context context = recyclerView.getContext();
        if(DisplayUtils.isLandscape(context)) {
            // Pick the column count whose column width comes closest to
            // screenWidth / columnWidth, trying up to 8 extra columns.
            final int width = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // columnWidth must be positive, or this division throws ArithmeticException.
            final int desiredColumnWidth = screenWidth / columnWidth;
            int minDelta = Integer.MAX_VALUE;
            int bestColumnWidth = columnWidth;
            int prevDelta = Integer.MAX_VALUE;
            // Example: width 1000, screenWidth 1200 and columnWidth 3 give a target of 400. Three
            // columns give 333 (delta 67) and four give 250 (delta 150), so the loop stops and
            // returns 3.
            for (int i = 0; i < 9; i++) {
                final int newColumnWidth = columnWidth + i;
                final int columnWidthInPx = width / newColumnWidth;
                final int delta = Math.abs(columnWidthInPx - desiredColumnWidth);
                if (delta < minDelta) {
                    minDelta = delta;
                    bestColumnWidth = newColumnWidth;
                } else if (delta > prevDelta) {

                    // As soon as the deltas begin increasing it isn't possible to reach a new minimum,
                    // break out of the loop now. This assumption works when the delta value has a
                    // minimum, with lesser deltas before and after it.
                    break;
                }
                prevDelta = delta;
            }
            return bestColumnWidth;
        }
        final int width = recyclerView.getWidth();
        return columnWidth;
    }
 
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing because computeSpanCount reads this reference.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }
 
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so that a later computeSpanCount returns its input unchanged instead of
        // measuring a detached view.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
 
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step, so each recompute starts from the last applied count.
        this.spanCount = spanCount;
    }
 
    /**
     * One-shot listener that recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
 
        /**
         * @param recyclerView The owner of this listener. The layout manager of this grid recyclerView
         *                     is updated.
         */
        public ColumnLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }
 
        /**
         * Removes this listener and updates the RecyclerView's span count now that the RecyclerView
         * has a real width.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name. Removing the listener first stops the relayout caused by
            // setSpanCount from calling it again.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
