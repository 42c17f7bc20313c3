/*
 * A RecyclerView that lets go of its adapter whenever the view is detached from its window, so the
 * adapter and its bound views are not kept alive by a view that is off screen.
 */
package com.weldania.lguintanchachaofln;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes the current child views and recycles them along with dropping the
        // adapter.
        swapAdapter(null, true);
    }
}
