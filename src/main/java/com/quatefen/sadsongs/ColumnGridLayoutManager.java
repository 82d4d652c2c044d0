/*
 * Grid layout manager that, on large screens, adjusts its column count to the width of the
 * attached RecyclerView. It aims for columns about as wide as the screen width divided by the
 * current count. If the view has not been measured yet, a one-shot layout listener redoes the
 * calculation after the first layout. setSpanCount records each applied count, and the next
 * calculation starts from it.
 */
package com.quatefen.sadsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so that the manager does not keep a detached RecyclerView alive. It is empty whenever
     * the view is not attached.
     */
    protected WeakReference<RecyclerView> attachedView =
            new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context,spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanCountUpdater(RecyclerView view) {
            this.view = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so it runs once per registration.
            View v = view;
            if (Build.VERSION.SDK_INT < 16) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            RecyclerView rv = view;
            GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    };

    /**
     * Returns the count unchanged when no view is attached, when the view has width 0 (the
     * listener takes over), or on smaller screens. Example: screen width 1500 and spanCount 3 give
     * a target of 500. With a view width of 1600, n=3 gives 533 (diff 33) and n=4 gives 400 (diff
     * 100 > 33), so the result is 3. The search tries at most nine counts and stops as soon as the
     * gap grows.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = attachedView.get();
        if (view == null) {
            return spanCount;
        }
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(view));
            /*
                Not updating spanCount; doing that in onGlobalLayout()
            */
            return spanCount;
        }
        Context ctx = view.getContext();
        if (ScreenUtils.isLargeScreen(ctx)) {
            int viewWidth = view.getWidth();
            int columnWidth = ScreenUtils.getScreenWidth(ctx) / spanCount;
            int minDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Choose the column count whose width is closest to the target column width
            for (int i = 0; i < 9; i++) {
                int n = spanCount + i;
                int newColumnWidth = viewWidth / n;
                int diff = Math.abs(newColumnWidth - columnWidth);
                if (diff < minDiff) {
                    bestSpanCount = n;
                    minDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        view.getWidth();
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedView = new WeakReference<RecyclerView>(view);
        // The weak reference is set before computing, since computeSpanCount reads it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        attachedView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Updates this class's copy of the count, which computeSpanCount and SpanCountUpdater use
        // as their starting count.
        this.spanCount = spanCount;
    }
}
