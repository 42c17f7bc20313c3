/*
 * Checks ColumnGridLayoutManager's span count on screens of two orientations, and that
 * DetachingRecyclerView drops its adapter when it is removed from its parent. Each case builds a
 * bare Activity, puts the RecyclerView in a FrameLayout at a given width and 400 px high, and
 * measures and lays it out by hand, so sizes are set without waiting for a frame.
 */
package com.weldania.lguintanchachaofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    /**
     * Four empty Views with nothing to bind, enough to give the list children to lay out.
     */
    private static final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private RecyclerView attach(Activity activity, RecyclerView view, int width) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        // Measured exactly at width x 400 and laid out at once, so the sizes are set when the test
        // reads them.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, 400);
        return view;
    }

    /**
     * Builds a manager given a span of 2, lays it out at the width, and reads the span it ends up
     * with.
     */
    private int spanCount(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        attach(activity, view, width);
        // Runs any global-layout listener now; calling measure and layout directly does not
        // dispatch this event.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapeSpanFollowsTheScreenWidth() {
        // Two columns of an upright screen (360px) are 180px wide; 640px fit four of about that.
        assertEquals(4, spanCount(640));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitKeepsTheGivenSpan() {
        // In portrait, the 360 px width keeps the span of 2 the manager was built with.
        assertEquals(2, spanCount(360));
    }

    @Test
    public void detachingDropsTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        Adapter adapter = new Adapter();
        view.setAdapter(adapter);
        // The view's parent is the FrameLayout that attach created.
        FrameLayout root = (FrameLayout) attach(activity, view, 300).getParent();
        assertSame(adapter, view.getAdapter());
        // Removing the view detaches it from the window, and the adapter set earlier is gone.
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
