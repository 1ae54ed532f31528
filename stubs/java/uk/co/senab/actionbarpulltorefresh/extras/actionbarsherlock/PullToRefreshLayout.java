// Stand-in for ActionBar-PullToRefresh: a layout whose pullable children, pulled down from their
// top, start a refresh. A progress bar at the top shows while it refreshes.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private final ProgressBar header;
    private View[] pullable = new View[0];
    private OnRefreshListener listener;
    private View pulled;
    private float downY;
    private boolean refreshing;

    public PullToRefreshLayout(Context context) {
        super(context);
        // The header here is an indeterminate progress bar at the top of this layout; the real
        // library shows its header view over the action bar, in the activity's window.
        header = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        header.setIndeterminate(true);
        header.setVisibility(View.GONE);
    }

    public void setPullable(View[] views, OnRefreshListener listener) {
        pullable = views;
        this.listener = listener;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        header.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulled = null;
            for (View view : pullable) {
                if (view != null && view.isShown() && event.getY() >= view.getTop() && event.getY() < view.getBottom()
                        && !view.canScrollVertically(-1)) {
                    pulled = view;
                }
            }
        }
        return pulled != null && event.getAction() == MotionEvent.ACTION_MOVE && event.getY() - downY > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pulled != null && event.getAction() == MotionEvent.ACTION_MOVE && !refreshing
                && event.getY() - downY > getHeight() / 4f) {
            setRefreshing(true);
            listener.onRefreshStarted(pulled);
        }
        return pulled != null;
    }
}
