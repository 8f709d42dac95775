/*
 * Replacement for ActionBar-PullToRefresh, whose only version on Maven Central (0.5) lacks the API
 * that ItemListFragment calls: only the called members, written from those callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Holds the pullable views; a downward pull of at least PULL_DISTANCE_DP that starts on a visible
 * pullable view scrolled to its top starts refreshing and calls the listener once. An indeterminate
 * progress bar at the top shows while refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final int PULL_DISTANCE_DP = 80;

    private final ProgressBar indicator;
    private View[] pullableViews = new View[0];
    private OnRefreshListener listener;
    private boolean refreshing;
    private View pulledView;
    private float startY;

    public PullToRefreshLayout(Context context) {
        super(context);
        // The progress bar sits at the top of this layout, where the real library draws it in a
        // header over the action bar.
        indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        indicator.setIndeterminate(true);
        indicator.setVisibility(View.GONE);
    }

    void setup(View[] pullableViews, OnRefreshListener listener) {
        this.pullableViews = pullableViews;
        this.listener = listener;
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulledView = refreshing ? null : pullableViewAt((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getY() - startY;
                if (pulledView != null && distance >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    View view = pulledView;
                    pulledView = null;
                    setRefreshing(true);
                    if (listener != null)
                        listener.onRefreshStarted(view);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulledView = null;
                break;
        }
        // keep receiving the gesture while it may still become a pull
        return super.dispatchTouchEvent(event) || pulledView != null;
    }

    private View pullableViewAt(int x, int y) {
        Rect hit = new Rect();
        for (View view : pullableViews) {
            if (view == null || view.getVisibility() != View.VISIBLE || view.canScrollVertically(-1))
                continue;
            hit.set(0, 0, view.getWidth(), view.getHeight());
            offsetDescendantRectToMyCoords(view, hit);
            if (hit.contains(x, y))
                return view;
        }
        return null;
    }
}
